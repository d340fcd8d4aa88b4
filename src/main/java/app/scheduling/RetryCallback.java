/*
 * Deferred retry step: when c() is called, it passes the same context and the attempt number plus
 * one to the scheduler's d.retry (attempt 2 becomes 3), then returns null.
 */
package app.scheduling;

import p2.s_2;

import app.scheduling.i_2;

import x2.a_2;

public final class RetryCallback implements a_2.a_3 {
    public final i_2 scheduler;
    public final s_2 context;
    public final int attempt;
    public RetryCallback(final i_2 scheduler, s_2 transportContext, int attempt) {
        this.scheduler = scheduler;
        this.context = transportContext;
        this.attempt = attempt;
    }

    @Override
    public final Object c() {
        int i = this.attempt;
        this.scheduler.d.retry(this.context, i + 1);
        return null;
    }
}
