package de.fraunhofer.fokus.android.telderio.sarea;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.util.net.RestException;

import config.ServerConfig;

import app.net.ApiClient;
import app.net.HttpResponse;

import app.log.Log2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service area manager. Fetches the service area index, the service areas
 * and their infos and keeps them in the local service area store.
 */
public final class ServiceAreaManager {

	public final ServiceAreaStore database;

	public final Context context;

	public ServiceAreaIndex serviceAreaIndex;

	/**
	 * Process-wide instance, created lazily by getInstance.
	 */
	public static ServiceAreaManager instance;

	// ****************************************************************

	/**
	 * Constructs a new area manager.
	 * 
	 * @param context the application context
	 */
	public ServiceAreaManager(final Context context) {
		Log2.root.debug("creating service area manager");
		this.context = context;
		this.database = ServiceAreaStore.getInstance(context);
	}

	/**
	 * Acquires the singleton instance of the service area manager. This
	 * instance is created on demand if it does not exist yet.
	 * 
	 * @param context a context to be used
	 * @return a service area manager instance
	 */
	public synchronized static ServiceAreaManager getInstance(final Context context) {
		// The static method is synchronized, so concurrent first calls create only one instance.
		// It stores the application context so that no Activity is retained.
		if (ServiceAreaManager.instance == null) {
			ServiceAreaManager.instance = new ServiceAreaManager(context.getApplicationContext());
		}
		return ServiceAreaManager.instance;
	}

	/**
	 * Clears the current area index.
	 * 
	 * @param context an application context
	 */
	public synchronized void clearAreas(final Context context) {
		ServiceAreaStore.clearServiceState(context);
	}

	/**
	 * Acquires the current contents URLs to fetch content from. This list
	 * varies depending on a location and the available service areas.
	 * 
	 * @param locations a set of locations containing all location of interest
	 * @return an array of URLs to fetch content from
	 */
	public synchronized String[] getContentUrls(final LatLngBounds[] locations) {

		Log2.root.debug("getContentUrls: %s", Arrays.asList(locations));

		return this.database.getUrlsForBounds(locations);
	}

	/**
	 * Determines if an update of service areas is due.
	 * 
	 * @param context an application context
	 * @param now the current timestamp to determine an index expiration cycle
	 * @return true if an update is required, false otherwise
	 */
	public synchronized boolean isUpdateDue(final Context context, final long now) {
		return ServiceAreaStore.isIndexOutdated(context, now);
	}

	/**
	 * Sends a conditional GET using the ETag of the index in memory. Returns true only on 200,
	 * when a new index has been parsed and stored. This method is not synchronized itself. It is
	 * called from the synchronized updateAreas2.
	 */
	public boolean loadIndex() throws IOException, JSONException, RestException {

		boolean updated = false;

		Log2.root.debug("loadIndex");

		// Without an index in memory no ETag is sent, so the server must answer with the full
		// index.
		final String eTag = this.serviceAreaIndex != null ? this.serviceAreaIndex.getETag() : null;
		final String url = ServerConfig.getBaseUrl(this.context) + "service_areas";
		final HttpResponse response = ApiClient.getWithTopic(this.context, url, eTag, 3);

		switch (response.statusCode) {
			case HttpURLConnection.HTTP_OK: // 200

				// The ETag and timestamp are set before storeIndex so that the persisted index
				// carries them. The preference timestamp is written afterwards and drives
				// isUpdateDue.
				this.serviceAreaIndex = new ServiceAreaIndex(new JSONObject(response.body));
				this.serviceAreaIndex.setETag(ApiClient.getETag(response));
				this.serviceAreaIndex.setTimestamp(System.currentTimeMillis());

				this.database.storeIndex(this.serviceAreaIndex);
				ServiceAreaStore.storeIndexTimestamp(this.context, this.serviceAreaIndex.getTimestamp());

				Log2.root.debug("index saved");

				updated = true;

				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED: // 401

				throw new RuntimeException("unauthorized loading area index");

			// A 304 still restarts the expiry cycle, so isUpdateDue returns false until the next
			// expiry.
			case HttpURLConnection.HTTP_NOT_MODIFIED: // 304

				// refresh timestamp in store
				ServiceAreaStore.storeIndexTimestamp(this.context, System.currentTimeMillis());

				// also, refresh timestamp in memory (for consistency)
				if (this.serviceAreaIndex != null) {
					this.serviceAreaIndex.setTimestamp(System.currentTimeMillis());
					this.database.storeIndex(this.serviceAreaIndex);
				}

				break;

			case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406

				throw new RuntimeException("wrong content type used");

			default:

				throw new RestException(response.statusCode);
		}

		return updated;
	}

