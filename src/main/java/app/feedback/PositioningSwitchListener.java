/*
 * Switch listener for the positioning option. Turning it on checks location permissions and
 * whether device location is on, then either enables the location control or starts a permission
 * flow. Turning it off disables the control. positioningAllowed is set at once, reset to false
 * when a check fails or a request starts, and ResultConsumer kind 0 later writes the asynchronous
 * permission outcome back.
 */
package app.feedback;

import android.os.Build;
import android.widget.CompoundButton;

import callbacks.ViewCallable;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;

import io.reactivex.Single;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleDefer;
import io.reactivex.internal.operators.single.SingleFlatMap;

import telderio.ui.views.PermissionRequestCallable;

import app.support.DeviceInfo;
import app.support.PermissionsManager;

    public final class PositioningSwitchListener
            implements CompoundButton.OnCheckedChangeListener {

        public final PluginDetailsActivity activity;

        public PositioningSwitchListener(PluginDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean requestedEnabled) {
            FeedbackView view = activity.presenter.view;
            // Same-value events return early, so the flag and the view change only on a real
            // toggle.
            if (activity.presenter.positioningAllowed == requestedEnabled) {
                return;
            }
            activity.presenter.positioningAllowed = requestedEnabled;
            if (requestedEnabled) {
                PluginDetailsActivity viewActivity = view.getActivity();
                boolean hasPermissions = DeviceInfo.hasCoarseAndFineLocation(viewActivity);
                boolean locationEnabled = DeviceInfo.isLocationEnabled(viewActivity);
                if (hasPermissions) {
                    if (locationEnabled) {
                        // With permissions granted and location on, the control stays usable only
                        // while no feedback id is held.
                        view.setLocationEnabled(activity.presenter.feedbackId == null);
                        view.updateStatus(activity.presenter.feedbackId == null ? 1 : 2, true);
                    } else {
                        // When device location is off, the flag is reverted and the denial message
                        // is shown instead of a permission request.
                        activity.presenter.positioningAllowed = false;
                        view.showPermissionDenied();
                    }
                } else {
                    // Cleared first; ResultConsumer kind 0 sets it again when the permission
                    // outcome arrives.
                    activity.presenter.positioningAllowed = false;
                    // request location permissions
                    SingleDefer viewRequest = new SingleDefer<>(new ViewCallable(1, view));
                    String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION",
                            "android.permission.ACCESS_FINE_LOCATION"};
                    // createAllOf folds the check of both permissions into one Boolean Single.
                    Single<Boolean> check = PermissionsManager.createAllOf(
                            activity.presenter.permissionChecker.checkPermissions(1, permissions), permissions);
                    SingleDefer request;
                    // from API 30 on the request also gets the view's deferred single
                    if (Build.VERSION.SDK_INT >= 30) {
                        request = new SingleDefer<>(new PermissionRequestCallable(activity.presenter, viewRequest, permissions, 2));
                    } else {
                        request = new SingleDefer<>(new PermissionCheckCallable(activity.presenter, permissions));
                    }
                    // FallbackMapFunction kind 0 emits a true check as is and subscribes the
                    // deferred request only on false, so the permission flow starts only when the
                    // check fails.
                    Single granted = new SingleFlatMap<>(check, new FallbackMapFunction(request, 0));
                    // The Boolean goes to ResultConsumer kind 0, which updates presenter and view;
                    // errors go to RxJava's ON_ERROR_MISSING handler, which reports them as
                    // undelivered.
                    granted.subscribe(new ConsumerSingleObserver<Boolean>(
                            new ResultConsumer(activity.presenter, 0, view),
                            Functions.ON_ERROR_MISSING));
                }
            } else {
                // Switching off disables the location control; the status stays 1 or 2 depending
                // on whether a feedback id is held.
                view.setLocationEnabled(false);
                view.updateStatus(activity.presenter.feedbackId == null ? 1 : 2, activity.presenter.positioningAllowed);
            }
        }
    }
