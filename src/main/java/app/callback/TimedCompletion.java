package app.callback;

import app.completion.CompletionListener;
import app.concurrent.ExecutorHolder;
import app.concurrent.Result;
import app.dispatch.ImageRunnable;
import app.result.ResultCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Completion listener that hands an error straight to the callback. On success it may first start
 * the worker on a new thread and wait up to two seconds for it before it passes on the result.
 */
public final class TimedCompletion implements CompletionListener {
    public final CompletionWorker worker;
    public final ResultCallback callback;
    public final boolean waitForWorker;
    public final Result result;

    public TimedCompletion(CompletionWorker worker, ResultCallback callback, boolean waitForWorker, Result result) {
        this.worker = worker;
        this.callback = callback;
        this.waitForWorker = waitForWorker;
        this.result = result;
    }

    @Override
    public final void complete(Exception e) {
        // An error goes to the callback at once, without starting the worker or waiting.
        if (e != null) {
            callback.onFailure(e);
        } else if (waitForWorker) {
            // After two seconds the result is passed on whether or not the worker counted down;
            // the callback is not told which happened.
            long timeout = TimeUnit.SECONDS.toNanos(2);
            CountDownLatch latch = new CountDownLatch(1);
            new Thread(new ImageRunnable(worker, 8, latch)).start();

            ExecutorService executor = ExecutorHolder.executor;
            boolean interrupted = false;
            try {
                // Wait for the latch until the deadline; an interrupt is remembered and restored
                // once the wait is over.
                long deadline = System.nanoTime() + timeout;
                for (;;) {
                    try {
                        latch.await(timeout, TimeUnit.NANOSECONDS);
                        break;
                    } catch (InterruptedException ie) {
                        // Later waits cover only the time left, so repeated interrupts do not
                        // extend the deadline. Once the time left is zero or negative, await
                        // returns at once and the loop ends.
                        timeout = deadline - System.nanoTime();
                        interrupted = true;
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // This runs on the calling thread, so complete() can block it for about two seconds.
            callback.onSuccess(result);
        } else {
            callback.onSuccess(result);
        }
    }
}
