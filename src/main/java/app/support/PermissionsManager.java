package app.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import adapters.FunctionAdapter;
import app.feedback.AppCallbacks;
import app.feedback.LogConsumer;
import app.telderio.handlers.DispatchingCallback;
import app.telderio.handlers.RequestCallback;
import app.log.Log2;
import mapping.ResultMapper;
import app.task.TaskCallback;

import d8.g_2;
import d8.h_2;
import d8.i_2;
import d8.l_2;
import d8.o_2;
import d8.p_2;

import e8.f_2;

import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.subjects.AsyncSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import s7.k_2;

/**
 * Process-wide holder of permission requests; each requested permission keeps one AsyncSubject in
 * pendingRequests until its result arrives.
 */
public final class PermissionsManager {
    public static PermissionsManager instance;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized PermissionsManager getInstance() {
        if (instance==null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Held weakly so the manager does not keep an activity alive; while unset or cleared, queries
     * return an error and rationales are false.
     */
    public WeakReference<Context> contextRef;
    /**
     * Every access below synchronizes on this map.
     */
    public final HashMap<String, AsyncSubject<Boolean>> pendingRequests = new HashMap<>();

    /**
     * grantResults must be at least as long as permissions. Each result removes its entry, so the
     * permission can be requested again later.
     */
    public final void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        int i = 0;
        while (i < permissions.length) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            synchronized (pendingRequests) {
                // Removed under the lock, so a result reaches at most one subject.
                AsyncSubject<Boolean> sub = pendingRequests.remove(permission);
                if (sub != null) {
                    sub.e(grantResult == PackageManager.PERMISSION_GRANTED);
                    sub.a();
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
    public final k_2<Map.Entry<String, k_2<Boolean>>> checkPermissions(int num, String... permissions) {
        ArrayList<String> newPlusGranted = new ArrayList<>(permissions.length);
        ArrayList<String> newPlusPending = new ArrayList<>(permissions.length);
        // Each permission lands in at most one list: granted, already pending, or to be requested
        // now.
        ArrayList<String> newAndNotDenied = new ArrayList<>(permissions.length);
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            Log2.root.debug("permissions: %s", context);

            for (String permission : permissions) {
                Log2.root.verbose("permissions: checking permission %s", permission);

                if (b0.a_2.a(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log2.root.verbose("permissions: having permission %s", permission);
                    newPlusGranted.add(permission);
                } else if (num != 1) {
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

            // Subjects are registered before the system request so a quick result callback finds
            // them instead of logging a warning.
            if (newAndNotDenied.size() > 0) {
                if (context instanceof Activity) {
                    synchronized (pendingRequests) {
                        for (String permission : newAndNotDenied) {
                            Log2.root.verbose("permissions: requesting permission %s", permission);
                            pendingRequests.put(permission, new AsyncSubject<>());
                            newPlusPending.add(permission);
                        }
                    }

                    // Remember which permissions have been requested at least once
                    SharedPreferences.Editor edit = contextRef.get().getSharedPreferences("permissionsmanager", 0).edit();
                    for (String key : newAndNotDenied) {
                        // shouldShowRationale reads these keys; the prefix must stay identical in
                        // both places.
                        edit.putBoolean("permission:requested:" + key, true);
                    }
                    edit.apply();

                    String[] toRequest = (String[]) newAndNotDenied.toArray(new String[0]);

                    z.a_2.d((Activity) context, toRequest, 1080);
                } else {
                    // Returned as an error result instead of thrown, like the missing-context
                    // case.
                    RuntimeException runtimeException = new RuntimeException("PermissionsManager: cannot request permissions having no activity");
                    x7.a_2.d errorSupplier = new x7.a_2.d<>(runtimeException);
                    return new g_2<>(errorSupplier);
                }
            }

            // Keyed by permission, so a name passed twice yields one entry.
            HashMap<String, k_2<Boolean>> results = new HashMap<>(permissions.length);

            for (String key : newPlusGranted) {
                Boolean granted = Boolean.TRUE;
                if (granted != null) {
                    results.put(key, new l_2(granted));
                } else {
                    throw new NullPointerException("item is null");
                }
            }
            synchronized(pendingRequests) {
                // Pending permissions map to the shared subject, so every caller waiting on the
                // same permission sees one result.
                for (String key : newPlusPending) {
                    results.put(key, pendingRequests.get(key));
                }
            }
            Set<Map.Entry<String, k_2<Boolean>>> entrySet = results.entrySet();
            if (entrySet != null) {
                return new i_2(entrySet);
            }
            throw new NullPointerException("source is null");
        } else {
            RuntimeException runtimeException2 = new RuntimeException("PermissionsManager: cannot query permission having no context");
            x7.a_2.d errorSupplier2 = new x7.a_2.d<>(runtimeException2);
            return new g_2<>(errorSupplier2);
        }
    }

    public final boolean shouldShowRationale(String permission) {
        if (!(this.contextRef == null || this.contextRef.get() == null) && (this.contextRef.get() instanceof Activity)) {
            boolean result = true;
            Activity activity = (Activity) this.contextRef.get();
            int sdkInt = Build.VERSION.SDK_INT;

            // Background location that has never been requested always gets a rationale
            boolean negativeApproval = sdkInt >= 29 && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && !contextRef.get().getSharedPreferences("permissionsmanager", 0).getBoolean("permission:requested:" + permission, false);

            if (!negativeApproval) {
                boolean negativeApproval2 = false;

                // Unless h0.a_2.a() holds, the notifications permission never gets a rationale.
                if ((h0.a_2.a()) || !TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                    // Below API 23 no helper is consulted and the answer is false.
                    if (sdkInt >= 32) {
                        negativeApproval2 = z.a_2.e_2.a(activity, permission);
                    } else if (sdkInt == 31) {
                        negativeApproval2 = z.a_2.d.b(activity, permission);
                    } else if (sdkInt >= 23) {
                        negativeApproval2 = z.a_2.c_2.c(activity, permission);
                    }
                }

                if (!negativeApproval2) {
                    result = false;
                }
            }
            return result;
        }
        // Without an activity, including a plain Context, the answer is false.
        Log2.root.warn("Cannot show rationales if not attached to an activity", new Object[0]);
        return false;
    }

    private boolean shouldShowRationaleForAnyOf(String... permissions) {
        Log2.root.debug("shouldShowRationaleForAnyOf", new Object[0]);

        // Stops at the first permission needing a rationale; no permissions gives false.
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

    public final s7.p_2<Boolean> requestWithRationale(s7.p_2<Boolean> rationale, String... permissions) {
        if (shouldShowRationaleForAnyOf(permissions)) {
            Log2.root.debug("wantsAllOf: showing rationale before asking for permissions", new Object[0]);

            // The next step runs only after the rationale emits, through RequestCallback.
            return new SingleFlatMap<>(rationale, new RequestCallback(this, 7, permissions));
        }
        Log2.root.debug("wantsAllOf: just asking for permissions", new Object[0]);

        // Mode 2 requests whatever is missing; only mode 1 skips requesting.
        return createAllOf(checkPermissions(2, permissions), permissions);
    }

    // Combines the per-permission results into a single result
    public static e8.c_2 createAllOf(k_2 source, String[] permissions) {
        List permissionList = Arrays.asList(permissions);

        d8.e_2 filtered = new d8.e_2<>(source, new TaskCallback(8));
        k_2 checked = new h_2<>(filtered, new DispatchingCallback(12, permissionList)).f(new AppCallbacks(22));
        d8.e_2 filteredResults = new d8.e_2<>(checked, new TaskCallback(9));
        h_2 mapped = new h_2<>(filteredResults, new TaskCallback(19));
        d8.d collected = new d8.d<>(mapped);
        f_2 combined = new f_2<>(collected, new FunctionAdapter(11, permissions));
        return new e8.c_2<>(combined, new TaskCallback(10));
    }

    // Combines the per-permission results into a single result, false if there is none
    public static o_2 createAnyOf(k_2 source, String[] permissions) {
        List permissionList = Arrays.asList(permissions);

        d8.e_2 filtered = new d8.e_2<>(source, new AppCallbacks(8));
        k_2 checked = new h_2<>(filtered, new FunctionAdapter(12, permissionList)).f(new ResultMapper(14));
        h_2 mapped = new h_2<>(checked, new TaskCallback(20));
        p_2 limited = new p_2<>(mapped);
        d8.e_2 filteredResults = new d8.e_2<>(limited, new LogConsumer(4));
        Boolean defaultItem = Boolean.FALSE;
        if (defaultItem == null) {
            throw new NullPointerException("defaultItem is null");
        }
        return new o_2<>(filteredResults, defaultItem);
    }
}
