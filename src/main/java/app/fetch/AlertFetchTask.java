/*
 * A shared request that first waits for the provider's content URL. It then asks ContentManager to
 * update one topic's alerts, either within the geometry's bounds or across the whole world.
 * getInstance caches instances by topic, provider, token and geometry, so equal calls share one
 * run. The ContentUrlTask added in the constructor is the only dependency, so its future is index
 * 0 in call().
 */
package app.fetch;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import java.util.concurrent.Future;

import service.AlertConstants;

/**
 * Updates a topic's alerts from its provider's content url. Without a geometry, the topic's
 * alerts everywhere are fetched.
 */
public final class AlertFetchTask extends Request {

    /**
     * The eastern edge stops just short of 180 because LatLng normalises a longitude of 180 to
     * −180, which would give a zero-width box.
     */
    public static final LatLngBounds WORLD = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 179.999999));

    public final Context context;
    public final String topicId;
    public final String token;
    public final Object geometry;

    public AlertFetchTask(Context context, String topicId, String providerId, String token, Object geometry) {
        this.context = context;
        this.topicId = topicId;
        this.token = token;
        this.geometry = geometry;
        addTask(ContentUrlTask.getInstance(context, providerId));
    }

    public static synchronized AlertFetchTask getInstance(Context context, String topicId, String providerId,
                                                          String token, Object geometry) {
        // The geometry becomes part of the key through its string form, so two geometries share an
        // instance only when their toString output matches.
        final String key = createKey(AlertFetchTask.class, topicId, providerId, token, geometry);
        AlertFetchTask instance = (AlertFetchTask) getCached(key);
        if (instance == null) {
            // The cached instance holds the application context rather than the caller's context.
            instance = new AlertFetchTask(context.getApplicationContext(), topicId, providerId, token, geometry);
            putCached(key, instance);
        }
        return instance;
    }

    @Override
    public final Object call() throws Exception {
        // Waits for any predecessors first; see Request.call.
        super.call();
        // Blocks until the content URL task finishes. If that task failed, the failure comes out
        // here as an ExecutionException.
        final String contentUrl = (String) ((Future) getFutures().get(0)).get();
        // Any geometry that is not a GeoJson, including null, falls back to WORLD.
        final LatLngBounds bounds = geometry instanceof GeoJson ? ((GeoJson) geometry).getBounds() : WORLD;
        ContentManager.getInstance(context).updateTopic(contentUrl, topicId, token,
                new LatLngBounds[]{bounds}, AlertConstants.shortInterval);
        return null;
    }
}
