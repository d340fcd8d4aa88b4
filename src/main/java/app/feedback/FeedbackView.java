package app.feedback;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;

import io.reactivex.internal.operators.single.SingleCreate;

/**
 * Definitions for the feedback view from the PoV of the presenter.
 */
public interface FeedbackView {
    /**
     * @return the underlying application activity.
     */
    PluginDetailsActivity getActivity();

    void showProgress();

    void hideProgress();

    void setSwitchChecked(boolean checked);

    /**
     * Sets the positioning switch.
     */
    void setLocationChecked(boolean checked);

    void setEnabledState(boolean checked);

    void setEnabled(boolean enable);

    /**
     * Listeners pass status 1 when there is no feedback id and 2 when there is one. Enable carries
     * positioningAllowed.
     */
    void updateStatus(int status, boolean enable);

    /**
     * Callers pass false while positioning is off or a feedback id exists.
     */
    void setLocationEnabled(boolean enabled);

    void clearFeedback();

    void showPermissionDenied();

    SingleCreate requestPermissions();

    void setFeedbackEnabled(boolean status);
}
