/*
 * Base of the app's operations: a Callable that holds its dependencies, submits them in prepare(),
 * and gives their futures to call(). A static map shares instances under a key built from the type
 * name and parameters. Subclass getInstance methods look an instance up and insert it from one
 * synchronized method. Each dependency receives the futures of the ones added before it, so
 * subclasses must call super.call() first to keep that order.
 */
package app.fetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * An operation run by {@link OperationManager}. Its dependencies are submitted when it is first
 * submitted, and each starts once the ones added before it are done; call() finds their futures,
 * in the order they were added, in getFutures(). Shared
 * instances are kept under a key until the manager releases them after their time to live.
 */
public abstract class Request<T> implements Callable<Object> {

    /**
     * Every access locks this map's own monitor. The class-level lock of a subclass getInstance
     * method does not guard it.
     */
    private static final HashMap<String, Request> cache = new HashMap<>();

    /** Milliseconds the result stays valid after submission. */
    public final long ttl;
    /**
     * Incremented once per addTask call.
     */
    public int dependencies;

    private final ArrayList<Request> tasks = new ArrayList<>();
    /**
     * Null until prepare() runs, so getFutures() returns null before the first submission.
     */
    private ArrayList<Future> futures;
    /** The futures of the dependencies added before this one by the request that submitted it. */
    private List<Future> predecessors = new ArrayList<>();

    public Request() {
        this(0L);
    }

    public Request(long ttl) {
        this.ttl = ttl;
    }

    /**
     * Example: createKey(Loader.class) gives "app.fetch.Loader[]", and createKey(X.class, "a",
     * null) gives X's name followed by "[a, null]". Nested arrays are expanded, so array
     * parameters are compared by content.
     */
    public static String createKey(Class type, Object... params) {
        return type.getName() + Arrays.deepToString(params);
    }

    public static Request getCached(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public static void putCached(String key, Request request) {
        synchronized (cache) {
            cache.put(key, request);
        }
    }

    /** Forgets the shared instances of the given request types, so that the next caller runs them anew. */
    public static void forgetCached(Class... types) {
        synchronized (cache) {
            for (final Class type : types) {
                // Matches the type name followed by "[", so forgetting app.fetch.A does not remove
                // keys of app.fetch.AB.
                cache.keySet().removeIf(key -> key.startsWith(type.getName() + "["));
            }
        }
    }

    public final void addTask(Request dependency) {
        // The order of addTask calls is the index in getFutures() and decides which dependencies
        // each one waits for.
        tasks.add(dependency);
        dependencies++;
    }

    public final ArrayList<Future> getFutures() {
        return futures;
    }

    /** Submits the dependencies; runs once per submission of this request. */
    public void prepare() {
        // Each task gets a copy of the futures submitted before it. For tasks A, B and C, A waits
        // for none, B waits for A, and C waits for A and B.
        final ArrayList<Future> submitted = new ArrayList<>(tasks.size());
        for (final Request task : tasks) {
            task.predecessors = new ArrayList<>(submitted);
            submitted.add(OperationManager.getInternalInstance().submit(task));
        }
        // Replaced as a whole on every prepare, so call() sees the futures of the latest
        // submission.
        futures = submitted;
    }

    @Override
    public Object call() throws Exception {
        // a shared instance waits only for the predecessors of the submission that runs it now
        final List<Future> waitFor = predecessors;
        // Reset before waiting, so a later run of the same instance does not wait on stale
        // futures.
        predecessors = new ArrayList<>();
        for (final Future predecessor : waitFor) {
            // A failed predecessor throws ExecutionException here, which stops this request before
            // its own work starts.
            predecessor.get();
        }
        return null;
    }

    public void onSubmitted() {
    }

    public void onCancel() {
    }

    /** The released instance is no longer shared; the next caller gets a new one. */
    public void onRelease() {
        synchronized (cache) {
            // Removes a single mapping whose value is this instance, found by equality through the
            // values view.
            cache.values().remove(this);
        }
    }
}
