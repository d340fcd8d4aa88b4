/*
 * Supplier for SingleDefer: each subscription asks the presenter's PermissionsManager to check the
 * given permissions, then combines the result with createAnyOf.
 */
package app.feedback;

import io.reactivex.Single;

import java.util.concurrent.Callable;

import app.support.PermissionsManager;

public final class PermissionCheckCallable implements Callable<Single<Boolean>> {

    public final FeedbackPresenter presenter;

    public final String[] permissions;

    public PermissionCheckCallable(FeedbackPresenter presenter, String[] permissions) {
        this.presenter = presenter;
        this.permissions = permissions;
    }

    @Override
    public final Single<Boolean> call() {
        // The check runs only when the deferred Single is subscribed, not when this object is
        // built; in PositioningSwitchListener that happens only after the first check failed below
        // API 30.
        return PermissionsManager.createAnyOf(presenter.permissionChecker.checkPermissions(2, permissions), permissions);
    }
}
