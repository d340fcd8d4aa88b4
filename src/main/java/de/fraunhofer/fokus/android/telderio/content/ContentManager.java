package de.fraunhofer.fokus.android.telderio.content;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.log.Log2;
import app.net.ApiClient;
import app.net.HttpResponse;
import app.task.CompletionHandler;
import app.alert.ResourceUtil;
import app.alert.SerializationUtil;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;
import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing access to content received via the REST API.
 */
public final class ContentManager {

	/**
	 * Singleton content manager object.
	 */
	public static ContentManager	instance				= null;

	/**
	 * Database handler.
	 */
	public final ContentDatabase	database;

	/**
	 * Application context for accessing resources or system services.
	 */
	public final Context			context;

	/**
	 * Cache of incident indexes, keyed by sequence.
	 */
	public final HashMap			incidentIndexes;

	/**
	 * Cache for topic indexes.
	 */
	public final HashMap			topicCache;

	/**
	 * Create a new content manager.
	 *
	 * @param context context for retrieving resources
	 */
	public ContentManager(Context context) {
		Log2.root.debug("creating content manager");

		this.context = context;
		this.database = ContentDatabase.getInstance(context);
		this.incidentIndexes = new HashMap(3);
		this.topicCache = new HashMap(5);
	}

	/**
	 * Content manager singleton.
	 *
	 * @param context context to retrieve system resources
	 * @return manager instance
	 */
	public static synchronized ContentManager getInstance(Context context) {
		if (null == instance)
			instance = new ContentManager(context.getApplicationContext());

		return instance;
	}

