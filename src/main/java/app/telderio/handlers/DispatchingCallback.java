package app.telderio.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.widget.m1_2;
import androidx.appcompat.widget.n1_2;

import actions.Actions;

import analytics.DeferredSourceProxy;

import com.google.firebase.messaging.FirebaseMessaging;

import compat.HandlerExecutor;
import compat.UserStateCompat;

import content.BackportServiceConnection;
import content.ContextHelper;
import content.RestrictionsCompat;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;
import de.fraunhofer.fokus.android.location.CurrentLocationRequester;
import de.fraunhofer.fokus.android.location.LocationUpdatesManager;

import encoders.DataEncoder;

import app.feedback.AppCallbacks;
import app.feedback.DisableDialogListener;
import app.feedback.PermissionDialogListener;

import functions.Consumer;
import functions.Function;
import functions.Predicate;

import futures.SettableResult;

import io.reactivex.internal.operators.maybe.MaybeCreate;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.log.Log2;

import app.notification.NotificationRingerHelper;

import operators.MaybeAsSingle;
import operators.PeekMaybe;

import persistence.EventCleaner;
import persistence.MetricsLoader;

import profile.ProfileManager;

import reactive.BooleanObserver;
import reactive.Emitter;
import reactive.EmitterSubscriber;
import reactive.SingleSource;
import reactive.SingleSubscriber;

import runnables.TopicRunnable;

import runtime.EventContext;

import app.scheduling.ServiceDependencies;
import scheduling.UploadRunner;

import sessions.SessionEvent;
import sessions.SessionEvents;

import sources.DisabledHandlerSource;
import sources.HandlerSource;

import sync.Guard;

import tasks.SuccessListener;

import text.Encodings;

import topics.TopicSyncer;

/** Callback whose behaviour is selected by {@code kind}. */
public final class DispatchingCallback implements Consumer, Guard.Section, core.Callback, HandlerSource, SuccessListener, transport.Provider, Function, SingleSubscriber, EmitterSubscriber, Predicate {
    /**
     * Selects the branch each interface method runs. The type of target depends on kind, so a
     * mismatched pair fails with a ClassCastException on the cast.
     */
    public final int kind;
    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Shows the location rationale dialog. The same observer is passed to both the OK and Cancel
     * listeners, and target must be a DrawerSettingsView.
     */
    @Override
    public final void subscribe(BooleanObserver booleanObserver) {
        DrawerSettingsView drawerSettingsView = (DrawerSettingsView) this.target;
        int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
        new AlertDialog.Builder(drawerSettingsView.getContext()).setMessage(de.quadeza.telderio.R.string.ga_location_rationale).setPositiveButton(android.R.string.ok, new PermissionDialogListener(booleanObserver, 1)).setNegativeButton(android.R.string.cancel, new DisableDialogListener(booleanObserver, 1)).create().show();
    }

    /**
     * Kind 0 attaches the ProfileManager to a LocationHelper. Every other kind restores the audio
     * state saved in a NotificationRingerHelper.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                LocationHelper helper = (LocationHelper) this.target;
                helper.settings = ProfileManager.getInstance(helper.context);
                return;
            default:
                ((NotificationRingerHelper) this.target).resetAudio();
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 7:
                SessionEvent sessionEvent = (SessionEvent) obj;
                DataEncoder encoder = SessionEvents.SESSION_EVENT_ENCODER;
                StringWriter stringWriter = new StringWriter();
                // An IOException from the encoder is ignored. The bytes are whatever had been
                // written by then, which can be an empty array.
                try {
                    encoder.encode(sessionEvent, stringWriter);
                } catch (IOException ignored) {
                }
                String encoded = stringWriter.toString();
                Log.d("EventGDTLogger", "Session Event: ".concat(encoded));
                byte[] bytes = encoded.getBytes(Encodings.DEFAULT);
                return bytes;
            case 8:
                LocationUpdatesManager manager = (LocationUpdatesManager) this.target;
                // Wraps the current-location request in a Maybe and exposes it as a Single.
                return new MaybeAsSingle<>(new PeekMaybe(
                        new MaybeCreate(new CurrentLocationRequester(manager)),
                        Actions.NONE,
                        new AppCallbacks(0)));
            default:
                // A grant passes straight through as just(true). A refusal continues with the
                // SingleSource held in target.
                SingleSource singleSource = (SingleSource) this.target;
                Boolean granted = (Boolean) obj;
                int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
                return granted.booleanValue() ? SingleSource.just(granted) : singleSource;
        }
    }

    /**
     * Starts a sync at once only if the messaging check passes, at least one operation is queued,
     * and no sync is already scheduled.
     */
    @Override
    public final void onSuccess(Object obj) {
        FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
        TopicSyncer syncer = (TopicSyncer) obj;
        com.google.firebase.messaging.a_2 messagingState = FirebaseMessaging.m;
        if (firebaseMessaging.e() && syncer.operations.peek() != null) {
            boolean syncScheduled;
            // The flag is read under the syncer's monitor, and the delayed sync is started after
            // the lock is released.
            synchronized (syncer) {
                syncScheduled = syncer.syncScheduled;
            }
            if (!syncScheduled) {
                syncer.syncWithDelay(0L);
            }
        }
    }

