/*
 * Serves two separate callbacks whose fields are filled by one of two constructors: c() needs the
 * iterable-and-context form, and a() needs the callable-and-time-unit form. Calling the method
 * that does not match the constructor used throws ClassCastException.
 */
package app.scheduling;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import p2.s_2;

import q5.g_2$a;

import app.scheduling.i_2;

import z1.o_2;

public final class ScheduleTask implements x2.a_2.a_3, q5.g_2.c_2 {

    public final Object owner;

    public final Object payload;

    /**
     * Holds a TimeUnit with the first constructor but the context with the second.
     */
    public final Object timeUnit;

    public final long delay;

    public ScheduleTask(q5.f_2 owner, Callable payload, long delay, TimeUnit timeUnit) {
        this.owner    = owner;
        this.payload  = payload;
        this.timeUnit = timeUnit;
        this.delay    = delay;
    }

    public ScheduleTask(i_2 owner, Iterable payload, s_2 timeUnit, long delay) {
        this.owner    = owner;
        this.payload  = payload;
        this.timeUnit = timeUnit;
        this.delay    = delay;
    }

    @Override
    public final Object c() {
        Iterable iterable = (Iterable) this.payload;
        s_2 context = (s_2) this.timeUnit;

        ((i_2) this.owner).c.g0(iterable);
        // The delay is added to the value from g.a(), so a value of 1000 and a delay of 500 pass
        // 1500 to A.
        long time = ((i_2) this.owner).g.a() + this.delay;
        ((i_2) this.owner).c.A(time, context);
        return null;
    }

    @Override
    public final ScheduledFuture a(g_2$a ctx) {
        q5.f_2 executor = (q5.f_2) this.owner;
        Callable callable = (Callable) this.payload;
        TimeUnit timeUnit = (TimeUnit) this.timeUnit;
        executor.getClass();
        return executor.f.schedule(new o_2(1, executor, callable, ctx), this.delay, timeUnit);
    }
}
