/*
 * RxJava consumer that casts each received value to a String token and stores it as the handle in
 * the profile manager; a value that is not a String fails with a ClassCastException.
 */
package app.ui.detail;

import app.log.Log2;
import profile.ProfileManager;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class PushTokenHandler implements io.reactivex.functions.Consumer<Object> {
    public final MainActivity activity;

    public PushTokenHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        String token = (String) value;
        Log2.root.debug("onResume: getPushToken: %s", new Object[]{token});
        ProfileManager.getInstance(this.activity).putHandle(token);
    }
}
