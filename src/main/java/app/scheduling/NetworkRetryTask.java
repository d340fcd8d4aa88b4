/*
 * Runs one attempt for a context and attempt number. It first passes a StoreCriticalSection over
 * the store to the event store's b method. It then either hands the event store a RetryCallback
 * when the device has no connected network, or calls the scheduler's a method directly. A
 * SynchronizationException leads to a retry with the next attempt number, and the callback runs
 * afterwards in every case.
 */
package app.scheduling;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.telderio.handlers.StoreCriticalSection;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import java.util.Objects;

import p2.s_2;

import app.scheduling.i_2;

import w2.d;

import x2.a_2;

public final class NetworkRetryTask implements Runnable {
    public final i_2 scheduler;
    public final s_2 context;
    public final int attempt;
    public final Runnable callback;
    public NetworkRetryTask(final i_2 scheduler, p2.j_2 transportContext, int attempt, Runnable callback) {
        this.scheduler = scheduler;
        this.context = transportContext;
        this.attempt = attempt;
        this.callback = callback;
    }

    @Override
    public final void run() {
        s_2 context = this.context;
        int i = this.attempt;
        Runnable callback = this.callback;
        i_2 scheduler2 = this.scheduler;
        a_2 eventStore = scheduler2.f;
        try {
            d store = scheduler2.c;
            Objects.requireNonNull(store);
            eventStore.b(new StoreCriticalSection(0, store));
            // getActiveNetworkInfo can return null when no network exists, so null counts as
            // offline, the same as a network that is not connected.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) scheduler2.a.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                eventStore.b(new RetryCallback(scheduler2, context, i));
            } else {
                scheduler2.a(context, i);
            }
        } catch (SynchronizationException e) {
            scheduler2.d.retry(context, i + 1);
        } finally {
                callback.run();
        }
    }
}
