/*
 * Packs several small RxJava callbacks into one class. The int kind picks the branch in accept,
 * and target holds the one captured object that each branch casts to its own type, so a kind and
 * target that don't match fail with ClassCastException when called. The Boolean Single source
 * shows a location rationale dialog and hands its emitter to the button listeners. apply turns a
 * true Boolean into Single.just(true) and a false one into the target SingleSource. The Integer
 * Maybe source reports an unused-app restrictions status worked out from the platform version, the
 * target SDK and a lookup of the verifier package.
 */
package app.telderio.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import app.feedback.DisableDialogListener;
import app.feedback.PermissionDialogListener;

import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.Map;

import app.notification.NotificationRingerHelper;

import profile.ProfileManager;

/** Callback whose behaviour is selected by {@code kind}. */
public final class DispatchingCallback implements Consumer, Function, SingleOnSubscribe<Boolean>, MaybeOnSubscribe<Integer>, Predicate {
    /**
     * Selects the branch in accept: 0 refreshes the profile settings, and any other value falls to
     * the default branch.
     */
    public final int kind;
    /**
     * Captured object, cast per method and branch: a DrawerSettingsView, LocationHelper,
     * NotificationRingerHelper, SingleSource, Context or List.
     */
    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The Single stays pending until one of the two button listeners, both given the emitter,
     * signals it.
     */
    @Override
    public final void subscribe(SingleEmitter<Boolean> booleanObserver) {
        DrawerSettingsView drawerSettingsView = (DrawerSettingsView) this.target;
        int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
        new AlertDialog.Builder(drawerSettingsView.getContext()).setMessage(de.quadeza.telderio.R.string.ga_location_rationale).setPositiveButton(android.R.string.ok, new PermissionDialogListener(booleanObserver, 1)).setNegativeButton(android.R.string.cancel, new DisableDialogListener(booleanObserver, 1)).create().show();
    }

    @Override
    public final void accept(Object obj) {
        // Kind 0 reloads the helper's profile settings from ProfileManager for its context and
        // ignores obj; every other kind resets the ringer audio.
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
        // Only a default branch exists, so kind plays no part: a true result is re-wrapped as
        // Single.just(true), while false switches to the target source.
        switch (this.kind) {
            default:
                SingleSource singleSource = (SingleSource) this.target;
                Boolean granted = (Boolean) obj;
                int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
                return granted.booleanValue() ? Single.just(granted) : singleSource;
        }
    }

    /** Determines the unused-app-restrictions status and hands it to the emitter. */
    @Override
    public final void subscribe(MaybeEmitter<Integer> emitter) {
        Context context = (Context) this.target;
        Integer result;
        // Before API 24 there is no direct boot lock, so the user counts as unlocked.
        boolean unlocked = Build.VERSION.SDK_INT < 24 || context.getSystemService(UserManager.class).isUserUnlocked();
        Integer errorStatus = 0;
        // In locked direct boot the package manager is never queried.
        if (!unlocked) {
            result = errorStatus;
            Log.e("PackageManagerCompat", "User is in locked direct boot mode");
        } else if (getVerifierPackage(context.getPackageManager()) == null) {
            result = 1;
        } else {
            // Worked example: an app targeting 30 on an API 31 device that is not whitelisted gets
            // 4, and one targeting 31 gets 5. Whitelisted apps get 2 on API 30 and above.
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion < 30) {
                result = errorStatus;
                Log.e("PackageManagerCompat", "Target SDK version below API 30");
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (context.getPackageManager().isAutoRevokeWhitelisted()) {
                        result = 2;
                    } else {
                        result = targetSdkVersion >= 31 ? 5 : 4;
                    }
                } else if (Build.VERSION.SDK_INT == 30) {
                    result = context.getPackageManager().isAutoRevokeWhitelisted() ? 2 : 4;
                } else {
                    // Below API 30 the status would come from the verifier's backport service,
                    // which androidx core 1.0.1 cannot bind: reported as not available.
                    result = 1;
                }
            }
        }
        // Each branch sets result, so the Maybe is completed with a value rather than empty.
        emitter.onSuccess(result);
    }

    /**
     * The package that handles the permission auto-revoke settings and holds the verification
     * agent permission, or null.
     */
    public static String getVerifierPackage(PackageManager packageManager) {
        // The package URI only gives the query a target; what matters are the activities that
        // resolve the auto-revoke settings action.
        List<ResolveInfo> infos = packageManager.queryIntentActivities(new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS").setData(android.net.Uri.fromParts("package", "com.example", null)), 0);
        String verifier = null;
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // Only handlers that hold the verification agent permission count. The first such
            // package is the result, and the loop stops as soon as a second one is found.
            if (packageManager.checkPermission("android.permission.PACKAGE_VERIFICATION_AGENT", packageName) == PackageManager.PERMISSION_GRANTED) {
                if (verifier != null) {
                    return verifier;
                }
                verifier = packageName;
            }
        }
        return verifier;
    }

    /**
     * Keeps map entries whose key appears in the target list. List.contains compares with equals,
     * and its cost grows with the list length.
     */
    @Override
    public final boolean test(Object obj) {
        return ((List) this.target).contains(((Map.Entry) obj).getKey());
    }
}
