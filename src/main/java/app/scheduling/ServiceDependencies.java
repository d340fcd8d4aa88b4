/*
 * Plain holder that keeps an executor, a store, a RetryListener and an event store together as
 * final fields set once in the constructor.
 */
package app.scheduling;

import java.util.concurrent.Executor;

public final class ServiceDependencies {

    public final x2.a_2 eventStore;
    public final w2.d store;
    public final RetryListener scheduler;
    public final Executor executor;

    public ServiceDependencies(Executor executor, w2.d store, RetryListener scheduler, x2.a_2 eventStore) {
        this.executor   = executor;
        this.store      = store;
        this.scheduler  = scheduler;
        this.eventStore = eventStore;
    }
}
