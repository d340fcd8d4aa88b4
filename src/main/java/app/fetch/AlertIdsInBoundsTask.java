/*
 * Waits for the service-area sync task built for the same context and bounds, then returns the ids
 * of locally stored alerts whose bounding box overlaps those bounds. The sync task is the only
 * task added in the constructor, and call blocks on its future before querying, so the ids reflect
 * the finished update.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;
import android.database.Cursor;

import app.geo.GeometryMatcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Load ids of locally stored alerts which intersect with given bounds.
 */
public final class AlertIdsInBoundsTask
        extends Request<CharSequence[]> {

  public static final int FLAGS = 0;

  public final Context context;
  public final LatLngBounds bounds;

  public AlertIdsInBoundsTask(Context context, LatLngBounds bounds, GeometryMatcher matcher) {
    this.context = context;
    this.bounds = bounds;
    // synchronize on database update
    addTask(ServiceAreaSyncTask.getInstance(this.context, this.bounds));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    // get future
    Future sync = (Future) this.getFutures().get(0);
    // block until update is finished
    sync.get();
    Log2.root.debug("fetching alert ids from the database");
    // Longitude is the x axis and latitude the y axis: the southwest corner gives left and bottom,
    // and the northeast corner gives right and top.
    LatLng southWest = this.bounds.southwest;
    double left = southWest.longitude;
    double bottom = southWest.latitude;
    LatLng northEast = this.bounds.northeast;
    double right = northEast.longitude;
    double top = northEast.latitude;
    ContentDatabase db = ContentDatabase.getInstance(this.context);
    ArrayList<String> ids = new ArrayList<>();
    long mark = System.currentTimeMillis();
    Cursor cursor = null;
    // The arguments fill the placeholders in the order right, left, top, bottom. A row is dropped
    // only if its box lies wholly east, west, north or south of the bounds. For example, with
    // bounds x 10..12 and y 50..52, an alert box with x 11.5..13 and y 49..50.5 trips none of the
    // four tests and is returned.
    try {
      // alerts whose bounding box intersects the given bounds
      cursor = db.database.rawQuery(
              "SELECT id, spatial, topics, geometry FROM alerts WHERE NOT (xmin > ? OR xmax < ? OR ymin > ? OR ymax < ?) ORDER BY type DESC, severity DESC;",
              new String[]{
                      Double.toString(right),
                      Double.toString(left),
                      Double.toString(top),
                      Double.toString(bottom)});
      // The time is taken as soon as rawQuery returns, before any row is read.
      Log2.root.debug("getAlertIds: took %d ms", System.currentTimeMillis()-mark);
      // Each row adds the id from column 0, keeping the query's order of type and then severity,
      // both descending.
      while (cursor.moveToNext()) {
        ids.add(cursor.getString(0));
      }
    } finally {
      // The null check covers rawQuery throwing before a cursor was assigned.
      if (cursor != null) {
        cursor.close();
      }
    }
    Log2.root.debug("getAlertIds: "+ids);
    return ids.toArray(new String[ids.size()]);
  }

}
