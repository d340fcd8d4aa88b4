/*
 * Consumer for an Rx timer. When it fires it ignores the tick value and hands the saved ringer
 * mode and interruption filter back to the helper.
 */
package app.notification;

import io.reactivex.functions.Consumer;

/**
 * Timer consumer that puts back the ringer mode and interruption filter captured when an alert
 * forced the ringer to normal.
 */
public final class RingerRestorer implements Consumer<Long> {
    public final NotificationRingerHelper helper;
    public final int ringerMode;
    public final int interruptionFilter;

    public RingerRestorer(NotificationRingerHelper helper, int ringerMode, int interruptionFilter) {
        this.helper = helper;
        this.ringerMode = ringerMode;
        this.interruptionFilter = interruptionFilter;
    }

    @Override
    public void accept(Long tick) {
        helper.restoreRinger(ringerMode, interruptionFilter);
    }
}
