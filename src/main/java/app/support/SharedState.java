/*
 * Holds one process-wide enabled flag, false until set, in a lazily created singleton.
 */
package app.support;

public final class SharedState {
    public static SharedState instance = null;

    public static synchronized SharedState getInstance() {
        if (instance == null) {
            instance = new SharedState();
        }
        return instance;
    }

    public boolean enabled = false;
}