	/**
	 * Load location specific test alert template.
	 *
	 * @param fragment fragment to retrieve assets
	 * @return test alert template
	 */
	public static String loadTestAlertTemplate(FragmentActivity fragment) {
		try {
			String templateData;

			try {
				Log2.root.debug("loadTestAlertTemplate: loading test alert for default "
						+ "locale " + Locale.getDefault());

				// The first two characters of the locale string pick the folder, e.g. "de_DE"
				// reads "de/test-alert.json".
				templateData =
						ResourceUtil.readAssetAsString(fragment, Locale.getDefault().toString().substring(0, 2)
								+ "/test-alert.json");
			} catch (IOException e) {
				Log2.root.debug("loadTestAlertTemplate: falling back to default language");

				// Only an IOException falls back to the root template; any other failure, such as
				// a locale string shorter than two characters, is rethrown unchecked.
				templateData = ResourceUtil.readAssetAsString(fragment, "test-alert.json");
			}

			return templateData;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Retrieve alerts asynchronously.
	 *
	 * @param handler handler used to trigger the callback
	 * @param sequence sequence id for the active plugin
	 */
	public void getAlert(String sequence, CompletionHandler handler) {
		Log2.root.debug("getAlert( " + sequence + " )");

		// The alert is delivered to the handler later by the task, not returned here.
		new AlertLoader(this, handler, sequence).execute();
	}

	/**
	 * Check if the database holds any alerts whose area contains the specified coordinates. Candidates are
	 * preselected by the bounding box in the db.
	 *
	 * @param longitude coordinates longitude
	 * @param latitude coordinates latitude
	 * @return alerts valid for location
	 * @throws RuntimeException blocking error condition
	 */
	public boolean hasAlerts(double longitude, double latitude) {
		long start = System.currentTimeMillis();
		// Strict comparisons exclude a point lying exactly on a bounding box edge. Rows with NULL
		// bounds never match. The timing below covers only this query call, before any row is
		// read.
		Cursor cursor = database.database.rawQuery("SELECT geometry, spatial, topics FROM alerts WHERE xmin < ? AND xmax > ? AND ymin < ? AND ymax > ?;",
												new String[] { Double.toString(longitude),
																Double.toString(longitude),
																Double.toString(latitude),
																Double.toString(latitude) });

		Log2.root.debug("hasAlerts: took " + (System.currentTimeMillis() - start) + " ms");

		boolean result = false;

		try {
			// Stops at the first alert whose geometry contains the point; the remaining rows are
			// not deserialized.
			for (LatLng point = new LatLng(latitude, longitude); !result
					&& cursor.moveToNext();) {
				String topics = cursor.getString(2);
				String restriction = cursor.getString(1);
				GeoJson area = (GeoJson) SerializationUtil.deserialize(cursor.getBlob(0));
				// An empty list printed by Arrays.toString is "[]", so more than two characters
				// means at least one topic. Topics and restriction are only logged and never
				// change the result.
				boolean hasTopics = null != topics && !"null".equals(topics) && 2 < topics.length();

				Log2.root.verbose("hasAlerts: checking alert with restriction %s and "
						+ "topics %s (hasTopics %s)", restriction, topics, hasTopics);

				result = GeoUtils.containsPoint(point, area.getGeometry());
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read area geometry from db", e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not read area geometry from db ", e);
		} finally {
			cursor.close();
		}

		Log2.root.debug("hasAlerts %s", result);

		return result;
	}

	/**
	 * Quick and dirty check if there are any potentially valid alerts for certain topics.
	 *
	 * @param topic topic id to check
	 * @return alerts available
	 */
	public boolean hasAlertsForTopic(String topic) {
		// LIKE matches the topic id anywhere in the stored list text, so an id that is part of a
		// longer id also matches, and % or _ in the id act as wildcards.
		Cursor cursor = database.database.rawQuery("SELECT id, spatial, topics, geometry FROM alerts WHERE topics like ?",
												new String[] { "%" + topic + "%" });
		boolean result = false;

		try {
			// result becomes true after the first row, which ends the loop; the method returns
			// whether at least one row matched.
			for (Log2.root.verbose("hasAlerts: trying %s", cursor); !result
					&& cursor.moveToNext(); result = true)
				Log2.root.verbose("hasAlerts: found an alert for topic %s %s", topic, cursor);
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Remove all time stamps from the cached indexes, keeping the indexes themselves.
	 */
	public void clearIndexTimestamps() {
		// Timestamps are reset in place, so the cached indexes and their etags remain usable for
		// conditional requests.
		Iterator iterator = incidentIndexes.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			clearIndexTimestamp((CharSequence) entry.getKey(),
								(IncidentIndex) entry.getValue());
		}
	}

	/**
	 * Make every stored topic description stale, so it is fetched again on its next use.
	 */
	public void invalidateTopicDescriptions() {
		database.database.execSQL("UPDATE topic_descriptions SET timestamp = 0");
	}

	/**
	 * Clear timestamps for all topics.
	 */
	public void clearTopicTimestamps() {
		Iterator iterator = topicCache.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			clearTopicTimestamp((CharSequence) entry.getKey(),
								(Topic) entry.getValue());
		}
	}

	/**
	 * Retrieve an alert from the server and store it in the DB, or delete it locally if it is gone.
	 *
	 * @param sequence sequence id for active plugin
	 * @param indexId incident id based on the referencing index
	 * @param alertId alert id as specified in the incident
	 * @param topic optional topic id
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public void loadAlert(CharSequence sequence,
							  String indexId,
							  String alertId,
							  String topic) throws IOException,
												JSONException,
												RestException {
		Log2.root.debug("loadAlert( " + indexId + ", " + alertId + ", " + topic + " )");

		HttpResponse response =
				ApiClient.getWithTopic(context, sequence + "/incidents/" + indexId + "/" + alertId, null, 1);

		switch (response.statusCode) {
			case 200: {
				Alert alert = new Alert(new JSONObject(response.body));

				Log2.root.debug("storeAlert( " + indexId + ", " + alert + ", " + topic + " )");

				if (null == database.alertStatement)
					database.alertStatement =
							database.database.compileStatement("INSERT INTO alerts (id,incident_id,checksum,xmin,ymin,xmax,ymax,type,severity,geometry,topics,spatial,json) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");

				String topicList = null;

				try {
					// Geometry and bounds are read before the geometry is cleared below, so both
					// are still available for the bounds and blob columns.
					GeoJson geometry = alert.getGeometry();
					LatLngBounds bounds = alert.getBounds();

					// the geometry is stored in its own column, not in the JSON
					alert.setGeometry(null);

					String spatialRestriction = alert.getSpatialRestriction();

					// Arrays.toString gives e.g. "[a, b]" for two topics; an empty or null topic
					// array leaves column 11 NULL.
					if (null != alert.getTopics() && 0 < alert.getTopics().length)
						topicList = Arrays.toString(alert.getTopics());

					// Bindings are cleared first because the bounds, topics and restriction
					// columns are bound only conditionally; without this, the reused statement
					// would carry the previous alert's values into those columns.
					database.alertStatement.clearBindings();
					database.alertStatement.bindString(1, alert.getId());
					database.alertStatement.bindString(2, indexId);
					database.alertStatement.bindString(3, alert.getChecksum());

					// Bounds are stored only for alerts with a geometry that either came without a
					// topic or carry a spatial restriction. Otherwise xmin..ymax stay NULL, the
					// comparisons in hasAlerts never hold, and the alert is never matched by
					// location.
					if (null != geometry && (null == topic || null != spatialRestriction)) {
						LatLng southwest = bounds.southwest;
						LatLng northeast = bounds.northeast;

						database.alertStatement.bindDouble(4, southwest.longitude);
						database.alertStatement.bindDouble(5, southwest.latitude);
						database.alertStatement.bindDouble(6, northeast.longitude);
						database.alertStatement.bindDouble(7, northeast.latitude);
					}

					database.alertStatement.bindLong(8, Alert.typeCode(alert));
					database.alertStatement.bindLong(9, Alert.severityCode(alert));
					database.alertStatement.bindBlob(10, SerializationUtil.serialize(geometry));

					if (null != topicList)
						database.alertStatement.bindString(11, topicList);

					if (null != spatialRestriction)
						database.alertStatement.bindString(12, spatialRestriction);

					database.alertStatement.bindString(13, alert.asJSON().toString());
					// A serialization failure in bindBlob jumps to the catch before this insert,
					// so the alert is not stored and the failure is only logged.
					database.alertStatement.executeInsert();
				} catch (IOException e) {
					Log2.root.errorWithException(e, "could not serialize geometry: " + alert.getGeometry());
				}

				Log2.root.debug("alert saved");

				break;
			}

			case 404: {
				if (null == database.deleteAlertStatement)
					database.deleteAlertStatement = database.database.compileStatement("DELETE FROM alerts WHERE id=?;");

				database.deleteAlertStatement.clearBindings();
				// A 404 deletes by alert id alone, regardless of indexId.
				database.deleteAlertStatement.bindString(1, alertId);
				database.deleteAlertStatement.executeUpdateDelete();

				Log2.root.debug("alert deleted");

				break;
			}

			case 401: {
				// A 401 becomes an unchecked exception, so callers catching only the declared
				// exceptions do not handle it.
				throw new RuntimeException("unauthorized loading alert");
			}

			default:
				throw new RestException(response.statusCode);
		}
	}

	/**
	 * Retrieve an incident from the server and store it in the DB based on its id.
	 *
	 * @param sequence sequence id for active plugin
	 * @param id incident id to identify the remote resource
	 * @param eTag etag value for incremental updates
	 * @return incident
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public Incident loadIncident(CharSequence sequence,
									 String id,
									 String eTag) throws IOException,
														 JSONException,
														 RestException {

		Log2.root.debug("loadIncident( " + id + ", " + eTag + " )");

		HttpResponse response = ApiClient.getWithTopic(context, sequence + "/incidents/" + id, eTag, 1);
		Incident incident = null;

		switch (response.statusCode) {
			case 200: {
				incident = new Incident(new JSONObject(response.body));

				incident.setETag(ApiClient.getETag(response));

				database.storeIncident(sequence, incident);

				Log2.root.debug("incident saved");

				break;
			}

			// An unchanged or deleted incident returns null.
			case 304: {
				break;
			}

			case 404: {
				// A 404 deletes the local incident by its id.
				database.deleteIncident(id.toString());

				Log2.root.debug("incident deleted");

				break;
			}

			case 401: {
				throw new RuntimeException("unauthorized loading incident");
			}

			default:
				throw new RestException(response.statusCode);
		}

		return incident;
	}

	/**
	 * Load an index from the server and store it in the DB by sequence id.
	 *
	 * @param sequence sequence id for the plugin
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public void loadIndex(CharSequence sequence) throws IOException,
															JSONException,
															RestException {
		Log2.root.debug("loadIndex( " + sequence + " )");

		IncidentIndex incidentIndex = (IncidentIndex) incidentIndexes.get(sequence);
		String eTag = null == incidentIndex ? null : incidentIndex.getETag();
		HttpResponse response = ApiClient.getWithTopic(context, sequence + "/incidents", eTag, 1);

		switch (response.statusCode) {
			case 200: {
				incidentIndex = new IncidentIndex(new JSONObject(response.body));

				incidentIndex.setETag(ApiClient.getETag(response));
				incidentIndex.setTimestamp(System.currentTimeMillis());

				database.storeIndex(incidentIndex, sequence);
				incidentIndexes.put(sequence, incidentIndex);

				Log2.root.debug("loadIndex: index saved");

				break;
			}

			case 304: {
				Log2.root.debug("loadIndex: not modified");

				long time = System.currentTimeMillis();

				// update timestamp in the cache object
				incidentIndex = (IncidentIndex) incidentIndexes.get(sequence);

				incidentIndex.setTimestamp(time);

				// ...and in the database
				database.touchIndex(sequence, time);

				break;
			}

			case 204: {
				Log2.root.debug("loadIndex: empty index");

				// The shared EMPTY index is stored and cached, so later updates iterate over no
				// entries instead of a stale index.
				IncidentIndex nullIndex = IncidentIndex.EMPTY;

				database.storeIndex(nullIndex, sequence);
				incidentIndexes.put(sequence, nullIndex);

				break;
			}

			case 401: {
				throw new RuntimeException("unauthorized loading incident index");
			}

			default:
				throw new RestException(response.statusCode);
		}
	}

	/**
	 * Load a topic from the server and store it in the DB based on its id.
	 *
	 * @param sequence sequence id for determining the indexer URL
	 * @param id topic id to identify the remote resource
	 * @param regionId specific id restricting the topic query to a certain geographic region
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 * @throws RuntimeException unrecoverable runtime error
	 */
	public void loadTopic(CharSequence sequence, CharSequence id, CharSequence regionId)
			throws IOException, JSONException, RestException {

		Log2.root.debug("loadTopic( " + sequence + "/topics/" + id + " )");

		// The cache and database key is the resource path, e.g. "seq/topics/42".
		String resourceUrl = sequence + "/topics/" + id;
		Topic topic = (Topic) topicCache.get(resourceUrl);
		String eTag = null == topic ? null : topic.getETag();
		HttpResponse response =
				ApiClient.doRequest2(context,
										2,
										resourceUrl,
										null,
										eTag,
										1,
										regionId);

		switch (response.statusCode) {
			case 200: {
				topic = new Topic(new JSONObject(response.body));

				topic.setId(id.toString());
				topic.setETag(ApiClient.getETag(response));
				topic.setTimestamp(System.currentTimeMillis());

				topicCache.put(resourceUrl, topic);
				database.storeTopic(topic, resourceUrl);

				Log2.root.debug("topic saved");

				break;
			}

			case 204: {
				Log2.root.debug("empty topic");

				// The empty topic is stored and cached, so updateTopic loads no alerts for the
				// entries of an older topic.
				database.storeTopic(Topic.EMPTY, resourceUrl);
				topicCache.put(resourceUrl, Topic.EMPTY);

				break;
			}

			case 304: {
				Log2.root.debug("loadTopic: not modified");

				long time = System.currentTimeMillis();
				topic = (Topic) topicCache.get(resourceUrl);

				topic.setTimestamp(time);
				// Topics use the same timestamp bookkeeping as indexes, keyed by resource URL,
				// which is what indexNeedsUpdate checks in updateTopic.
				database.touchIndex(resourceUrl, time);

				break;
			}

			case 401: {
				throw new RuntimeException("unauthorized loading topic");
			}

			case 410: {
				// A gone topic is dropped from cache, description and topic storage, and
				// ProfileService is asked to remove its subscription.
				topicCache.remove(resourceUrl);
				database.deleteTopicDescription(id);
				database.deleteTopic(resourceUrl);

				// remove the topic from subscriptions
				Intent service =
						new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETETOPICSUBSCRIPTION",
									null,
									context,
									ProfileService.class);

				service.putExtra("topic", id);
				context.startService(service);

				break;
			}

			default:
				throw new RestException(response.statusCode);
		}
	}

	/**
	 * Load background resource for a topic.
	 *
	 * @param sequence sequence id for the remote resource
	 * @param topicId topic id of the background image to loaded
	 * @return raw byte array of the image or null if an error occurred
	 * @throws IOException connection problems
	 */
	public synchronized byte[] loadTopicBackground2(CharSequence sequence, CharSequence topicId)
			throws IOException {
		Log2.root.debug("loadTopicBackground( " + sequence + ", " + topicId + " )");

		// The request goes to sequence as given; topicId only names the stored resource. A null
		// response or content returns null and stores nothing.
		HttpResponse response = ApiClient.get(sequence);
		byte[] result = null != response ? response.content : null;

		if (null != result)
			database.setTopicResource(topicId.toString(), "background", result);

		return result;
	}

	/**
	 * Update a topic description, i.e. all strings used for describing a topic for a user.
	 *
	 * @param sequence sequence id for the remote resource
	 * @param topicId topic id of the topic description to be loaded
	 * @param regionId optional region id restricting the topic query to a certain geographic region, might be null.
	 * @param eTag optional etag value for incremental updating
	 * @return topic description
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public synchronized TopicDescription loadTopicDescription2(CharSequence sequence,
																  CharSequence topicId,
																  CharSequence regionId,
																  String eTag) throws IOException,
																					  JSONException,
																					  RestException {
		Log2.root.debug("loadTopicDescription( " + sequence + ", " + topicId + ", " + regionId + ", " + eTag + " )");

		HttpResponse response =
				ApiClient.doRequest2(context,
										2,
										sequence + "/topics/" + topicId + "/description",
										null,
										eTag,
										1,
										regionId);

		Log2.root.debug("loadTopicDescription: response " + response);

		TopicDescription result = null;

		switch (response.statusCode) {
			case 200: {
				result = new TopicDescription(new JSONObject(response.body));

				result.setETag(ApiClient.getETag(response));
				result.setTimestamp(System.currentTimeMillis());
				// a refetched description replaces the stored one
				database.deleteTopicDescription(topicId);
				database.storeTopicDescription(result);

				Log2.root.debug("topic description saved");

				break;
			}

			case 304: {
				Log2.root.debug("unchanged topic description found for topic " + topicId);

				ContentDatabase contentDatabase = database;
				String topic = topicId.toString();

				// A 304 only refreshes the timestamp; the method then returns null, as it does for
				// every code but 200.
				contentDatabase.setTopicTimestamp(System.currentTimeMillis(), topic);
				Log2.root.debug("topic description saved");

				break;
			}

			case 410: {
				Log2.root.warn("no topic description found for topic %s", topicId);

				// A missing description removes the topic from subscriptions through
				// ProfileService.
				database.deleteTopicDescription(topicId);

				// remove the topic from subscriptions
				Intent service =
						new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETETOPICSUBSCRIPTION",
									null,
									context,
									ProfileService.class);

				service.putExtra("topic", topicId);
				context.startService(service);

				break;
			}

			case 401: {
				throw new RuntimeException("unauthorized loading topic description");
			}

			default:
				throw new RestException(response.statusCode);
		}

		return result;
	}

	/**
	 * Load icon for a topic.
	 *
	 * @param sequence sequence id for the remote resource
	 * @param id topic id of the icon to be loaded
	 * @return raw byte array of the image or null if an error occurred
	 * @throws IOException connection problems
	 */
	public synchronized byte[] loadTopicIcon2(CharSequence sequence, CharSequence id)
			throws IOException {

		Log2.root.debug("loadTopicIcon( " + sequence + ", " + id + " )");

		// The request goes to sequence as given; id only names the stored resource.
		HttpResponse response = ApiClient.get(sequence);
		byte[] result = null != response ? response.content : null;

		if (null != result)
			database.setTopicResource(id.toString(), "icon", result);

		return result;
	}

	/**
	 * Load an alert if not stored locally yet.
	 *
	 * @param sequence sequence id for the plugin
	 * @param indexId incident id based on the referencing index
	 * @param alertId alert id as specified in the incident
	 * @param topic optional topic id
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public synchronized void loadAlertIfMissing(CharSequence sequence,
										 String indexId,
										 String alertId,
										 String topic) throws IOException,
															  JSONException,
															  RestException {
		// An alert already stored is never fetched again through this method.
		if (false == database.hasAlert(indexId, alertId))
			loadAlert(sequence, indexId, alertId, topic);
	}

	/**
	 * Updates all alerts for a certain area.
	 *
	 * @param sequence sequence id for the active plugin
	 * @param bboxes bounding boxes array determining the region for which content should be retrieved
	 * @param maxAge maximum age, i.e. time elapsed since last update for an alert, in milliseconds
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 */
	public synchronized void updateContent(CharSequence sequence,
									 LatLngBounds[] bboxes,
									 long maxAge) throws IOException,
														 JSONException,
														 RestException {
		Log2.root.debug("updateContent( " + sequence + ", " + Arrays.toString(bboxes)
				+ ", " + maxAge + " )");

		// The cache is filled from the database first so that loadIndex can send the stored etag.
		if (null == incidentIndexes.get(sequence))
			incidentIndexes.put(sequence, database.readIndex(sequence));

		if (true == database.indexNeedsUpdate(sequence, maxAge))
			loadIndex(sequence);

		IncidentIndex index = (IncidentIndex) incidentIndexes.get(sequence);

		for (int i = 0, n = index.getCount(); i < n; ++i) {
			IncidentIndex.Entry entry = index.getEntry(i);

			// Incidents whose bounding box overlaps none of the requested boxes are skipped and
			// not updated.
			if (false == GeoUtils.overlapsAny(entry.getBBox(), bboxes))
				continue;

			if (true == database.incidentNeedsUpdate(entry.getId(), entry.getETag()))
				updateIncident(sequence, entry);
		}

		// Runs after all loads so alerts stored in this pass are already present.
		database.purgeStale();
	}

	private void clearIndexTimestamp(CharSequence key, IncidentIndex index) {
		if (null == index)
			return;

		Log2.root.debug("clearing timestamp in index for url %s", key);

		// Only the cached timestamp is reset; the stored database timestamp is left unchanged.
		index.setTimestamp(0);
	}

	private void clearTopicTimestamp(CharSequence key, Topic topic) {
		if (null == topic)
			return;

		Log2.root.debug("clearing timestamp in topic for url %s", key);

		topic.setTimestamp(0);
	}

	public void updateIncident(CharSequence sequence, IncidentIndex.Entry entry) throws IOException, JSONException, RestException {
		CharSequence id = entry.getId();
		// The etag stays null here, so the incident request is never conditional and a 200 or 404
		// is expected.
		String eTag = null;

		// The lock is held across the incident request and every alert request, so no other
		// synchronized update runs in between.
		synchronized (this) {
			Incident incident = loadIncident(sequence, id.toString(), eTag);

			// A 404 yields a null incident, so no alerts are loaded for a deleted incident.
			if (null != incident)
				for (int i = 0, n = incident.getCount(); i < n; ++i)
					loadAlertIfMissing(sequence,
										incident.getId(),
										incident.getAlertId(i),
										null);
		}
	}

	/**
	 * Updates topics, i.e. all alerts for a certain topic.
	 *
	 * @param sequence sequence id for the plugin
	 * @param topicId topic id to be updated
	 * @param regionId optional region id restricting the topic update to a certain geographic region, might be null
	 * @param bboxes bounding boxes array determining the region for which topic content should be retrieved; if null,
	 *            no alerts are loaded
	 * @param maxAge maximum age, i.e. time elapsed since last update for a topic related alert, in milliseconds
	 * @throws IOException connection problems
	 * @throws JSONException protocol encoding errors
	 * @throws RestException REST error codes in case of unsuccessful loading
	 * @throws RuntimeException unrecoverable runtime error
	 */
	public synchronized void updateTopic(CharSequence sequence,
								   CharSequence topicId,
								   CharSequence regionId,
								   LatLngBounds[] bboxes,
								   long maxAge) throws IOException,
													   JSONException,
													   RestException {
		Log2.root.debug("updateTopic( " + sequence + ", " + topicId + ", " + regionId + ", " + Arrays.toString(bboxes) + ", " + maxAge + " )");

		String resourceUrl = sequence + "/topics/" + topicId;

		if (null == topicCache.get(resourceUrl))
			topicCache.put(resourceUrl, database.readTopic(resourceUrl));

		if (true == database.indexNeedsUpdate(resourceUrl, maxAge))
			loadTopic(sequence, topicId, regionId);

		Topic topic = (Topic) topicCache.get(resourceUrl);

		if (null != topic) {
			Log2.root.debug("topic %s", topic);

			for (int i = 0, n = topic.getCount(); i < n; ++i) {
				Topic.Entry entry = topic.getEntry(i);
				CharSequence id = entry.getId();

				// With null bboxes no alerts are loaded, though the topic itself may still be
				// refreshed above.
				if (null != bboxes) {
					LatLngBounds bbox = entry.getBBox();
					boolean overlap = (null == bbox || GeoUtils.overlapsAny(bbox, bboxes));

					Log2.root.verbose("isRelevant: overlap bbox %s %s", bbox, overlap);

					// An entry without a bounding box is treated as relevant everywhere and its
					// alerts are loaded.
					if (null != bbox && false == GeoUtils.overlapsAny(bbox, bboxes))
						continue;

					for (String alertId : entry.getAlerts())
						loadAlertIfMissing(sequence, id.toString(), alertId, topicId.toString());
				}
			}
		}

		database.purgeStale();
	}
}
