/*
 * Dialog button handler whose effect is picked by kind. Kind 0 unchecks the target
 * DrawerSettingsView's critical-alerts toggle, and kind 1 completes the target SingleEmitter with
 * true. Any other kind opens the system page for the target Activity's unused-app restrictions.
 * The which argument is ignored.
 */
package telderio.ui.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.support.DeviceInfo;
import app.telderio.handlers.DispatchingCallback;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import io.reactivex.SingleEmitter;

import java.util.Objects;

public final class DrawerClickListener implements DialogInterface.OnClickListener {

	public final int kind;
	public final Object target;

	@Override
	public final void onClick(DialogInterface dialogInterface, final int which) {
		switch(this.kind) {
			case 0:
				((DrawerSettingsView) this.target).criticalAlertsToggle.setChecked(false);
				return;
			case 1: {
				SingleEmitter<Boolean> observer = (SingleEmitter<Boolean>) this.target;
				observer.onSuccess(Boolean.TRUE);
				return;
			}
			default: {
				Activity activity = (Activity) this.target;
				String packageName = DeviceInfo.getPackageName(activity);
				// Needs API 30 or above, or API 23 or above with a verifier package found by
				// DispatchingCallback; otherwise this throws before any intent is built.
				if (!(Build.VERSION.SDK_INT >= 30 || (Build.VERSION.SDK_INT >= 23 && DispatchingCallback.getVerifierPackage(activity.getPackageManager()) != null))) {
					throw new UnsupportedOperationException("Unused App Restriction features are not available on this device");
				}
				int sdk = Build.VERSION.SDK_INT;
				Intent intent;
				if (sdk >= 31) {
					intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
							.setData(Uri.fromParts("package", packageName, null));
				} else {
					intent = new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS")
							.setData(Uri.fromParts("package", packageName, null));
					// Below API 30 the intent is pinned to the verifier package; requireNonNull
					// throws if this second lookup returns null.
					if (sdk < 30) {
						String handlerPackage = DispatchingCallback.getVerifierPackage(activity.getPackageManager());
						intent = intent.setPackage(Objects.requireNonNull(handlerPackage));
					}
				}
				// The result comes back to the activity's onActivityResult under request code
				// 9154.
				activity.startActivityForResult(intent, 9154);
				return;
			}
		}
	}

	public DrawerClickListener(int kind_, final Object target_) {
		this.kind = kind_;
		this.target = target_;
	}
}
