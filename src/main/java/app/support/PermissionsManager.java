/*
 * Tracks Android runtime permission requests in a process-wide singleton, keyed by permission
 * name. checkPermissions sorts the requested permissions into granted, already pending and new,
 * requests the new ones through the activity, and returns one entry per permission mapping it to
 * an observable of its grant result. Pending entries are AsyncSubjects that
 * onRequestPermissionsResult completes when the system answers. createAllOf and createAnyOf fold
 * those entries into one Single<Boolean>. contextRef must hold a live context, and an Activity for
 * requests and rationales, before any check is made.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.feedback.AppCallbacks;
import app.feedback.LogConsumer;
import app.telderio.handlers.DispatchingCallback;
import app.telderio.handlers.RequestCallback;
import app.log.Log2;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.subjects.AsyncSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PermissionsManager {
    public static PermissionsManager instance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one
     * manager.
     */
    public static synchronized PermissionsManager getInstance() {
        if (instance==null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Held weakly so the manager does not keep an activity alive; once it is null or cleared,
     * checks fail with an error observable.
     */
    public WeakReference<Context> contextRef;
    /**
     * Guarded by synchronizing on the map itself. An entry lives from the moment a permission is
     * requested until its result arrives, and AsyncSubject replays the final value to subscribers
     * that attach late.
     */
    public final HashMap<String, AsyncSubject<Boolean>> pendingRequests = new HashMap<>();

    /**
     * Expects grantResults to be at least as long as permissions, index for index.
     */
    public final void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            // A cancelled request reports no permissions: every pending request ends as refused.
            synchronized (pendingRequests) {
                for (AsyncSubject<Boolean> sub : pendingRequests.values()) {
                    sub.onNext(false);
                    sub.onComplete();
                }
                // After this branch the loop below runs zero times, because the permission array
                // is empty.
                pendingRequests.clear();
            }
        }
        int i = 0;
        while (i < permissions.length) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            synchronized (pendingRequests) {
                // Removing the subject means it completes exactly once, and a later check of a
                // still-denied permission issues a new request. A result for a permission with no
                // subject, for example one requested outside this manager, is only logged.
                AsyncSubject<Boolean> sub = pendingRequests.remove(permission);
                if (sub != null) {
                    sub.onNext(grantResult == PackageManager.PERMISSION_GRANTED);
                    sub.onComplete();
                } else {
                    Log2.root.warn("permission subject for %s not yet registered or already gone", permission);
                }
            }

            i++;
        }
    }

    /*
     * Maps each granted or pending permission to an observable of its grant result. Permissions that are
     * neither granted nor pending are requested, unless num is 1.
     */
    public final Observable<Map.Entry<String, Observable<Boolean>>> checkPermissions(int num, String... permissions) {
        ArrayList<String> newPlusGranted = new ArrayList<>(permissions.length);
        ArrayList<String> newPlusPending = new ArrayList<>(permissions.length);
        ArrayList<String> newAndNotDenied = new ArrayList<>(permissions.length);
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            Log2.root.debug("permissions: %s", context);

            for (String permission : permissions) {
                Log2.root.verbose("permissions: checking permission %s", permission);

                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log2.root.verbose("permissions: having permission %s", permission);
                    newPlusGranted.add(permission);
                } else if (num != 1) {
                    // Reusing an existing subject avoids asking the system twice for a permission
                    // whose dialog is already open.
                    synchronized (pendingRequests) {
                        if (pendingRequests.containsKey(permission)) {
                            Log2.root.verbose("permissions: pending permission %s", permission);
                            newPlusPending.add(permission);
                        } else {
                            newAndNotDenied.add(permission);
                        }
                    }
                }
            }

            if (newAndNotDenied.size() > 0) {
                if (context instanceof Activity) {
                    synchronized (pendingRequests) {
                        for (String permission : newAndNotDenied) {
                            Log2.root.verbose("permissions: requesting permission %s", permission);
                            // The subject is registered before requestPermissions is called so the
                            // result callback always finds it.
                            pendingRequests.put(permission, AsyncSubject.<Boolean>create());
                            newPlusPending.add(permission);
                        }
                    }

                    // Remember which permissions have been requested at least once
                    SharedPreferences.Editor edit = contextRef.get().getSharedPreferences("permissionsmanager", 0).edit();
                    for (String key : newAndNotDenied) {
                        edit.putBoolean("permission:requested:" + key, true);
                    }
                    edit.apply();

                    String[] toRequest = (String[]) newAndNotDenied.toArray(new String[0]);

                    // Results for this request code reach the subjects only when they are passed
                    // to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions((Activity) context, toRequest, 1080);
                } else {
                    // A context that is not an Activity can check permissions but cannot request
                    // them, so the whole call fails even if other permissions were granted.
                    RuntimeException runtimeException = new RuntimeException("PermissionsManager: cannot request permissions having no activity");
                    return Observable.error(runtimeException);
                }
            }

            // Entries come from a HashMap, so their order need not match the order of the
            // permissions argument.
            HashMap<String, Observable<Boolean>> results = new HashMap<>(permissions.length);

            for (String key : newPlusGranted) {
                Boolean granted = Boolean.TRUE;
                if (granted != null) {
                    results.put(key, Observable.just(granted));
                } else {
                    throw new NullPointerException("item is null");
                }
            }
            synchronized(pendingRequests) {
                for (String key : newPlusPending) {
                    results.put(key, pendingRequests.get(key));
                }
            }
            Set<Map.Entry<String, Observable<Boolean>>> entrySet = results.entrySet();
            if (entrySet != null) {
                return Observable.fromIterable(entrySet);
            }
            throw new NullPointerException("source is null");
        } else {
            RuntimeException runtimeException2 = new RuntimeException("PermissionsManager: cannot query permission having no context");
            return Observable.error(runtimeException2);
        }
    }

    /**
     * With no activity attached it logs a warning and returns false. On API 29 and up, background
     * location that has never been requested returns true. Otherwise the platform rationale check
     * decides, except that the notifications permission below API 33 and every permission below
     * API 23 return false.
     */
    public final boolean shouldShowRationale(String permission) {
        if (!(this.contextRef == null || this.contextRef.get() == null) && (this.contextRef.get() instanceof Activity)) {
            boolean result = true;
            Activity activity = (Activity) this.contextRef.get();
            int sdkInt = Build.VERSION.SDK_INT;

            // Background location that has never been requested always gets a rationale
            boolean negativeApproval = sdkInt >= 29 && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && !contextRef.get().getSharedPreferences("permissionsmanager", 0).getBoolean("permission:requested:" + permission, false);

            if (!negativeApproval) {
                boolean negativeApproval2 = false;

                // Below API 33, the notifications permission never gets a rationale.
                if ((sdkInt >= 33) || !TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                    if (sdkInt >= 32) {
                        negativeApproval2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    } else if (sdkInt == 31) {
                        negativeApproval2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    } else if (sdkInt >= 23) {
                        negativeApproval2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    }
                }

                if (!negativeApproval2) {
                    result = false;
                }
            }
            return result;
        }
        Log2.root.warn("Cannot show rationales if not attached to an activity", new Object[0]);
        return false;
    }

    /**
     * Stops at the first permission that needs a rationale; with no permissions it returns false.
     */
    private boolean shouldShowRationaleForAnyOf(String... permissions) {
        Log2.root.debug("shouldShowRationaleForAnyOf", new Object[0]);

        boolean negativeApproval = false;
        for (String permission : permissions) {
            if (shouldShowRationale(permission)) {
                negativeApproval = true;
                break;
            }
        }

        Log2.root.debug("shouldShowRationaleForAnyOf: returning %s", Boolean.valueOf(negativeApproval));
        return negativeApproval;
    }

    /**
     * If any permission needs a rationale, the rationale Single runs first and its result is
     * flat-mapped through a RequestCallback holding this manager and the permissions. Otherwise
     * missing permissions are requested straight away, and the result is true only if all are
     * granted.
     */
    public final Single<Boolean> requestWithRationale(Single<Boolean> rationale, String... permissions) {
        if (shouldShowRationaleForAnyOf(permissions)) {
            Log2.root.debug("wantsAllOf: showing rationale before asking for permissions", new Object[0]);

            return new SingleFlatMap<>(rationale, new RequestCallback(this, 7, permissions));
        }
        Log2.root.debug("wantsAllOf: just asking for permissions", new Object[0]);

        return createAllOf(checkPermissions(2, permissions), permissions);
    }

    // Combines the per-permission results into a single result
    public static Single<Boolean> createAllOf(Observable<Map.Entry<String, Observable<Boolean>>> source, String[] permissions) {
        List permissionList = Arrays.asList(permissions);

        Observable<Map.Entry<String, Observable<Boolean>>> filtered = source.doOnNext(entry -> Log2.root.verbose("allOf: checking permission %s", entry.getKey()));
        Observable<Boolean> checked = filtered.filter(new DispatchingCallback(12, permissionList)).flatMap(new AppCallbacks(22));
        Observable<Boolean> filteredResults = checked.doOnNext(granted -> Log2.root.verbose("allOf: -> granted %s", granted));
        Observable<Boolean> mapped = filteredResults.filter(granted -> granted.booleanValue());
        Single<Long> collected = mapped.count();
        // Emits true only when the number of true results equals the number of permissions asked
        // for. With three permissions and two granted, 2 ≠ 3 gives false. Permissions dropped by
        // checkPermissions with num 1 also make the count fall short.
        Single<Boolean> combined = collected.map(count -> count == permissions.length);
        return combined.doOnSuccess(granted -> Log2.root.verbose("allOf: granted %s", granted));
    }

    // Combines the per-permission results into a single result, false if there is none
    public static Single<Boolean> createAnyOf(Observable<Map.Entry<String, Observable<Boolean>>> source, String[] permissions) {
        List permissionList = Arrays.asList(permissions);

        Observable<Map.Entry<String, Observable<Boolean>>> filtered = source.doOnNext(new AppCallbacks(8));
        Observable<Boolean> checked = filtered.filter(entry -> permissionList.contains(entry.getKey())).flatMap(entry -> entry.getValue());
        Observable<Boolean> mapped = checked.filter(granted -> granted.booleanValue());
        // take(1) ends the stream at the first granted permission, without waiting for the
        // remaining subjects to complete.
        Observable<Boolean> limited = mapped.take(1);
        Observable<Boolean> filteredResults = limited.doOnNext(new LogConsumer(4));
        Boolean defaultItem = Boolean.FALSE;
        if (defaultItem == null) {
            throw new NullPointerException("defaultItem is null");
        }
        // single with a default turns an empty stream, meaning none granted, into false.
        return filteredResults.single(defaultItem);
    }
}
