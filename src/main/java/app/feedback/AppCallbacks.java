package app.feedback;

import app.log.Log2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.JsonReader;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.concurrent.UiExecutor;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import p5.q_2;

import s6.t_2;

import w2.p_2;

import x5.b0_2;

/**
 * Implements many callback interfaces at once. Kind selects the behaviour in the methods that
 * switch on it, and a kind must match the types its caller supplies or the casts fail.
 */
public final class AppCallbacks
        implements Consumer,
        p5.e_2,
        p_2.a_2,
        u6.f_2.a_2,
        y5.a_2.a_3,
        m2.d,
        d4.a_2,
        Action,
        Function,
        Predicate,
        BiConsumer,
        com.google.android.gms.maps.a_2,
        d4.b_2,
        k9.m_2 {

    public final int kind;

    public AppCallbacks(int kind) {
        this.kind = kind;
    }

    /**
     * Reads one JSON object. Kind 6 expects filename and Base64 contents, kind 7 arch, libraryName
     * and buildId. Other kinds delegate.
     */
    @Override
    public Object c(JsonReader reader) throws IOException {
        switch (kind) {
            case 6: {
                reader.beginObject();
                String filename = null;
                byte[] contents = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Keys may come in any order and unknown keys are skipped. For a repeated key
                    // the last value wins.
                    if (!name.equals("filename")) {
                        if (!name.equals("contents")) {
                            reader.skipValue();
                            continue;
                        }
                        // Flag 2 is Base64.NO_WRAP. Malformed Base64 throws
                        // IllegalArgumentException.
                        contents = Base64.decode(reader.nextString(), 2);
                        if (contents == null) {
                            throw new NullPointerException("Null contents");
                        }
                        continue;
                    }
                    filename = reader.nextString();
                    // JsonReader.nextString throws on a JSON null rather than returning null, so
                    // this check does not fire for that input.
                    if (filename == null) {
                        throw new NullPointerException("Null filename");
                    }
                }
                reader.endObject();
                // All missing names are collected, so with neither key present the message reads
                // "Missing required properties: filename contents".
                String missing = "";
                if (filename == null) {
                    missing = " filename";
                }
                if (contents == null) {
                    missing = missing.concat(" contents");
                }
                if (!missing.isEmpty()) {
                    throw new IllegalStateException("Missing required properties:".concat(missing));
                }
                return new x5.g_2(filename, contents);
            }

            case 7: {
                reader.beginObject();
                String arch = null;
                String libraryName = null;
                String buildId = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "libraryName":
                            libraryName = reader.nextString();
                            if (libraryName == null) {
                                throw new NullPointerException("Null libraryName");
                            }
                            continue;
                        case "arch":
                            arch = reader.nextString();
                            if (arch == null) {
                                throw new NullPointerException("Null arch");
                            }
                            continue;
                        case "buildId":
                            buildId = reader.nextString();
                            if (buildId == null) {
                                throw new NullPointerException("Null buildId");
                            }
                            continue;
                        default:
                            reader.skipValue();
                            continue;
                    }
                }
                reader.endObject();
                // With only arch present the message reads "Missing required properties:
                // libraryName buildId".
                String missing = "";
                if (arch == null) {
                    missing = " arch";
                }
                if (libraryName == null) {
                    missing = missing.concat(" libraryName");
                }
                if (buildId == null) {
                    missing = androidx.activity.e_2.c(missing, " buildId");
                }
                if (!missing.isEmpty()) {
                    throw new IllegalStateException("Missing required properties:".concat(missing));
                }
                return new x5.d(arch, libraryName, buildId);
            }

            default:
                return y5.a_2.a(reader);
        }
    }

    @Override
    public void a() {
        Log2.root.debug("makeGooglePlayServicesAvailable task canceled", new Object[0]);
    }

    @Override
    public void run() {
        switch (kind) {
            case 12:
                Log2.root.debug("onLocationServiceAvailability: complete", new Object[0]);
                break;

            // Kind 15 completes silently.
            case 15:
                break;

            default:
                Log2.root.debug("onQueryTextChange: complete", new Object[0]);
                break;
        }

    }

    @Override
    public void accept(Object result, Object error) {
        if (error != null) {
            Log2.root.warnWithException((Throwable) error, "onGACheckedChanged", new Object[0]);
        } else {
            Log2.root.debug("onGACheckedChanged: guardian angel stopped", new Object[0]);
        }
    }

    @Override
    public String f(Context context) {
        switch (kind) {
            case 4:
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                return applicationInfo != null
                        ? String.valueOf(applicationInfo.targetSdkVersion)
                        : "";

            default:
                String installerPackageName = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());
                return installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
        }
    }

    @Override
    public Object g(d4.g_2 task) {
        return -1;
    }

    @Override
    public Object h(q_2 container) {
        switch (kind) {
            case 0:
                return ExecutorsRegistrar.a.get();

            case 1:
                return UiExecutor.INSTANCE;

            default:
                return FirebaseSessionsRegistrar.a(container);
        }
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            default:
                Object entry = result;
                Log2.root.verbose("anyOf: checking permission %s", new Object[]{
                        ((Map.Entry) entry).getKey()});
                break;

            case 1:
                Throwable e = (Throwable) result;
                Log2.root.logThrowable(e);
                break;

            case 3:
                e = (Throwable) result;
                Log2.root.warn("stopUpdates: " +
                                "could not remove updates from fused location client: %s",
                        new Object[]{
                                e.toString()});
                break;

            case 4:
                e = (Throwable) result;
                Log2.root.warn("stopUpdates: " +
                                "could not remove updates from location manager: %s",
                        new Object[]{
                                e.toString()});
                break;

            case 5:
                Log2.root.info("removing previous location update request %s", new Object[]{
                        ((Boolean) result).booleanValue()
                                ? "successful" : "failed"});
                break;

            case 6:
                Log2.root.warn("refreshing location update request failed: %s", new Object[]{
                        ((Throwable) result).toString()});
                break;

            case 0:
                e = (Throwable) result;
                Log2.root.infoWithException(e, "sendFeedback: could not get location", new Object[0]);
                break;

            case 7:
                e = (Throwable) result;
                Log2.root.warn("requesting location updates failed: %s", new Object[]{
                        e.toString()});
                break;
        }

    }

    @Override
    public void b(MapsInitializer.Renderer renderer) {
        Log2.root.debug("onCreate: using maps renderer %s", new Object[]{
                renderer});
    }

    @Override
    public boolean test(Object result) {
        return (Boolean) result;
    }

    @Override
    public Object apply(Object result) {
        switch (kind) {
            case 0:
                SQLiteDatabase db = (SQLiteDatabase) result;
                // The join keeps only contexts with at least one event, and distinct drops the
                // repeats from multiple events.
                Cursor c = db.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                return p_2.M(c, new q5.j_2(0));

            case 1:
                Cursor cursor = (Cursor) result;
                // Reads the first column of the next row. An empty cursor yields 0.
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                } else {
                    return 0L;
                }

            case 2:
                // True when the query returned any rows.
                return ((Cursor) result).getCount() > 0;

            case 3:
                // Advances one row and returns false once past the last row.
                return ((Cursor) result).moveToNext();

            case 9: {
                b0_2 report = (b0_2) result;
                h6.d encoder = y5.a_2.a;
                StringWriter writer = new StringWriter();
                try {
                    encoder.a(report, writer);
                } catch (IOException ignored) {
                    // writing to a StringWriter does not fail
                }
                // Returns the JSON text as UTF-8 bytes.
                return writer.toString().getBytes(Charset.forName("UTF-8"));
            }

            case 11: {
                t6.a_2 event = (t6.a_2) result;
                i6.e_2 encoder = t_2.a;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    encoder.a(event, stream);
                } catch (IOException ignored) {
                    // writing to a ByteArrayOutputStream does not fail
                }
                return stream.toByteArray();
            }

            // Kinds 13, 19 and 20 always yield true, whatever the input.
            case 13:
                return Boolean.TRUE;

            case 19:
                return Boolean.TRUE;

            case 20:
                return Boolean.TRUE;

            // Returns the entry's value, which pairs with the default accept that logs its key.
            default:
                return ((Map.Entry) result).getValue();
        }
    }

}
