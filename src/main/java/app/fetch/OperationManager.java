package app.fetch;

import app.log.Log2;
import app.task.CompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes operations, notifies registered handlers about their results and expires them.
 */
public final class OperationManager {

    /**
     * Cache of {@link java.util.concurrent.Future}(s) that are generated for submitted {@link Callable}(s).
     */
    public static final HashMap futuresByOperation = new HashMap(3);

    /**
     * Maps submitted {@link Callable}(s) to the {@link OperationManager} they belong to.
     */
    public static final HashMap managersByOperation = new HashMap(5);

    /**
     * The shared instance of the {@link OperationManager}.
     */
    public static OperationManager sharedInstance;

    /**
     * Synchronizes asynchronous background {@link Callable}(s); performs blocking on requesting given {@link Callable}
     * futures.
     *
     * @see {@link ExecutorCompletionService#take()}
     */
    public final ExecutorCompletionService completionService;

    /**
     * Executes background {@link Callable}(s); has a {@link java.util.concurrent.BlockingQueue} attached to send
     * completions to.
     */
    public final ThreadPoolExecutor completor;

    /**
     * Keeps the handlers per {@link Future} for notifying asynchronously once results (or runtime exceptions) are
     * completed.
     */
    public final HashMap handlersByFuture = new HashMap(3);

    /**
     * The instance used for internal purposes.
     */
    public static OperationManager internalInstance;

    /**
     * The queue for accepting completion events.
     */
    public final LinkedBlockingDeque completionQueue;

    /**
     * Executes {@link Callable}(s) without completion handlers.
     */
    public final ThreadPoolExecutor executor;

    /**
     * Expires {@link java.util.concurrent.Future}(s) after a given TTL exceeded.
     */
    public final ScheduledThreadPoolExecutor expirator;

    /**
     * Provides a friendly name to this instance.
     */
    public final String name;

    /**
     * Takes completed futures from the completion queue and notifies their handlers.
     */
    public final Thread notifierThread;

    /**
     * @param pName name of the new instance
     *
     * @return a new non - synchronized {@link OperationManager}, i.e. not the shared instance.
     */
    public synchronized static OperationManager create(String pName) {
        // Every call builds a separate manager with its own pools and a started notifier thread.
        // It is not kept in any static field, so the caller must close() it.
        Log2.root.debug("new Instance: %s", pName);
        return new OperationManager(pName);
    }

    /**
     * Creates an {@link OperationManager} with a random anonymous name.
     */
    public synchronized static OperationManager createAnonymous() {
        // The random UUID keeps anonymous managers apart in the logs.
        return create("anonymous " + UUID.randomUUID());
    }

    /**
     * @return the {@link OperationManager} to be used for internal purposes.
     */
    public static synchronized OperationManager getInternalInstance() {
        // Built lazily under the class lock. close() never resets this field, unlike the shared
        // instance.
        if (internalInstance == null) {
            internalInstance = new OperationManager("internal");
        }

        return internalInstance;
    }

    /**
     * @return the shared instance of the {@link OperationManager}.
     */
    public synchronized static OperationManager getShared() {
        // close() sets this field back to null, so a call after closing builds a new shared
        // manager.
        if (sharedInstance == null) {
            sharedInstance = new OperationManager("shared");
        }

        return sharedInstance;
    }

