/*
 * One class that serves as many small callbacks, with the type code given to the constructor
 * choosing the behaviour inside each interface method. Most branches log the outcome of location,
 * permission, feedback or push-token work. Others back an event store (joining cursor blobs,
 * turning db-open and lock timeouts into SynchronizationException), parse report JSON, fetch a
 * messaging token into a reactive emitter, classify the device form factor, and create Firebase
 * components. Several methods ignore type altogether. Each caller must pass the value type that
 * its branch casts to.
 */
package app.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;

import async.SuccessListener;
import async.Task;
import async.TaskSource;

import components.ComponentContainer;
import components.ComponentFactory;
import components.RegistrarProcessor;

import de.fraunhofer.fokus.android.telderio.service.SetupGuardianAngelBroadcastReceiver;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.location.CurrentLocationCallback;
import de.fraunhofer.fokus.android.location.CurrentLocationErrorCallback;
import de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver;

import encoders.DataEncoder;

import firebaseapp.AppHandle;

import functional.Callback;

import functions.Action;
import functions.BiConsumer;
import functions.Consumer;
import functions.Predicate;

import instanceid.TokenProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import app.log.Log2;

import persistence.EventStore;

import platforminfo.UserAgentPublisher;
import platforminfo.VersionComponent;
import platforminfo.VersionInfo;
import platforminfo.VersionRegistry;

import reactive.Emitter;
import reactive.OnSubscribe;

import report.BinaryImage;
import report.Report;

import runnables.ImageRunnable;

import serialization.ReportJsonParser;

import transport.Encoding;
import transport.ScheduleCallback;

