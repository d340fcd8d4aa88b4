/*
 * Lazily creates one shared holder of the app-private preferences file named "spell". getInstance
 * is synchronized, so concurrent first callers still get a single instance, and later calls ignore
 * their context argument.
 */
package service;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.moshi.Moshi;

import de.fraunhofer.fokus.android.telderio.spell.Response;

public final class ResponseStore {

    public static ResponseStore instance;

    public final SharedPreferences preferences;

    public ResponseStore(Context context) {
        this.preferences = context.getSharedPreferences("spell", Context.MODE_PRIVATE);
        new Moshi.Builder().build().adapter(Response.class);
    }

    public static synchronized ResponseStore getInstance(Context context) {
        if (instance == null) {
            instance = new ResponseStore(context);
        }
        return instance;
    }
}
