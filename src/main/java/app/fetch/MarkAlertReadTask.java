/*
 * A Request that marks one alert as read, both on the in-memory Alert and in the alerts table of
 * the content database. forAlert hands out one cached task per alert id, so repeated requests for
 * the same alert get the same instance.
 */
package app.fetch;

import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;

/**
 * Sets read - flag for given {@link Alert}.
 */
public final class MarkAlertReadTask extends Request {

    public final Context context;
    public final Alert alert;

    public MarkAlertReadTask(FragmentActivity pContext,
                             Alert pAlert) {

        context = pContext;
        alert = pAlert;
    }

    @Override
    public final Object call() throws Exception {
        super.call();

        final ContentDatabase database;

        database = ContentDatabase.getInstance(context);

        // The in-memory flag is set before the database write, so it stays true even if the update
        // throws.
        alert.setRead(true);

        final String id = alert.getId();
        Log2.root.debug("updateAlertReadStatus( " + id + " )");

        final ContentValues values = new ContentValues(1);
        // The flag is stored as the integer 1. The selection argument limits the update to the row
        // whose id equals the alert's id.
        values.put("read", Integer.valueOf(1));
        database.database.update("alerts", values, "id = ?", new String[]{id});
        return null;
    }

    public synchronized static MarkAlertReadTask forAlert(FragmentActivity pContext,
                                                          Alert pAlert) {
        final String key = createKey(MarkAlertReadTask.class, pAlert.getId());

        // A cache hit returns the earlier task with its original context and Alert object, even
        // when different ones are passed in now.
        MarkAlertReadTask task = (MarkAlertReadTask) getCached(key);
        if (task == null) {
            task = new MarkAlertReadTask(pContext, pAlert);
            putCached(key, task);
        }

        return task;
    }
}