public final class TaskCallback implements
        Consumer, ScheduleCallback, EventStore.Function, TextInputLayout.f_2, VersionComponent.Extractor,
        ComponentFactory, ReportJsonParser.ObjectParser, Action, BiConsumer, SuccessListener, OnSubscribe,
        Predicate, Callback, RegistrarProcessor {
    // selects which of the callbacks below this instance performs
    public final int type;

    /**
     * Type codes mean different things in different methods. For example, 3 logs a push-token
     * error in accept but throws a db-open timeout in apply.
     */
    public TaskCallback( int type ) {
        this.type = type;
    }

    /**
     * Each branch casts value to what its caller emits, and a wrong type throws
     * ClassCastException. Codes 0 and 2 log a throwable, 3 logs it as a push-token error, and 7
     * warns. Codes 1, 4, 5 and 6 report a Boolean outcome, 8 logs a permission entry's key, and 9
     * and every higher code log a granted Boolean.
     */
    @Override
    public void accept(Object value) {
        switch( this.type ) {
            case 0: {
                Throwable th = (Throwable) value;
                Log2.root.logThrowable(th);
                return;
            }
            case 1: {
                Object[] objArr = new Object[]{(Boolean) value};
                Log2.root.debug("sendFeedback: permissions granted %s", objArr);
                return;
            }
            case 2: {
                Throwable th = (Throwable) value;
                Log2.root.logThrowable(th);
                return;
            }
            case 3: {
                Throwable th = (Throwable) value;
                int flags = MainActivity.defaultFlags;
                Log2.root.errorWithException(th, "onResume: getPushToken", new Object[0]);
                return;
            }
            case 4: {
                Object[] objArr = new Object[]{(Boolean) value};
                Log2.root.info("stopUpdates: stopped location updates (%s)", objArr);
                return;
            }
            case 5: {
                // Example: true logs "refreshing location update request successful", and false
                // logs "refreshing location update request failed".
                Object[] objArr = new Object[]{((Boolean) value).booleanValue() ? "successful" : "failed"};
                Log2.root.info("refreshing location update request %s", objArr);
                return;
            }
            case 6: {
                Boolean bool = (Boolean) value;
                int requestCode = NetworkUpdatesBroadcastReceiver.requestCode;
                Log2.root.info("requesting location updates successful", new Object[0]);
                // The timestamp is written under the receiver class's monitor, so code that reads
                // it while holding the same lock sees the full long value.
                synchronized (NetworkUpdatesBroadcastReceiver.class) {
                    NetworkUpdatesBroadcastReceiver.lastRequestTime = System.currentTimeMillis();
                }
                return;
            }
            case 7: {
                Throwable th = (Throwable) value;
                Log2.root.warnThrowable(th);
                return;
            }
            case 8: {
                // Only the entry's key, the permission name, is logged here; its grant result is
                // logged by codes 9 and up.
                Object[] objArr = new Object[]{((Map.Entry) value).getKey()};
                Log2.root.verbose("allOf: checking permission %s", objArr);
                return;
            }
            case 9: {
                Object[] objArr = new Object[]{(Boolean) value};
                Log2.root.verbose("allOf: -> granted %s", objArr);
                return;
            }
            default: {
                Object[] objArr = new Object[]{(Boolean) value};
                Log2.root.verbose("allOf: granted %s", objArr);
                return;
            }
        }
    }

    /**
     * Codes 3 and 4 never return: they wrap the cause so the store's caller sees a timeout. Every
     * other code treats value as a Cursor and concatenates column 0 of each row.
     */
    @Override
    public Object apply(Object value) {
        switch( this.type ) {
            case 3: {
                Throwable th = (Throwable) value;
                Encoding encoding = EventStore.ENCODING;
                throw new SynchronizationException("Timed out while trying to open db.", th);
            }
            case 4: {
                Throwable th = (Throwable) value;
                Encoding encoding = EventStore.ENCODING;
                throw new SynchronizationException("Timed out while trying to acquire the lock.", th);
            }
            default: {
                Cursor cursor = (Cursor) value;
                Encoding encoding = EventStore.ENCODING;
                // joins the blobs of all rows into one array
                ArrayList list = new ArrayList<>();
                int total = 0;
                while (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(0);
                    list.add(blob);
                    total += blob.length;
                }
                byte[] bytes = new byte[total];
                int offset = 0;
                for (int index = 0; index < list.size(); index++) {
                    byte[] part = (byte[]) list.get(index);
                    System.arraycopy(part, 0, bytes, offset, part.length);
                    offset += part.length;
                }
                return bytes;
            }
        }
    }

    /**
     * In this BiConsumer form, a non-null throwable means the location-update request failed, and
     * it is logged as a warning; otherwise success is logged. The Boolean is not inspected.
     */
    public void accept( Object first, Object second ) {
        final Boolean bool = (Boolean) first;
        final Throwable th = (Throwable) second;
        int flag = SetupGuardianAngelBroadcastReceiver.initialFlag;
        if (th != null) {
            Log2.root.warnWithException(th, "initService: could not request location updates", new Object[0]);
        } else {
            Log2.root.info("initService: requested location updates", new Object[0]);
        }
    }

    @Override
    public void onScheduled(Exception exception) {
    }

    /**
     * Passes each registrar's component list through unchanged.
     */
    @Override
    public List process( ComponentRegistrar componentRegistrar ) {
        return componentRegistrar.getComponents();
    }

    /**
     * The value is cast to Void, so only null or a Void passes; the only effect is the log line.
     */
    @Override
    public void onSuccess(Object t) {
        Log2.root.debug( "makeGooglePlayServicesAvailable task succeeded with %s", new Object[]{(Void) t} );
    }

    /**
     * Codes 9 and 10 delegate to the shared object and entry parsers. Any other code reads one
     * binary-image object.
     */
    @Override
    public Object parse( JsonReader reader  ) throws IOException {
        switch( this.type ) {
            case 9:
                return ReportJsonParser.parseObject( reader );
            case 10:
                return ReportJsonParser.parseEntry( reader );
            default:
                final DataEncoder encoder = ReportJsonParser.JSON_ENCODER;
                final BinaryImage.Builder builder = new BinaryImage.Builder();
                // Reads one JSON object field by field, in any order. Names not matched below fall
                // through to skipValue, so extra fields are passed over instead of breaking the
                // parse.
                reader.beginObject();
                while (reader.hasNext()) {
                    final String nextName = reader.nextName();
                    switch( nextName ) {
                        case "uuid":
                            // The uuid arrives Base64-encoded. Flag 2 is Base64.NO_WRAP, and the
                            // decoded bytes are read as UTF-8 text.
                            builder.uuid = new String( Base64.decode( reader.nextString() , 2 ) , Report.UTF_8 );
                            continue;
                        case "size":
                            builder.size = reader.nextLong();
                            continue;
                        case "name":
                            final String nextString = reader.nextString();
                            // A null name is rejected here, with the field named in the message,
                            // before it reaches the builder.
                            if (nextString == null) {
                                throw new NullPointerException("Null name");
                            }
                            builder.name = nextString;
                            continue;
                        case "baseAddress":
                            builder.baseAddress = reader.nextLong();
                            continue;
                    }
                    // Reached only for unmatched names, because each matched case jumps back with
                    // continue after consuming its value.
                    reader.skipValue();
                }
                reader.endObject();
                return builder.build();
        }
    }

    /**
     * Fetches a messaging registration token and forwards it, or the failure, to the emitter. The
     * FirebaseMessaging instance is obtained while holding the class lock.
     */
    @Override
    public void subscribe( final Emitter emitter ) {
        final com.google.firebase.messaging.a_2 store = FirebaseMessaging.m;
        FirebaseMessaging instance;
        synchronized( FirebaseMessaging.class ) {
            instance = FirebaseMessaging.getInstance( AppHandle.getInstance() );
        }
        final TokenProvider tokenProvider = instance.b;
        final Task task;
        // When token provider b is set, the token comes from it. Otherwise an ImageRunnable queued
        // on executor h completes a TaskSource, and that source's task is listened to instead.
        if( tokenProvider != null ) {
            task = tokenProvider.getToken();
        } else {
            final TaskSource source = new TaskSource<>();
            final ImageRunnable runnable = new ImageRunnable( instance , 10 , source );
            instance.h.execute( runnable );
            task = source.task;
        }
        // Both listeners wrap the same emitter with code 1, so the subscriber receives either the
        // token or the error.
        task.addSuccessListener( new CurrentLocationCallback( 1 , emitter ) );
        task.addFailureListener( new CurrentLocationErrorCallback( 1 , emitter ) );
    }

    /**
     * Classifies the device by system feature, checked in the order tv, watch, auto, embedded; the
     * first match wins. Automotive is checked only on API 23 and above, and embedded only on 26
     * and above. A device matching none, such as a phone, gives the empty string. Example: a watch
     * that also reported the television feature would return "tv".
     */
    @Override
    public String extract( final Context context ) {
        final int sdk = Build.VERSION.SDK_INT;
        final PackageManager packageManager = context.getPackageManager();
        String s = "";
        if( packageManager.hasSystemFeature( "android.hardware.type.television" ) ) {
            s = "tv";
        } else if( packageManager.hasSystemFeature( "android.hardware.type.watch" ) ) {
            s = "watch";
        } else if( sdk >= 23 && packageManager.hasSystemFeature( "android.hardware.type.automotive" ) ) {
            s = "auto";
        } else {
            if( sdk >= 26 ) {
                final boolean hasSystemFeature = packageManager.hasSystemFeature( "android.hardware.type.embedded" );
                if( hasSystemFeature ) {
                    s = "embedded";
                }
            }
        }
        return s;
    }

    /**
     * Codes 0 to 2 delegate to the registrars' factories. Any other code builds a user-agent
     * publisher from every VersionInfo in the container.
     */
    @Override
    public Object createComponent(final ComponentContainer container) {
        switch( this.type ) {
            case 0:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 1:
                return TransportRegistrar.a( container );
            case 2:
                return FirebaseInstallationsRegistrar.a( container );
            default:
                final Set versions = container.setOf(VersionInfo.class);
                VersionRegistry registry = VersionRegistry.instance;
                // Double-checked creation of the shared VersionRegistry. The second read inside
                // the lock stops two threads that both saw null from each installing their own
                // registry.
                if (registry == null) {
                    synchronized (VersionRegistry.class) {
                        registry = VersionRegistry.instance;
                        if (registry == null) {
                            registry = new VersionRegistry();
                            VersionRegistry.instance = registry;
                        }
                    }
                }
                return new UserAgentPublisher(versions, registry);
        }
    }

    /**
     * These Action completions only log which location or token flow finished. Codes other than
     * 12, 14 and 15 log the availability-handling message.
     */
    @Override
    public void run() {
        switch( this.type ) {
            case 12:
                Log2.root.debug("onLocationAvailability: complete", new Object[0]);
                return;
            case 14:
                int flags = MainActivity.defaultFlags;
                Log2.root.debug("onResume: getPushToken finished", new Object[0]);
                return;
            case 15:
                Log2.root.debug("handleLocation: complete", new Object[0]);
                return;
            default:
                Log2.root.debug("handleLocationAvailability: complete", new Object[0]);
                return;
        }
    }

    /**
     * Both branches unbox value, so the Boolean passes through as the test result. A null value
     * throws NullPointerException on unboxing.
     */
    @Override
    public boolean test(final Object value) {
        switch( this.type ) {
            case 19:
                return (Boolean) value;
            default:
                return (Boolean) value;
        }
    }
}
