/*
 * Provider-style factory: each get() call asks every provider for its current value and passes all
 * nine values into a new i_2, so every call builds a fresh instance. Seven providers come from the
 * constructor, while the clock and uptime providers are fixed to the a fields of y2.b_2.a_2 and
 * y2.c_2.a_2.
 */
package app.scheduling;

import android.content.Context;

import java.util.concurrent.Executor;

import app.scheduling.i_2;

public final class ServiceFactory implements r2.b_2 {
    public final m8.a_2<Context> contextProvider;
    public final m8.a_2<q2.d> configProvider;
    public final m8.a_2<w2.d> storeProvider;
    public final m8.a_2<RetryListener> schedulerProvider;
    public final m8.a_2<Executor> executorProvider;
    public final m8.a_2<x2.a_2> eventStoreProvider;
    public final m8.a_2<y2.a_2> clockProvider;
    public final m8.a_2<y2.a_2> uptimeProvider;
    public final m8.a_2<w2.c_2> workerConfigProvider;

    public ServiceFactory(m8.a_2 contextProvider,
                          m8.a_2 configProvider,
                          m8.a_2 storeProvider,
                          x.a_2 schedulerProvider,
                          m8.a_2 executorProvider,
                          m8.a_2 eventStoreProvider,
                          m8.a_2 workerConfigProvider
    ) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.storeProvider = storeProvider;
        this.schedulerProvider = schedulerProvider;
        this.executorProvider = executorProvider;
        this.eventStoreProvider = eventStoreProvider;
        // Both time sources are set here rather than taken as parameters, so callers cannot supply
        // their own through the constructor.
        this.clockProvider = y2.b_2.a_2.a;
        this.uptimeProvider = y2.c_2.a_2.a;
        this.workerConfigProvider = workerConfigProvider;
    }

    @Override
    public final Object get() {
        Context context = (Context) this.contextProvider.get();
        q2.d config = (q2.d) this.configProvider.get();
        w2.d store = this.storeProvider.get();
        RetryListener scheduler = (RetryListener) this.schedulerProvider.get();
        Executor executor = (Executor) this.executorProvider.get();
        x2.a_2 eventStore = (x2.a_2) this.eventStoreProvider.get();
        y2.a_2 clock = (y2.a_2) this.clockProvider.get();
        y2.a_2 uptime = (y2.a_2) this.uptimeProvider.get();
        w2.c_2 workerConfig = (w2.c_2) this.workerConfigProvider.get();
        // The argument order must match the i_2 constructor; the values are positional and some
        // share a type, such as the two y2.a_2 sources, so swapping them would still compile.
        i_2 service = new i_2(context, config, store, scheduler, executor, eventStore, clock, uptime, workerConfig);
        return service;
    }
}
