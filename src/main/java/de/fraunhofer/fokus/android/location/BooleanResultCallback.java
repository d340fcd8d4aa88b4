package de.fraunhofer.fokus.android.location;

public class BooleanResultCallback implements d4.e_2, d4.d {
    public final s7.q_2 callback;

    public BooleanResultCallback(final s7.q_2 callback) {
        this.callback = callback;
    }

    /**
     * The result value is ignored; any success reports true.
     */
    @Override
    public void b(final Object result) {
        callback.b(true);
    }

    @Override
    public void e(final Exception e) {
        callback.c(e);
    }
}
