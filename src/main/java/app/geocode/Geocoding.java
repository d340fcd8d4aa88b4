/*
 * Runs Android Geocoder lookups inside CallbackTask subclasses. Each task's compute() returns a
 * list of addresses, or null when Geocoder.isPresent() reports that no geocoder service exists.
 * Reverse lookups start through the static reverseGeocode, which builds and executes the task. The
 * forward task is a non-static inner class, so it can only be created through a Geocoding
 * instance, such as the one getInstance lazily creates. Each task stores its handler in the
 * inherited handler field.
 */
package app.geocode;

import app.log.Log2;
import app.task.CallbackTask;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.ui.AddressLookupCallback;

import android.content.Context;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

/**
 * Runs Android {@link Geocoder} lookups in background tasks.
 */
public final class Geocoding {
    public static Geocoding instance;

    /**
     * Creates the shared instance on the first call. The second null check, made inside the class
     * lock, stops two racing threads from each creating one.
     */
    public static Geocoding getInstance() {
        if (instance == null) {
            synchronized (Geocoding.class) {
                if (instance == null) {
                    instance = new Geocoding();
                }
            }
        }
        return instance;
    }

    /**
     * Logs the coordinates, starts the task with execute() and returns it, so the caller keeps a
     * reference to the running task.
     */
    public static ReverseGeocodeTask reverseGeocode(Context context, LatLng location, CompletionHandler handler) {
        Log2.root.debug("reverseGeocoding " + location.latitude + "," + location.longitude);
        ReverseGeocodeTask task = new ReverseGeocodeTask(context, location, handler);

        task.execute();
        return task;
    }

    public static final class ReverseGeocodeTask extends CallbackTask {
        public final Context context;
        public final LatLng location;

        public ReverseGeocodeTask(Context context, LatLng location, CompletionHandler handler) {
            this.handler = handler;
            this.context = context;
            this.location = location;
        }

        @Override
        public final Object compute() throws Throwable {
            Log2.root.debug("doInBackground: searching for " + location.latitude + ", " + location.longitude);

            List addresses;
            if (Geocoder.isPresent()) {
                Log2.root.debug("geocoder is present");
                // Asks for at most 3 addresses near the point. Any exception from Geocoder is not
                // caught here and leaves compute() through its throws clause.
                addresses = (new Geocoder(context, Locale.getDefault())).getFromLocation(location.latitude, location.longitude, 3);
                Log2.root.debug("found " + addresses);
            } else {
                // Null, rather than an empty list, marks a device without a geocoder service, so a
                // consumer can tell "no service" from "no match".
                addresses = null;
            }

            return addresses;
        }
    }

    /**
     * Non-static, so creating one needs an enclosing Geocoding instance, for example
     * getInstance().new ForwardGeocodeTask(...).
     */
    public final class ForwardGeocodeTask extends CallbackTask {
        public final Context context;
        public final String address;
        public final int maxResults;
        public final LatLngBounds bounds;

        public ForwardGeocodeTask(Context context, String address, AddressLookupCallback handler) {
            this.handler = handler;
            this.context = context;
            this.address = address;
            this.bounds = null;
            this.maxResults = 10;
        }

        /**
         * Looks for the address inside bounds only (null: anywhere).
         */
        public ForwardGeocodeTask(Context context, String address, LatLngBounds bounds, AddressLookupCallback handler) {
            this.handler = handler;
            this.context = context;
            this.address = address;
            this.bounds = bounds;
            this.maxResults = 10;
        }

        @Override
        public final Object compute() throws Throwable {
            List addresses;
            if (Geocoder.isPresent()) {
                Log2.root.debug("Geocoder is present");
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                LatLngBounds box = this.bounds;
                String locationName = this.address;
                int maxResults = this.maxResults;
                if (box != null) {
                    // The box is passed as lower-left (southwest) then upper-right (northeast)
                    // latitude and longitude, which is Geocoder's parameter order for a bounded
                    // search.
                    addresses = geocoder.getFromLocationName(locationName, maxResults, box.southwest.latitude, box.southwest.longitude, box.northeast.latitude, box.northeast.longitude);
                } else {
                    addresses = geocoder.getFromLocationName(locationName, maxResults);
                }

                Log2.root.debug("found " + addresses);
            } else {
                addresses = null;
            }

            return addresses;
        }
    }
}
