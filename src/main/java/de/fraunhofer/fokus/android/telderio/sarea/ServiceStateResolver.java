/*
 * Resolves one service state string per provider family for a single location. It reads candidate
 * areas from the local store by bounding box, keeps those whose stored GeoJSON geometry really
 * contains the point, and maps the first match whose provider id starts with "dwd" or "kwrn" to
 * that area's shorthand. The database read holds the store's monitor, the same lock
 * ServiceAreaManager takes for its provider and info lookups, so it does not interleave with those
 * queries.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;

import app.log.Log2;

import manager.ServiceStateHandler;

import app.task.CallbackTask;
import app.task.CompletionHandler;

import app.alert.SerializationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the service state per provider for a location.
 */
public final class ServiceStateResolver extends CallbackTask {

	public final ServiceAreaManager manager;

	public final CompletionHandler callback;

	public final LatLng location;

	/**
	 * The callback is stored as a CompletionHandler and is only handed to the task when compute
	 * runs.
	 */
	public ServiceStateResolver(final ServiceAreaManager manager, final ServiceStateHandler callback, final LatLng location) {
		this.manager = manager;
		this.callback = callback;
		this.location = location;
	}

	@Override
	public final Object compute() throws Throwable {

		this.handler = this.callback;

		final Map<String, String> map = new HashMap<String, String>(2);
		final ServiceAreaStore store = this.manager.database;
		final ServiceArea.ServiceAreaEntry[] entries;

		// read all areas whose bounding box contains the location and test their geometry
		synchronized (store) {
			Log2.root.debug("readAreas( " + this.location + " )");
			final List<ServiceArea.ServiceAreaEntry> list = new ArrayList<>(3);
			// The bounds are strict, so a point lying exactly on an area's bounding box edge is
			// never returned. Rows come sorted by provider_id and, within one provider, by
			// descending priority, and this order decides which area wins below.
			final Cursor cursor = store.database.rawQuery(
					"SELECT id, provider_id, shorthand, priority, geometry FROM areas WHERE xmin < ? AND xmax > ? AND ymin < ? AND ymax > ? ORDER BY provider_id, priority DESC;",
					new String[]{Double.toString(this.location.longitude), Double.toString(this.location.longitude),
							Double.toString(this.location.latitude), Double.toString(this.location.latitude)});
			try {
				while (cursor.moveToNext()) {
					final String id = cursor.getString(0);
					Log2.root.debug("readAreas: testing area " + id);
					// The box test is only a prefilter: the geometry blob in column 4 is
					// deserialized and tested for real containment.
					if (GeoUtils.containsPoint(this.location,
							((GeoJson) SerializationUtil.deserialize(cursor.getBlob(4))).getGeometry())) {
						final ServiceArea.ServiceAreaEntry entry = new ServiceArea.ServiceAreaEntry(id, cursor.getString(1), null, new JSONObject());
						entry.type = cursor.getString(2);
						entry.priority = cursor.getInt(3);
						list.add(entry);
					}
				}
			} catch (JSONException e) {
				// Any failure reading or parsing a geometry aborts the whole lookup with an
				// unchecked exception; the cursor is still closed by finally.
				throw new RuntimeException("Could not area geometry from db", e);
			} catch (IOException e) {
				throw new RuntimeException("Could not area geometry from db", e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Could not read area geometry from db ", e);
			} finally {
				cursor.close();
			}
			Log2.root.debug("readAreas: returning " + list);
			entries = list.toArray(new ServiceArea.ServiceAreaEntry[list.size()]);
		}

		Log2.root.debug("resolveServiceState: got " + Arrays.toString(entries));

		boolean flag1 = false;
		boolean flag2 = false;
		for (final ServiceArea.ServiceAreaEntry entry : entries) {
			final String providerId = entry.providerId;
			final String serviceState = entry.type;
			Log2.root.debug("resolveServiceState: processing " + providerId + ", " + serviceState);
			// Each prefix is filled once, by the first matching entry in query order. Example:
			// rows dwd1 (priority 5, shorthand A), dwd1 (priority 2, B) and kwrn2 (priority 1, C)
			// yield {dwd=A, kwrn=C}; with no matching area the map is empty.
			if (flag1 == false || flag2 == false) {
				if (providerId.startsWith("dwd") && !flag1) {
					map.put("dwd", serviceState);
					flag1 = true;
				} else if (providerId.startsWith("kwrn") && !flag2) {
					map.put("kwrn", serviceState);
					flag2 = true;
				}
			}
		}

		Log2.root.debug("resolveServiceState: returning " + map);

		return map;
	}
}