    /**
     * Shuts down this {@link OperationManager}.
     */
    public final void close() {
        Log2.root.debug("closing %s", this);

        synchronized (OperationManager.class) {
            /** remove manager early (before shutting down the executor) */
            removeManager(this);

            // shutdownNow() interrupts running operations and returns the ones not yet started.
            // Their operations are released at once below.
            final List<Runnable> tasks = executor.shutdownNow();
            Log2.root.debug("executor: remaining tasks %s", tasks);
            expireImmediately(tasks);

            /** let pending results complete */
            completor.shutdown();

            /** wait until completor has been terminated, release queue and shut down the watcher */
            getInternalInstance().submitToExecutor(new Callable() {

                @Override
                public Object call() throws Exception {

                    Log2.root.debug("waiting for completor to shut down");
                    try {
                        // Waits at most 500 ms and ignores the result. Only an interrupt forces
                        // shutdownNow(); a timeout just moves on to the cleanup.
                        completor.awaitTermination(500L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException exc) {
                        Log2.root.debug("shutting completor down now");
                        Log2.root.debug("Not all queued results processed %s", completor.shutdownNow());
                    }

                    // Interrupting ends the notifier's blocking take(). Its loop then stops
                    // because the completor is already shut down.
                    completionQueue.clear();
                    notifierThread.interrupt();
                    handlersByFuture.clear();

                    /** shut down the expirator and wait for pending expirations */
                    expirator.shutdown();
                    // After shutdown() the expirator still runs delayed tasks that are already
                    // scheduled, so pending TTL expirations fire later.
                    getInternalInstance().submitToExecutor(new ExpirationWaiter(OperationManager.this), 0);

                    return null;
                }
            }, 0);

            // Only the shared instance is forgotten here, under the lock getShared takes; other
            // managers stay referenced by whoever created them.
            if (this == sharedInstance) {
                Log2.root.debug("shared operation manager closed");
                sharedInstance = null;
            }
        }

        Log2.root.debug("closed %s", this);
    }

    /**
     * @param pOperations to be expired immediately
     */
    public static void expireImmediately(List<Runnable> pOperations) {
        // Tasks returned by shutdownNow() after submit() are futures. Any other Runnable is
        // skipped.
        Log2.root.verbose("expireImmediately: %s", pOperations);

        for (Runnable operation : pOperations) {

            if (operation instanceof Future) {
                synchronized (OperationManager.class) {
                    // This is null if the future is no longer registered. release(null) then finds
                    // nothing and does no more than log.
                    final Callable callable = findOperation((Future) operation);
                    release(callable);
                }
            }
        }

        Log2.root.verbose("expireImmediately: all tasks expired");
    }

    /**
     * @param pFuture that reflects an operation
     * @return operation for given future
     */
    public static Callable findOperation(Future pFuture) {

        // Linear scan comparing futures by identity, so the cost grows with the number of
        // registered operations. The class lock guards the unsynchronized static map.
        Log2.root.verbose("find operation of future %s", pFuture);

        synchronized (OperationManager.class) {
            for (final Map.Entry entry : (Set<Map.Entry>) futuresByOperation.entrySet()) {
                if (entry.getValue() == pFuture) {
                    Log2.root.verbose("found operation for future %s", pFuture);
                    return (Callable) entry.getKey();
                }
            }
        }

        Log2.root.verbose("no operation found for future %s", pFuture);
        return null;
    }

    /**
     * @return the {@link OperationManager} the given operation belongs to; the shared one if there is none
     */
    public synchronized static OperationManager managerFor(Callable pOperation) {

        // An unknown operation gets the shared manager, not a new one nobody closes. It is recorded
        // so later lookups return the same manager.
        OperationManager manager = (OperationManager) managersByOperation.get(pOperation);

        if (manager == null) {
            manager = getShared();
            managersByOperation.put(pOperation, manager);

            Log2.root.debug("shared OperationManager for %s", pOperation);
        }

        return manager;
    }

    /**
     * Releases given operation; an operation whose future is not yet done is cancelled instead.
     */
    public static void release(Callable pOperation) {

        // The future entry is always removed. For an unfinished future only onCancel() is called;
        // the future itself is not cancelled here.
        Log2.root.debug("release operation %s", pOperation);

        synchronized (OperationManager.class) {
            final Future future = (Future) futuresByOperation.get(pOperation);

            futuresByOperation.remove(pOperation);

            if ((future != null) && !future.isDone()) {
                Log2.root.debug("operation " + pOperation + " cannot be closed; because of not yet done future");

                if (pOperation instanceof Request) {
                    ((Request) pOperation).onCancel();
                }
            } else {
                // The manager link is dropped and onRelease() called only for Operation instances
                // whose future is done or absent.
                if (pOperation instanceof Request) {
                    managersByOperation.remove(pOperation);
                    ((Request) pOperation).onRelease();
                }
            }
        }

        Log2.root.verbose("released operation %s", pOperation);
    }

    /**
     * @param pManager whose operations are to be removed
     */
    public static void removeManager(OperationManager pManager) {
        Log2.root.debug("remove manager %s", pManager);

        synchronized (OperationManager.class) {
            // Keys are collected first because removing from a HashMap while iterating its entry
            // set throws ConcurrentModificationException.
            final ArrayList trash = new ArrayList();

            for (Map.Entry entry : (Set<Map.Entry>) managersByOperation.entrySet()) {
                if (entry.getValue() == pManager) {
                    trash.add(entry.getKey());
                }
            }

            /* close */
            Log2.root.debug("removing operations %s", trash);

            for (final Object operation : trash) {

                if (operation instanceof Callable) {

                    final Future future = (Future) futuresByOperation.get(operation);

                    Log2.root.debug("releasing operation " + operation + " since it does no longer have future or is was cancelled");
                    // Operations still running are only unlinked from this manager. Their
                    // scheduled expiry releases them later.
                    if ((future == null) || future.isCancelled()) {
                        release((Callable) operation);
                    }
                }

                // Removed even for keys that are not Callable.
                managersByOperation.remove(operation);
            }
        }
    }

    /**
     * @param pName of this instance to provided on logging purposes for debugging
     */
    public OperationManager(String pName) {
        name = pName;
        new ConcurrentLinkedQueue();
        completionQueue = new LinkedBlockingDeque();
        // Direct hand-off through a SynchronousQueue gives every submission a thread of its own.
        // Idle threads end after 60 seconds.
        executor = new LoggingExecutor(TimeUnit.SECONDS, new SynchronousQueue());

        /**
         * @see {@link java.util.concurrent.Executors#newCachedThreadPool()}
         */
        completor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                                           new SynchronousQueue());
        // Finished futures are posted to completionQueue, where the notifier thread takes them.
        completionService = new ExecutorCompletionService(completor, completionQueue);

        // A single thread runs all expirations. Tasks scheduled after shutdown are only logged by
        // the rejection handler.
        expirator = new ScheduledThreadPoolExecutor(1);
        expirator.setRejectedExecutionHandler(new RejectedExecutionLogger());

        /* a thread that takes completed operations from the queue */
        notifierThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (!completor.isShutdown()) {
                    Log2.root.verbose("notifyResult");
                    Future future = null;
                    try {
                        future = completionService.take();
                        // A future taken after shutdown is dropped without notifying anyone.
                        if (!completor.isShutdown()) {

                            // Each queue entry consumes exactly one handler, oldest first.
                            final Object handler = popHandler(future);

                            if (handler != null) {
                                // Any handler that is not a CompletionHandler, such as a
                                // ContentStartTask listener, is cast and run as a Runnable.
                                if (handler instanceof CompletionHandler) {
                                    notifyResult(future,
                                                 (CompletionHandler) handler);
                                } else {
                                    notifyRunnableResult(future, (Runnable) handler);
                                }
                            } else {
                                Log2.root.debug("no handler registered for " + future + "; may be operation manager is closing down");
                            }
                        } else {
                            Log2.root.debug("operation manager has been closed");
                        }
                    } catch (InterruptedException exc) {
                        if (future != null) {
                            Log2.root.infoWithException(exc, "operation has been interrupted");
                        }
                    } catch (RuntimeException exc) {
                        // A failing handler must not end the loop, or no later handler is notified.
                        Log2.root.errorWithException(exc, "handler of %s failed", future);
                    }
                }

                Log2.root.verbose("notification thread stopping");
            }
        });
        notifierThread.start();
        Log2.root.debug("created %s", this);
    }

    /**
     * Notifies given {@link CompletionHandler} about the result of given future.
     */
    public final void notifyResult(Future pFuture,
                                   CompletionHandler pHandler) throws InterruptedException {
        Log2.root.verbose("notifyResult: future " + pFuture + " with handler " + pHandler);
        try {
            // Blocks the notifier until the future finishes. Handlers run on the notifier thread,
            // so a slow handler delays every other notification of this manager.
            final Object result = pFuture.get();

            Log2.root.verbose("notifyResult: result %s", result);
            if (pFuture.isDone()) {
                Log2.root.debug("calling handler " + pHandler + " with result " + result);
                pHandler.onSuccess2(result);
            } else {
                pHandler.onFailure2(null, new Exception("cancelled"));
            }
        } catch (InterruptedException exc) {
            Log2.root.infoWithException(exc, "notifyResult: expiring " + pFuture + " because of exception");
            // Every failure path expires the operation with TTL 0, releasing it promptly.
            scheduleExpiration(pFuture, 0);
            pHandler.onFailure2(null, exc);
            // Rethrown so the notifier loop sees the interrupt.
            throw exc;
        } catch (CancellationException exc) {
            Log2.root.infoWithException(exc, "operation has been cancelled");
            scheduleExpiration(pFuture, 0);
            pHandler.onFailure2(null, exc);
        } catch (ExecutionException exc) {
            Log2.root.infoWithException(exc, "notifyResult: expiring " + pFuture + " because of exception");
            scheduleExpiration(pFuture, 0);
            Throwable cause = exc;
            // Unwraps nested ExecutionExceptions, e.g.
            // ExecutionException(ExecutionException(IOException)) gives the IOException. The
            // result is null if the chain ends without another cause.
            while ((cause = cause.getCause()) instanceof ExecutionException) {
            }
            pHandler.onFailure2(null, cause);
        }
    }

    /**
     * Runs given {@link Runnable} handler once given future is completed and not cancelled.
     */
    public final void notifyRunnableResult(Future pFuture,
                                           Runnable pHandler) throws InterruptedException {
        // The handler runs only on success. Failures are logged and expired, and an
        // InterruptedException goes straight to the notifier.
        Log2.root.verbose("notifyResult: future " + pFuture + " with handler " + pHandler);
        try {
            Log2.root.verbose("notifyResult: result %s", pFuture.get());

            if (!pFuture.isCancelled()) {
                Log2.root.debug("calling handler %s", pHandler);
                pHandler.run();
            } else {
                Log2.root.debug("operation has been cancelled");
            }
        } catch (CancellationException exc) {
            Log2.root.infoWithException(exc, "operation has been cancelled");
            scheduleExpiration(pFuture, 0);
        } catch (ExecutionException exc) {
            Log2.root.errorWithException(exc, "operation failed");
            scheduleExpiration(pFuture, 0);
        }
    }

    /**
     * @param pFuture
     *
     * @return the next handler registered for given future, or null if there is none.
     */
    public final synchronized Object popHandler(Future pFuture) {

        final Object handler;

        // Handlers are taken in registration order. An emptied list is removed, so a missing entry
        // means no handler is left.
        final List handlers = (List) handlersByFuture.get(pFuture);
        if (handlers != null) {
            handler = handlers.remove(0);

            if (handlers.isEmpty()) {
                handlersByFuture.remove(pFuture);
            }

            Log2.root.verbose("future " + pFuture + ": popping handler " + handler);
        } else {
            handler = null;
        }

        return handler;
    }

    /**
     * Registers given handler to be notified once given future is completed.
     */
    public final synchronized void addHandler(Future pFuture,
                                              Object pHandler) {

        Log2.root.verbose("future " + pFuture + ": adding handler " + pHandler);

        // Guarded by the instance lock, the same one popHandler uses.
        List list = (List) handlersByFuture.get(pFuture);

        if (list == null) {
            list = new ArrayList();
            handlersByFuture.put(pFuture, list);
        }

        list.add(pHandler);
    }

    /**
     * Schedules given pFuture for expiration after given pTTL.
     */
    public final void scheduleExpiration(Future pFuture,
                                         long pTTL) {
        // pTTL is in milliseconds. Nothing is scheduled if the future no longer maps to an
        // operation.
        Log2.root.verbose("scheduling expiration of future " + pFuture + " for in " + pTTL + " ms");

        final Callable operation = findOperation(pFuture);
        if (operation != null) {
            scheduleExpiry(pFuture, operation, pTTL);
        } else {
            Log2.root.debug("operation not found for %s", pFuture);
        }

        Log2.root.verbose("expiration schedule of future %s", pFuture);
    }

    /**
     * Schedules given pFuture for expiration of pTTL.
     */
    public final synchronized void scheduleExpiry(Future pFuture,
                                                  Callable pOperation,
                                                  long pTTL) {

        Log2.root.debug("scheduling expiration of future " + pFuture + " of " + pOperation + " for in " + pTTL + " ms");
        // Every call adds another task, and each task calls release() on its own. An operation
        // already released sees no future, so onRelease() runs again.
        expirator.schedule(new ExpirationTask(pFuture, pOperation), pTTL, TimeUnit.MILLISECONDS);
        Log2.root.verbose("expiration scheduled for future %s", pFuture);
    }

    /**
     * Submits a given {@link Callable} in order to be done asynchronously.
     */
    public final Future submit(Request pCallable) {
        final long ttl;

        ttl = pCallable.ttl;
        synchronized (OperationManager.class) {
            managersByOperation.put(pCallable, this);

            Log2.root.debug("submitting operation: %s", pCallable);
            /** prepare the operation only if it has not been submitted yet */
            if (futuresByOperation.get(pCallable) == null) {
                // prepare() runs only on the first submission. Resubmitting the same operation
                // returns the existing future without running it again.
                pCallable.prepare();
            }

            // Returns null once the executor has been shut down.
            return submitToExecutor(pCallable, ttl);
        }
    }

    /**
     * Submits a given {@link Callable} in order to be done asynchronously and requests given {@link
     * CompletionHandler} once done.
     */
    public final Future submitWithHandler(Request pCallable,
                                          long pMaxWaitMSecs,
                                          CompletionHandler pHandler) {
        synchronized (OperationManager.class) {
            managersByOperation.put(pCallable, this);

            Log2.root.debug("submitting operation: %s", pCallable);
            /** prepare the operation only if it has not been submitted yet */
            if (futuresByOperation.get(pCallable) == null) {
                pCallable.prepare();
            }

            // pMaxWaitMSecs serves as the expiry TTL, counted from submission.
            return submitToCompletor(pCallable, pMaxWaitMSecs, pHandler);
        }
    }

    /**
     * Submits a given {@link Callable} in order to be done asynchronously.
     */
    public final Future submitToExecutor(Callable pCallable,
                                         long pTTL) {
        synchronized (OperationManager.class) {
            Log2.root.verbose("submitting operation (ttl = " + pTTL + ") " + pCallable + " with completion queue size: " + completionQueue.size());

            Future future = (Future) futuresByOperation.get(pCallable);

            // Submissions are de-duplicated through the HashMap, i.e. by equals/hashCode of the
            // operation.
            if (future == null) {

                if (!executor.isShutdown()) {
                    future = executor.submit(pCallable);

                    futuresByOperation.put(pCallable, future);

                    if (pCallable instanceof Request) {
                        ((Request) pCallable).onSubmitted();
                    }

                    // Expiry is scheduled at submission, not completion. If the TTL runs out while
                    // the operation is still running, release() only calls onCancel().
                    scheduleExpiry(future, pCallable, pTTL);
                } else {
                    Log2.root.debug("executor has been shutdown, will not proceed with task " + pCallable + "; op expires immediately");
                }
            }

            return future;
        }
    }

    /**
     * Submits a given {@link java.util.concurrent.Callable} with a {@link CompletionHandler} to be notified about completion once
     * available.
     */
    public final Future submitToCompletor(Callable pCallable,
                                                       long pTTL,
                                                       CompletionHandler pHandler) {
        synchronized (OperationManager.class) {
            Log2.root.verbose("submitting operation " + pCallable + " with completion queue size: " + completionQueue.size());

            Future future = (Future) futuresByOperation.get(pCallable);

            // A cancelled future is not handed to a new handler: the operation runs anew.
            if (future == null || future.isCancelled()) {

                if (!completor.isShutdown()) {

                    /** submit and register the handler within one block */
                    synchronized (this) {
                        // This block holds the instance lock, so popHandler cannot run for
                        // this future until the handler is registered, even if the operation
                        // finishes first.
                        future = completionService.submit(pCallable);
                        addHandler(future, pHandler);
                    }
                    futuresByOperation.put(pCallable, future);

                    if (pCallable instanceof Request) {
                        ((Request) pCallable).onSubmitted();
                    }

                    scheduleExpiry(future, pCallable, pTTL);
                } else {
                    Log2.root.debug("executor has been shutdown, will not proceed with task %s", pCallable);
                }
            } else {
                Log2.root.verbose("having future " + future + " for operation " + pCallable);

                addHandler(future, pHandler);
                // Requeueing the existing future makes the notifier fire the new handler. If the
                // future is still running, the notifier blocks in get() until it finishes, and the
                // later completion adds a second queue entry.
                completionQueue.add(future);
            }

            return future;
        }
    }

    /**
     * Submits a given {@link java.util.concurrent.Callable} with a {@link ContentStartTask} to be notified about completion once
     * available.
     */
    public final Future submitToCompletorWithListener(Callable pCallable,
                                                                   long pTTL,
                                                                   Runnable pListener) {

        Log2.root.verbose("submitting operation " + pCallable + " before sync");
        synchronized (OperationManager.class) {

            Log2.root.verbose("submitting operation " + pCallable + " with completion queue size: " + completionQueue.size());
            Future future = (Future) futuresByOperation.get(pCallable);

            if (future == null) {

                if (!completor.isShutdown()) {

                    /** submit and register the listener within one block */
                    synchronized (this) {
                        // The instance lock held by this block keeps popHandler from seeing the
                        // future before the listener is added.
                        future = completionService.submit(pCallable);
                        addHandler(future, pListener);
                    }
                    futuresByOperation.put(pCallable, future);

                    if (pCallable instanceof Request) {
                        ((Request) pCallable).onSubmitted();
                    }

                    scheduleExpiry(future, pCallable, pTTL);
                } else {
                    Log2.root.debug("executor has been shutdown, will not proceed with task %s", pCallable);
                }
            } else {
                Log2.root.verbose("having future " + future + " for operation " + pCallable);

                addHandler(future, pListener);
                completionQueue.add(future);
            }

            return future;
        }
    }

    /**
     * Submits a given {@link Callable} in order to be done asynchronously and notifies given {@link
     * ContentStartTask} once done.
     */
    public final void submitWithListener(Request pCallable,
                                         Runnable pListener) {
        final long ttl;

        ttl = pCallable.ttl;
        synchronized (OperationManager.class) {
            managersByOperation.put(pCallable, this);

            Log2.root.debug("submitting operation: %s", pCallable);
            /** prepare the operation only if it has not been submitted yet */
            if (futuresByOperation.get(pCallable) == null) {
                pCallable.prepare();
            }

            // The future is not returned to the caller.
            submitToCompletorWithListener(pCallable, ttl, pListener);
        }
    }

    @Override
    public final String toString() {
        return "OperationManager " + name;
    }

    /**
     * Logs the outcome of executed {@link Runnable}(s) and schedules the expiration of failed or cancelled ones.
     */
    public final class LoggingExecutor extends ThreadPoolExecutor {

        public LoggingExecutor(TimeUnit pUnit,
                               SynchronousQueue pWorkQueue) {
            /**
             * @see {@link java.util.concurrent.Executors#newCachedThreadPool()}
             */
            super(0, Integer.MAX_VALUE, 60L, pUnit, pWorkQueue);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void afterExecute(Runnable pWorker,
                                       Throwable pThrowable) {
            // For submitted FutureTasks, pThrowable is null because the exception is captured
            // inside the future.
            Log2.root.verbose("afterExecute %s, %s", pWorker, pThrowable != null ? pThrowable.toString() : "no error");

            super.afterExecute(pWorker, pThrowable);

            if ((pThrowable == null) && (pWorker instanceof Future)) {

                Future future = null;
                try {
                    future = (Future) pWorker;
                    // afterExecute runs after the task finished, so get() returns at once.
                    final Object result = future.get();
                    Log2.root.verbose("afterExecute " + pWorker + " got result " + result + " cancelled " + future.isCancelled());
                } catch (CancellationException exc) {
                    pThrowable = exc;
                } catch (ExecutionException exc) {
                    pThrowable = exc.getCause();
                } catch (InterruptedException exc) {
                    pThrowable = exc.getCause();
                } finally {
                    if ((pThrowable != null) && (future != null)) {
                        Log2.root.debug("afterExecute: closing op for %s", future);
                        // Failed or cancelled operations are released after 120000 ms, i.e. 2
                        // minutes.
                        scheduleExpiration(future, 120000L);
                    }
                }

                /* exceptions of submitted futures are not logged */
                pThrowable = null;
            }

            if (pThrowable != null) {
                Log2.root.errorWithException(pThrowable, "afterExecute %s having thrown an exception", pWorker);
            }
        }
    }
}
