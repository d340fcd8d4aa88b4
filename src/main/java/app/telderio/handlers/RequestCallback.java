package app.telderio.handlers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.n1_2;

import apicalls.ApiCall;

import callbacks.BiCallback;

import com.google.android.datatransport.Priority;
import com.google.android.gms.location.LocationRequest;

import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;
import de.fraunhofer.fokus.android.location.AvailabilityCheckCallback;
import de.fraunhofer.fokus.android.location.ErrorForwardingCallback;
import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.util.net.RestException;

import executors.SerialTaskExecutor;

import app.feedback.SubscriptionTask;

import functions.Consumer;
import functions.Function;

import io.reactivex.internal.observers.BiConsumerSingleObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jobs.CallDispatcher;
import jobs.JobManager;

import jobutils.ManagerRunnable;

import locationclient.SettingsClient;

import locationsettings.LocationApi;
import locationsettings.SettingsRequest;

import app.log.Log2;

import org.json.JSONException;

import persistence.EventDatabase;
import persistence.PersistedEvent;
import persistence.StoreConfig;
import persistence.StoredEvent;

import profile.ProfileManager;

import reactive.BooleanObserver;
import reactive.Scheduler;
import reactive.SingleSource;
import reactive.SingleSubscriber;

import runtime.Event;
import runtime.EventContext;

import schedulers.SchedulerPool;

import scheduling.UploadRunner;

import app.support.BatteryOptimizationClickListener;
import app.support.DeviceInfo;
import app.support.PermissionsManager;

import sync.Guard;

import tasks.Continuation;
import tasks.PendingTask;
import tasks.Task;

import topics.PendingRequestMap;