	/**
	 * Refreshes one provider's area geometry and, if due, its info index and infos. A 304 on the
	 * area request changes nothing.
	 */
	public void updateArea2(final ServiceAreaIndex.Entry entry, final LatLngBounds[] locations, final long timestamp)
			throws IOException, RestException, JSONException {

		Log2.root.debug("updateArea( " + entry + ", " + locations + " )");

		final String providerId = entry.getProviderId();
		final String eTag = entry.getETag();

		// the provider needs an update unless a provider with the same ETag is stored
		boolean needsUpdate;
		// This uses the same lock as ServiceStateResolver's area query, so the count check does
		// not interleave with it.
		synchronized (this.database) {
			Log2.root.debug("providerNeedsUpdate( " + providerId + ", " + eTag + " )");
			needsUpdate = true;
			final Cursor cursor = this.database.database.rawQuery("SELECT count(*) FROM providers WHERE provider_id = ? AND etag = ?",
					new String[]{providerId, eTag});
			// count(*) always yields exactly one row, so move(1) positions the cursor on it.
			cursor.move(1);
			if (cursor.getLong(0) > 0L) {
				needsUpdate = false;
			}
			cursor.close();
			Log2.root.debug("providerNeedsUpdate: " + needsUpdate);
		}

		// fetch area geometry, if necessary
		if (needsUpdate) {

			final String url = ServerConfig.getBaseUrl(this.context) + "service_areas/" + providerId;
			// No ETag is sent because the providers table check above already decided that a fetch
			// is needed.
			final HttpResponse response = ApiClient.getWithTopic(this.context, url, null, 3);

			switch (response.statusCode) {
				case HttpURLConnection.HTTP_OK: // 200

					final ServiceArea area = new ServiceArea(new JSONObject(response.body), providerId);
					area.setETag(ApiClient.getETag(response));

					this.database.storeArea(providerId, area, entry.getBounds());

					Log2.root.debug("area saved");

					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED: // 401

					throw new RuntimeException("unauthorized loading area");

				case HttpURLConnection.HTTP_NOT_MODIFIED: // 304

					break;

				case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406

					throw new RuntimeException("wrong content type used");

				default:

					throw new RestException(response.statusCode);
			}
		} else {
			Log2.root.debug("updateArea: entry is up-to-date: " + providerId);
		}

		// determine if area info index is expired for this service area
		if (this.database.isInfoIndexOutdated(timestamp, providerId)) {
			ServiceAreaInfoIndex index = this.database.readInfoIndex(providerId);

			// fetch area's info index
			Log2.root.debug("loadInfoIndex");

			// Reuses the cached info index ETag so that an unchanged index answers 304.
			final String infoIndexETag = index != null ? index.etag : null;
			final String indexUrl = ServerConfig.getBaseUrl(this.context) + "service_areas/" + providerId + "/infos";
			final HttpResponse response = ApiClient.getWithTopic(this.context, indexUrl, infoIndexETag, 3);

			switch (response.statusCode) {
				case HttpURLConnection.HTTP_OK: // 200

					index = new ServiceAreaInfoIndex(new JSONObject(response.body));
					index.providerId = providerId;
					index.etag = ApiClient.getETag(response);
					index.timestamp = System.currentTimeMillis();

					this.database.storeInfoIndex(index);

					Log2.root.debug("index saved");

					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED: // 401

					throw new RuntimeException("unauthorized loading area info index");

				case HttpURLConnection.HTTP_NOT_MODIFIED: // 304

					// refresh the timestamp of the cached info index
					if (index != null) {
						index.timestamp = System.currentTimeMillis();
						this.database.storeInfoIndex(index);
					}

					break;

				case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406

					throw new RuntimeException("wrong content type used");

				default:

					throw new RestException(response.statusCode);
			}

			// A null infos array counts as zero entries. Each info decides on its own, by its
			// ETag, whether it needs fetching.
			for (int i = 0, max = index.infos == null ? 0 : index.infos.length(); i < max; ++i) {
				final ServiceAreaInfoIndex.JsonWrapper info = new ServiceAreaInfoIndex.JsonWrapper(index.infos.getJSONObject(i));
				this.updateInfo2(providerId, info);
			}
		} else {
			Log2.root.debug("updateArea: info index is up-to-date: " + providerId);
		}
	}

