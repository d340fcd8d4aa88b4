package de.fraunhofer.fokus.android.location;

/**
 * Failure counterpart to CurrentLocationCallback on the same emitter; kind has no effect on the
 * outcome.
 */
public class CurrentLocationErrorCallback implements d4.d {
    public final int kind;
    public final s7.g_2 callback;

    public CurrentLocationErrorCallback(final int kind, final s7.g_2 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void e(final Exception e) {
        // every kind forwards the error to the emitter
        switch (kind) {
            case 0:
                callback.c(e);
                return;
            default:
                callback.c(e);
                return;
        }
    }
}
