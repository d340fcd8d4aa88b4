/*
 * Runs compute() on an AsyncTask worker thread and records any throwable instead of letting it
 * escape. Back on the main thread, the result goes to handler.onSuccess2, or to handler.onFailure2
 * together with the recorded throwable.
 */
package app.task;

import android.os.AsyncTask;

public abstract class CallbackTask<Result> extends AsyncTask<Object, Void, Result> {
    public Throwable exception;
    public CompletionHandler<Result> handler;

    public abstract Result compute() throws Throwable;

    @Override
    public final Result doInBackground(Object... params) {
        Result result = null;
        try {
            result = (Result) compute();
        } catch (Throwable t) {
            // The throwable is caught, so result stays null and onPostExecute routes the call to
            // onFailure2.
            exception = t;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Result result) {
        // handler must be set before execute(), because a missing handler only surfaces here, as a
        // RuntimeException on the main thread.
        if (handler == null) {
            throw new RuntimeException("no completion handler set; forgot to call setCompletionHandler( handler ) first thing?");
        } else if (exception == null) {
            handler.onSuccess2(result);
        } else {
            handler.onFailure2(result, exception);
        }
    }
}
