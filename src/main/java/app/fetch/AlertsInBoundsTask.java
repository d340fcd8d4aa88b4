/*
 * Waits for the service-area sync tied to the given bounds, then rebuilds full Alert objects for
 * every stored alert whose bounding box overlaps those bounds. Each row is parsed from its JSON
 * column, gets its geometry from a serialized blob, and is marked with its read flag and incident
 * id. The array keeps the query's order of type and then severity, both descending. Any row that
 * cannot be decoded aborts the whole load with a RuntimeException.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;
import android.database.Cursor;

import app.alert.SerializationUtil;
import app.geo.GeometryMatcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.FragmentActivity;

/**
 * Load alerts which are in sight.
 */
public final class AlertsInBoundsTask
        extends Request<Alert[]> {

  public static final int FLAGS = 0;

  public final LatLngBounds bounds;
  public final Context context;

  public AlertsInBoundsTask(FragmentActivity context, LatLngBounds bounds, GeometryMatcher matcher) {
    super(60000);
    this.context = context;
    this.bounds = bounds;
    // synchronize on database update
    addTask(ServiceAreaSyncTask.getInstance(this.context,this.bounds));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    // get future
    Future sync = (Future) this.getFutures().get(0);
    // block until update is finished
    sync.get();
    Log2.root.debug("fetching alerts from the database");
    LatLng southWest = this.bounds.southwest;
    double left = southWest.longitude;
    double bottom = southWest.latitude;
    LatLng northEast = this.bounds.northeast;
    double right = northEast.longitude;
    double top = northEast.latitude;
    ContentDatabase db = ContentDatabase.getInstance(this.context);
    ArrayList<Alert> alerts = new ArrayList<>();
    long mark = System.currentTimeMillis();
    // Same overlap test as in the id query: the placeholders are right, left, top, bottom, and a
    // box is excluded only if it lies wholly to one side of the bounds.
    String[] args = {
            Double.toString(right),
            Double.toString(left),
            Double.toString(top),
            Double.toString(bottom)};
    // alerts whose bounding box intersects the given bounds
    Cursor cursor = db.database.rawQuery(
            "SELECT json, geometry, read, incident_id FROM alerts WHERE NOT (xmin > ? OR xmax < ? OR ymin > ? OR ymax < ?) ORDER BY type DESC, severity DESC;",
            args);
    Log2.root.debug("getAlerts: query took "+(System.currentTimeMillis()-mark)+" ms");
    long buildMark = System.currentTimeMillis();
    // rawQuery runs outside this try, so if it throws there is no cursor to close. Once it has
    // returned, the finally always closes the cursor, even when decoding fails.
    try {
      // Declared outside the loop so the JSON handler can include the text of the row that failed
      // to parse.
      String json = null;
      try {
        while (cursor.move(1)) {
          json = cursor.getString(0);
          // Geometry is stored as a Java-serialized GeoJson blob, which is why IOException and
          // ClassNotFoundException are caught below.
          GeoJson geometry = (GeoJson) SerializationUtil.deserialize(cursor.getBlob(1));
          Alert alert = new Alert(new JSONObject(json));
          alert.setGeometry(geometry);
          Log2.root.verbose("getAlerts: adding alert %s", alert.getId());
          // Any nonzero value in the read column counts as read; 0 means unread.
          boolean read = cursor.getInt(2) != 0;
          String incident = cursor.getString(3);
          alert.setRead(read);
          alert.setIncident(incident);
          alerts.add(alert);
        }
        Log2.root.debug("getAlerts: building alerts took "+(System.currentTimeMillis()-buildMark)+" ms");
      } catch (IOException e) {
        throw new RuntimeException("Could not read alert geometry from db", e);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Could not read alert geometry from db", e);
      } catch (JSONException e) {
        throw new RuntimeException("Could not read alert data from db: "+json, e);
      }
    } finally {
      cursor.close();
    }
    return alerts.toArray(new Alert[alerts.size()]);
  }

}
