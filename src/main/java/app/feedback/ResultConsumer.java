/*
 * Consumer shared by two callers, with first and second holding different objects per kind. Kind 0
 * applies a permission outcome to a FeedbackPresenter and its FeedbackView. Other kinds handle an
 * address lookup error by updating an AddPlaceBaseActivity adapter.
 */
package app.feedback;

import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

import io.reactivex.functions.Consumer;

public final class ResultConsumer implements Consumer {

    /**
     * Declared as Object so both kinds fit; each branch casts them, and a mismatched kind throws
     * ClassCastException.
     */
    public final Object first;
    public final Object second;

    public final int kind;

    public ResultConsumer(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0:
                FeedbackPresenter presenter = (FeedbackPresenter) first;
                FeedbackView view = (FeedbackView) second;
                // The Boolean is the combined permission outcome from PositioningSwitchListener;
                // it drives the switch state, the location control and the status in the lines
                // below.
                presenter.positioningAllowed = (Boolean) result;
                view.setEnabledState((Boolean) result);
                // The control is enabled only when positioning is allowed and no feedback id is
                // held.
                view.setLocationEnabled(presenter.positioningAllowed && presenter.feedbackId == null);
                view.updateStatus(presenter.feedbackId == null ? 1 : 2, presenter.positioningAllowed);
                break;

            default:
                AddPlaceBaseActivity makePlaceActivity = (AddPlaceBaseActivity) first;
                AddPlaceBaseActivity.AddressAdapter adapter = (AddPlaceBaseActivity.AddressAdapter) second;
                Throwable e = (Throwable) result;
                // For this exception the list is emptied and shows its message row, so no stale address
                // can be confirmed. Other errors are only logged.
                if (e instanceof AddPlaceBaseActivity.Exception) {
                    // reset the adapter's selection and entries
                    final int errorCode = ((AddPlaceBaseActivity.Exception) e).errorCode;
                    adapter.addresses.clear();
                    // The exception's error code becomes the adapter's status resource, which the
                    // message row then displays.
                    adapter.statusResId = errorCode;
                    adapter.notifyDataSetChanged();
                } else {
                    Log2.root.errorWithException(e, "onQueryTextChange");
                }
                break;
        }
    }
}