/** Callback with two captured values whose behaviour is selected by {@code kind}. */
public final class RequestCallback implements Consumer, Guard.Section, EventDatabase.DbOperation, Continuation, Function, SingleSubscriber {
    /**
     * Selects the branch in each interface method. Target and extra are cast to types that depend
     * on kind.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public RequestCallback(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void subscribe(BooleanObserver booleanObserver) {
        LocationUpdatesManager locationUpdatesManager = (LocationUpdatesManager) this.target;
        LocationRequest locationRequest = (LocationRequest) this.extra;
        ArrayList arrayList = new ArrayList();
        // A null request is left out, so the settings check then runs with an empty request list.
        if (locationRequest != null) {
            arrayList.add(locationRequest);
        }
        int defaultValue = LocationApi.DEFAULT_VALUE;
        com.google.android.gms.common.api.b_2 settingsClient = new SettingsClient(locationUpdatesManager.context);
        SettingsRequest settingsRequest = new SettingsRequest(arrayList, false, false);
        ApiCall.Builder builder = new ApiCall.Builder();
        builder.remoteCall = new CallDispatcher(3, settingsRequest);
        builder.methodKey = 2426;
        PendingTask task = settingsClient.b(0, builder.build());
        // The outcome reaches the observer only through these two task listeners.
        task.addOnSuccessListener(new AvailabilityCheckCallback(locationUpdatesManager, booleanObserver));
        task.addOnFailureListener(new ErrorForwardingCallback(booleanObserver, 1));
    }

    @Override
    public final void accept(Object obj) throws RestException, IOException, JSONException {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                ProfileManager profileManager = (ProfileManager) this.extra;
                Subscription subscription = (Subscription) obj;
                // The subscription is saved locally before the upload, so it is kept even when the
                // PUT fails.
                profileManager.saveSubscriptionLocally(subscription);
                try {
                    profileManager.storeAndPutSubscription(subscription, new VoidCallback());
                } catch (IOException | RestException e) {
                    int noFlags = ProfileService.NO_FLAGS;
                    Log2.Broadcast broadcast = Log2.root;
                    broadcast.debug("putSubscriptionPending for " + subscription.getId() + "; " + e + " tries=1", new Object[0]);
                    if (e instanceof IOException) {
                        // An IO failure while offline schedules nothing here.
                        if (DeviceInfo.isOnline(context)) {
                            broadcast.debug("server error: " + e + "; scheduling sync for 300000 ms");
                            // 300000 ms is a retry after five minutes.
                            ProfileService.schedulePutSubscription(context, subscription, 300000);
                        }
                    } else if (e instanceof RestException) {
                        int statusCode = ((RestException) e).statusCode;
                        // A 4xx is rethrown to the caller after the local save. Codes below 400
                        // fall through with no retry.
                        if (statusCode >= 400 && statusCode < 500) {
                            broadcast.error(n1_2.b("client error: ", statusCode));
                            throw e;
                        }
                        if (statusCode >= 500) {
                            broadcast.debug("server error: " + e + "scheduling put subscription for 300000 ms");
                            ProfileService.schedulePutSubscription(context, subscription, 300000);
                        }
                    }
                }
                return;
            case 1:
                DrawerSettingsView drawerSettingsView = (DrawerSettingsView) this.target;
                Subscription subscription2 = (Subscription) this.extra;
                Boolean granted = (Boolean) obj;
                int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
                Log2.root.debug("Permission access location granted %s", new Object[]{granted});
                // On a grant this sets up location updates, starts the subscription PUT, refreshes
                // the views and may prompt about battery optimization. On a refusal the toggle is
                // unchecked.
                if (granted.booleanValue()) {
                    LocationUpdatesRegistry registry = LocationUpdatesRegistry.getInstance(drawerSettingsView.getContext());
                    StatelessCallback sharedCallback = StatelessCallback.INSTANCE;
                    SingleSource updates = registry.setupLocationUpdates();
                    Scheduler scheduler = SchedulerPool.BACKGROUND;
                    // Both subscription and observation run on the background scheduler.
                    SingleSource scheduled = updates.subscribeOn(scheduler).observeOn(scheduler);
                    BiCallback callback = new BiCallback(12);
                    scheduled.subscribe(new BiConsumerSingleObserver<>(callback));
                    Context context2 = drawerSettingsView.getContext();
                    int noFlags = ProfileService.NO_FLAGS;
                    Intent intent = new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION", (Uri) null, context2, ProfileService.class);
                    intent.putExtra("subscription", subscription2);
                    context2.startService(intent);
                    drawerSettingsView.updateViews();
                    MainActivity mainActivity = (MainActivity) drawerSettingsView.activity;
                    TimeUnit unit = TimeUnit.DAYS;
                    PowerManager powerManager;
                    boolean ignoringBatteryOptimizations;
                    // Before API 23, or without a PowerManager, the app counts as exempt and no
                    // prompt is shown.
                    if (Build.VERSION.SDK_INT >= 23
                            && (powerManager = (PowerManager) mainActivity.getSystemService("power")) != null) {
                        ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(DeviceInfo.getPackageName(mainActivity));
                    } else {
                        ignoringBatteryOptimizations = true;
                    }
                    if (!ignoringBatteryOptimizations) {
                        // A missing timestamp reads as 0, so the first check always prompts.
                        long currentTimeMillis = System.currentTimeMillis();
                        // Ask again at most once every seven days.
                        if (mainActivity.getSharedPreferences("device_info_helper", 0)
                                .getLong("batteryoptimizations_time", 0L)
                                <= currentTimeMillis - unit.toMillis(7)) {
                            // The timestamp is written before the dialog opens, so the seven-day
                            // wait starts however the dialog ends.
                            SharedPreferences.Editor editor = mainActivity.getSharedPreferences("device_info_helper", 0)
                                    .edit();
                            editor.putLong("batteryoptimizations_time", currentTimeMillis);
                            editor.apply();
                            androidx.appcompat.app.d.a_2 dialogBuilder = new androidx.appcompat.app.d.a_2(mainActivity);
                            AlertController.b_2 params = dialogBuilder.a;
                            params.e = params.a.getText(de.quadeza.telderio.R.string.title_battery_optimization);
                            params.c = de.quadeza.telderio.R.drawable.ic_outline_app_blocking_24;
                            params.g = params.a.getText(de.quadeza.telderio.R.string.msg_explain_battery_optimization);
                            BatteryOptimizationClickListener listener = new BatteryOptimizationClickListener(mainActivity);
                            params.h = params.a.getText(de.quadeza.telderio.R.string.adjust);
                            params.i = listener;
                            params.l = true;
                            dialogBuilder.a().show();
                        }
                    }
                } else {
                    drawerSettingsView.guardianAngelToggle.setChecked(false);
                }
                return;
            default:
                // Removes the network callback registered for the receiver class, using the
                // receiver's intent and action.
                LocationUpdatesManager locationUpdatesManager = (LocationUpdatesManager) this.target;
                LocationUpdatesRegistry.LocationUpdatesConfig config = (LocationUpdatesRegistry.LocationUpdatesConfig) this.extra;
                Class receiverClass = config.getReceiverClass();
                Context context3 = locationUpdatesManager.context;
                JobManager jobManager = JobManager.getInstance(context3);
                ManagerRunnable managerRunnable = new ManagerRunnable(jobManager);
                ((SerialTaskExecutor) jobManager.taskExecutor).execute(managerRunnable);
                if (Build.VERSION.SDK_INT >= 23) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context3.getSystemService("connectivity");
                    if (connectivityManager != null) {
                        Intent updatesIntent = new Intent(context3, receiverClass);
                        updatesIntent.setAction("de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver.action.PROCESS_NETWORK_UPDATES");
                        // PendingIntents match by component, action and request code, so only a
                        // callback registered with an equal intent is removed.
                        connectivityManager.unregisterNetworkCallback(PendingIntent.getBroadcast(context3, 0, updatesIntent, 201326592));
                    }
                }
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 2:
                // Loads one batch: first events of the context's own priority, then fills from the
                // other priorities in Priority.values() order.
                EventDatabase store = (EventDatabase) this.target;
                EventContext eventContext = (EventContext) this.extra;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                StoreConfig config = store.config;
                ArrayList events = store.loadEvents(database, eventContext, config.loadBatchSize());
                // Fill the remaining batch with events of the other priorities.
                for (Priority priority : Priority.values()) {
                    if (priority != eventContext.getPriority()) {
                        // For example, with a batch size of 100 and 70 already loaded, the next
                        // priority is asked for 30.
                        int remaining = config.loadBatchSize() - events.size();
                        if (remaining <= 0) {
                            break;
                        }
                        events.addAll(store.loadEvents(database, eventContext.withPriority(priority), remaining));
                    }
                }
                HashMap metadataById = new HashMap();
                // Builds the metadata filter from the loaded ids. For example, ids 3, 7 and 9 give
                // "event_id IN (3,7,9)".
                StringBuilder sb = new StringBuilder("event_id IN (");
                for (int i = 0; i < events.size(); i++) {
                    sb.append(((PersistedEvent) events.get(i)).getId());
                    if (i < events.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(')');
                // Metadata rows are handed to a handler holding metadataById. The loop below reads
                // that map as an id mapped to a set of metadata.
                EventDatabase.tryWithCursor(database.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null), new SubscriptionTask(3, metadataById));
                ListIterator listIterator = events.listIterator();
                while (listIterator.hasNext()) {
                    PersistedEvent event = (PersistedEvent) listIterator.next();
                    // Events without metadata are returned as loaded.
                    if (metadataById.containsKey(event.getId())) {
                        Event.Builder builder = event.getEvent().toBuilder();
                        for (EventDatabase.Metadata metadata : (Set<EventDatabase.Metadata>) metadataById.get(event.getId())) {
                            builder.addMetadata(metadata.key, metadata.value);
                        }
                        // Replacing through the iterator keeps the list order. The event keeps its
                        // id and context and gains the metadata.
                        listIterator.set(new StoredEvent(event.getId(), event.getContext(), builder.build()));
                    }
                }
                return events;
            case 5:
                Boolean enabled = (Boolean) obj;
                return SingleSource.just(enabled);
            default:
                // Permissions are checked only after a grant. Otherwise the result is just(false)
                // with no check.
                PermissionsManager permissionsManager = (PermissionsManager) this.target;
                String[] permissions = (String[]) this.extra;
                Boolean granted = (Boolean) obj;
                if (granted.booleanValue()) {
                    return PermissionsManager.createAllOf(permissionsManager.checkPermissions(2, permissions), permissions);
                }
                return SingleSource.just(Boolean.FALSE);
        }
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                // Target is an UploadRunner, and extra is the context to query.
                return ((UploadRunner) this.target).eventStore.hasPendingEventsFor((EventContext) this.extra);
            default:
                ((UploadRunner) this.target).eventStore.recordSuccess((Iterable) this.extra);
                return null;
        }
    }

    @Override
    public final Object then(Task task) {
        // The key is removed whatever the task's outcome. The same task is returned, so later
        // continuations see the original result.
        PendingRequestMap requests = (PendingRequestMap) this.target;
        String key = (String) this.extra;
        synchronized (requests) {
            requests.pending.remove(key);
            return task;
        }
    }
}
