/*
 * Deferred permission request whose target type depends on kind. Kinds 0 and 1 hand the stored
 * Single and permissions to a DrawerSettingsView's rationale request. Any other kind uses a
 * FeedbackPresenter's permission manager.
 */
package telderio.ui.views;

import app.feedback.FeedbackPresenter;

import app.log.Log2;

import app.scheduling.TaskAdapter;

import app.support.PermissionsManager;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFlatMap;

import java.util.concurrent.Callable;

public final class PermissionRequestCallable implements Callable<Single<Boolean>> {

	public final int kind;
	public final Object target;
	public final Single<Boolean> permissionSingle;
	public final String[] permissions;

	@Override
	public final Single<Boolean> call() {
		switch(this.kind) {
			case 0:
				return ((DrawerSettingsView) this.target).permissions.requestWithRationale(this.permissionSingle, this.permissions);
			case 1:
				return ((DrawerSettingsView) this.target).permissions.requestWithRationale(this.permissionSingle, this.permissions);
			default: {
				PermissionsManager manager = ((FeedbackPresenter) this.target).permissionChecker;
				Log2.root.debug("shouldShowRationalForAllOf");

				// The rationale path is taken only if every permission wants a rationale. The
				// first one that doesn't ends the loop, and an empty array leaves it true.
				boolean showRationale = true;
				for (String permission : this.permissions) {
					if (!manager.shouldShowRationale(permission)) {
						showRationale = false;
						break;
					}
				}
				Log2.root.debug("shouldShowRationaleForAllOf: returning %s", showRationale);

				Single<Boolean> result;
				// With a rationale, the stored Single runs first and its result is flat-mapped
				// through a TaskAdapter on the same manager and permissions. Otherwise the
				// permissions are checked at once and the results combined with createAnyOf.
				if (showRationale) {
					Log2.root.debug("wantsAnyOf: showing rationale before asking for permissions");
					TaskAdapter mapper = new TaskAdapter(manager, 3, this.permissions);
					result = new SingleFlatMap<>(this.permissionSingle, mapper);
				} else {
					Log2.root.debug("wantsAnyOf: just asking for permissions");
					result = PermissionsManager.createAnyOf(manager.checkPermissions(2, this.permissions), this.permissions);
				}
				return result;
			}
		}
	}

	public PermissionRequestCallable(Object object_, Single<Boolean> rxpermissionsource_, String[] arr_, int kind_) {
		this.kind = kind_;
        this.target = object_;
        this.permissionSingle = rxpermissionsource_;
        this.permissions = arr_;
	}
}