	public void updateInfo2(final String providerId, final ServiceAreaInfoIndex.JsonWrapper info) throws IOException, RestException, JSONException {

		Log2.root.debug("updateInfo( " + info + " )");

		// getString throws JSONException when "id" or "etag" is missing. That aborts the loop over
		// the remaining infos in updateArea2.
		final String infoId = info.json.getString("id");
		final String eTag = info.json.getString("etag");

		// the info needs an update unless an info with the same ETag is stored
		boolean needsUpdate;
		// An info is refetched unless a row with the same id and etag already exists.
		synchronized (this.database) {
			Log2.root.debug("infoNeedsUpdate( " + infoId + ", " + eTag + " )");
			needsUpdate = true;
			final Cursor cursor = this.database.database.rawQuery("SELECT count(*) FROM infos WHERE id = ? AND etag = ?",
					new String[]{infoId, eTag});
			cursor.move(1);
			if (cursor.getLong(0) > 0L) {
				needsUpdate = false;
			}
			cursor.close();
			Log2.root.debug("infoNeedsUpdate: " + needsUpdate);
		}

		// fetch info, if necessary
		if (needsUpdate) {

			final String url = ServerConfig.getBaseUrl(this.context) + "service_areas/infos/" + infoId;
			final HttpResponse response = ApiClient.getWithTopic(this.context, url, null, 3);

			switch (response.statusCode) {
				case HttpURLConnection.HTTP_OK: // 200

					final ServiceAreaInfo infoModel = new ServiceAreaInfo(new JSONObject(response.body), infoId);
					infoModel.setETag(ApiClient.getETag(response));
					this.database.storeInfo(infoId, providerId, infoModel);

					Log2.root.debug("info saved");

					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED: // 401

					throw new RuntimeException("unauthorized loading info");

				case HttpURLConnection.HTTP_NOT_MODIFIED: // 304

					break;

				case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406

					throw new RuntimeException("wrong content type used");

				default:

					throw new RestException(response.statusCode);

			}
		} else {
			Log2.root.debug("updateInfo: entry is up-to-date: " + infoId);
		}
	}

	/**
	 * Updates all service areas of the area index in the local service area
	 * store, if an update is due.
	 * 
	 * <p>
	 * If a service area does not change on server side, its ETag prevents a
	 * subsequent reload.
	 * </p>
	 * 
	 * @param locations the locations of interest
	 * @param timestamp the current timestamp for caching
	 * @throws JSONException if a service area JSON could not be parsed
	 * @throws RestException if the server answers with an unexpected status
	 * @throws IOException if the HTTP transport fails
	 */
	public synchronized void updateAreas2(final LatLngBounds[] locations, final long timestamp) throws IOException, JSONException, RestException {

		// Order matters here. The stored index is loaded first so its ETag is sent. Stored areas
		// are cleared only after a fresh index has been saved. Every entry is then refreshed, and
		// purgeAreas runs last.
		Log2.root.debug("updateAreas( " + timestamp + " )");

		// determine if an update of areas is due
		if (this.isUpdateDue(this.context, timestamp)) {

			// read index from memory or database
			if (this.serviceAreaIndex == null) {
				// After a restart the in-memory index is empty. Reading it from the store lets
				// loadIndex send its ETag.
				this.serviceAreaIndex = this.database.readIndex();
			}

			// fetch area index and refresh all areas when update was determined
			if (this.loadIndex()) {

				// area index has been fetched and stored; drop old services areas store
				this.clearAreas(this.context);
			}

			// process all entries from the
			// locally cached area index
			for (int i = 0, l = this.serviceAreaIndex.getCount(); i < l; ++i) {

				// fetch and store area to DB
				this.updateArea2(this.serviceAreaIndex.getEntry(i), locations, timestamp);
			}

			// Runs after all entries have been processed. It is not reached if any request above
			// throws.
			this.database.purgeAreas();

		}// end of: area update
	}
}
