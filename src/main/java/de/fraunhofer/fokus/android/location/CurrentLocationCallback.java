package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.location.Location;

public class CurrentLocationCallback implements d4.e_2 {
    public final int kind;
    public final s7.g_2 callback;

    public CurrentLocationCallback(final int kind, final s7.g_2 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void b(final Object result) {
        switch (kind) {
            // Emits the location only when it is non-null, then always completes. A missing
            // location therefore gives an empty result, not an error.
            case 0: {
                final Location location = (Location) result;
                Log2.root.debug("got current location %s", location);
                if (null != location) {
                    callback.b(location);
                }
                callback.a();
                return;
            }
            default:
                // any other kind passes the result on without completing
                callback.b(result);
                return;
        }
    }
}