    /**
     * Work run inside a Guard section. Target type per kind: 0 EventCleaner, 1 UploadRunner, 2
     * MetricsLoader, any other ServiceDependencies.
     */
    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                return ((EventCleaner) this.target).cleanUp();
            case 1:
                ((UploadRunner) this.target).metricsStore.resetMetrics();
                return null;
            case 2:
                return ((MetricsLoader) this.target).load();
            default:
                ServiceDependencies serviceDependencies = (ServiceDependencies) this.target;
                // Every context loaded as active is handed to the scheduler again, each with the
                // same argument of 1.
                for (EventContext eventContext : serviceDependencies.store.loadActiveContexts()) {
                    serviceDependencies.scheduler.schedule(eventContext, 1);
                }
                return null;
        }
    }

    @Override
    public final void register(n1_2 handler) {
        DeferredSourceProxy proxy = (DeferredSourceProxy) this.target;
        synchronized (proxy) {
            // Handlers registered while the source is disabled are kept for later.
            if (proxy.source instanceof DisabledHandlerSource) {
                proxy.pendingHandlers.add(handler);
            }
            // This runs for every handler, kept or not, and both steps happen under the proxy's
            // monitor.
            proxy.source.register(handler);
        }
    }

    /** Determines the unused-app-restrictions status and hands it to the emitter. */
    @Override
    public final void subscribe(Emitter emitter) {
        Context context = (Context) this.target;
        SettableResult<Integer> result = new SettableResult<>();
        boolean unlocked = UserStateCompat.isUnlocked(context);
        // Status 0 is what both error paths report: a locked user and a target SDK below 30.
        Integer errorStatus = 0;
        // In locked direct boot the package manager is never queried. The result is completed at
        // once.
        if (!unlocked) {
            result.set(errorStatus);
            Log.e("PackageManagerCompat", "User is in locked direct boot mode");
        } else if (!RestrictionsCompat.hasVerifier(context.getPackageManager())) {
            result.set(1);
        } else {
            // Apps targeting below API 30 get status 0 even on newer devices, because the device
            // level is checked only after this.
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion < 30) {
                result.set(errorStatus);
                Log.e("PackageManagerCompat", "Target SDK version below API 30");
            } else {
                // On API 31 and above an app that is not whitelisted gets 5 or 4, depending on its
                // own target SDK.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (context.getPackageManager().isAutoRevokeWhitelisted()) {
                        result.set(2);
                    } else {
                        result.set(targetSdkVersion >= 31 ? 5 : 4);
                    }
                } else if (Build.VERSION.SDK_INT == 30) {
                    result.set(context.getPackageManager().isAutoRevokeWhitelisted() ? 2 : 4);
                } else {
                    // Below API 30, with a verifier present, the status is left for the backport
                    // service bound below to supply.
                    BackportServiceConnection connection = new BackportServiceConnection(context);
                    Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
                    m1_2 listener = new m1_2(2, connection);
                    // The listener holding the connection is attached before binding, so it is
                    // already in place whenever the result completes.
                    result.addListener(listener, singleThreadExecutor);
                    // A connection may be bound only once. The result future is stored on it
                    // before bindService is called.
                    if (!connection.bound) {
                        connection.bound = true;
                        connection.resultFuture = result;
                        context.bindService(new Intent("android.support.unusedapprestrictions.action.CustomUnusedAppRestrictionsBackportService").setPackage(RestrictionsCompat.getVerifierPackage(context.getPackageManager())), connection, 1);
                    } else {
                        throw new IllegalStateException("Each UnusedAppRestrictionsBackportServiceConnection can only be bound once.");
                    }
                }
            }
        }
        // The emitter is fed on the main thread. API 28 and above use the context's main executor,
        // and older versions post through a Handler on the main looper.
        TopicRunnable topicRunnable = new TopicRunnable(result, 9, emitter);
        Object lock = ContextHelper.LOCK;
        Executor executor = Build.VERSION.SDK_INT >= 28 ? ContextHelper.Api28.getMainExecutor(context) : new HandlerExecutor(new Handler(context.getMainLooper()));
        result.addListener(topicRunnable, executor);
    }

    /**
     * True when the entry's key is in the target list. An argument that is not a Map.Entry throws
     * a ClassCastException.
     */
    @Override
    public final boolean test(Object obj) {
        return ((List) this.target).contains(((Map.Entry) obj).getKey());
    }
}
