/*
 * Logging facade in which root is a Broadcast that forwards each level call to every planted tree.
 * plant rebuilds the trees array under the planted lock, and trees is volatile, so readers loop
 * over a snapshot without locking. On a concrete Tree, each level method funnels into log. log
 * consumes the thread's one-shot tag, filters by isLoggable, formats the message and appends any
 * stack trace, then calls the abstract write. Broadcast itself never writes: its write throws, so
 * calling log on root directly ends in an AssertionError.
 */
package app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Logging facade: every call on {@link #root} is passed on to each tree in {@link #trees}.
 */
public final class Log2 {
    /**
     * Shared entry point for callers; the constructor argument has no effect.
     */
    public final static Broadcast root = new Broadcast(0);
    /**
     * Master list guarded by its own monitor; it is only read to rebuild trees.
     */
    public final static ArrayList<Tree> planted = new ArrayList<>();
    /**
     * Starts empty, so calls on root before any plant do nothing. The whole array is replaced on
     * each plant rather than changed in place.
     */
    public volatile static Tree[] trees = new Tree[0];

    /**
     * Adds a tree; every later call on {@link #root} reaches it too.
     */
    public static void plant(Tree tree) {
        // The lock keeps two concurrent plants from losing one. A tree planted twice appears twice
        // and receives every message twice.
        synchronized (planted) {
            planted.add(tree);
            trees = planted.toArray(new Tree[0]);
        }
    }

    public static abstract class Tree {
        /**
         * Per-thread tag that log reads and clears; when it is unset, write receives a null tag.
         */
        public final ThreadLocal<String> explicitTag = new ThreadLocal<>();

        /**
         * The default accepts every severity. Overriding it skips formatting and write for
         * filtered messages, but the tag is still consumed.
         */
        public boolean isLoggable(int severity) {
            return true;
        }

        public abstract void write(int severity, String tag, String msg, Throwable e);

        /**
         * Captures the full printStackTrace output, including causes, as a string.
         */
        public static String stackTraceToString(Throwable ex) {
            StringWriter writer = new StringWriter(256);
            PrintWriter printWriter = new PrintWriter(writer, false);
            ex.printStackTrace(printWriter);
            printWriter.flush();
            String s = writer.toString();
            return s;
        }

        public final void log(int severity, Throwable e, String msg, Object... args) {
            // A tag set for this thread applies to one message only.
            ThreadLocal<String> holder = explicitTag;
            String tag = holder.get();
            if (tag != null) {
                // The tag is cleared before the severity check, so it applies to one call even if
                // that call is filtered out.
                holder.remove();
            }
            if (!isLoggable(severity)) {
                return;
            }
            // With a null or empty message, nothing is written unless a throwable is given; in
            // that case its stack trace becomes the message.
            if (msg == null || msg.length() == 0) {
                if (e == null) {
                    return;
                }
                msg = stackTraceToString(e);
            }
            else {
                // Formats only when args are present. debug("found %d", 3) gives "found 3", while
                // debug("100%") with no args passes through unformatted.
                if (!(args.length == 0)) {
                    Object[] args2 = Arrays.copyOf(args, args.length);
                    msg = String.format(msg, Arrays.copyOf(args2, args2.length));
                }
                if (e != null) {
                    // The trace is appended after a newline, and e is still passed to write as
                    // well.
                    msg += "\n" + stackTraceToString(e);
                }
            }
            write(severity, tag, msg, e);
        }

        public void verbose(String s, Object... args) {
            log(Log.VERBOSE, null, s, Arrays.copyOf(args, args.length));
        }

        public void debug(String s, Object... args) {
            log(Log.DEBUG, null, s, Arrays.copyOf(args, args.length));
        }

        public void warn(String s, Object... args) {
            log(Log.WARN, null, s, Arrays.copyOf(args, args.length));
        }

        public void warnThrowable(Throwable e) {
            // The null message makes the logged text the stack trace alone.
            log(Log.WARN, e, null);
        }

        public void warnWithException(Throwable ex, String message, Object... args) {
            log(Log.WARN, ex, message, Arrays.copyOf(args, args.length));
        }

        public void error(String message, Object... args) {
            log(Log.ERROR, null, message, Arrays.copyOf(args, args.length));
        }

        public void logThrowable(Throwable throwable) {
            log(Log.ERROR, throwable, null);
        }

        public void errorWithException(Throwable e, String message, Object... args) {
            log(Log.ERROR, e, message, Arrays.copyOf(args, args.length));
        }

        public void info(String message, Object... args) {
            log(Log.INFO, null, message, Arrays.copyOf(args, args.length));
        }

        public void infoWithException(Throwable e, String message, Object... args) {
            log(Log.INFO, e, message, Arrays.copyOf(args, args.length));
        }

        public void debugWithException(Exception ex, String message, Object... args) {
            log(Log.DEBUG, ex, message, Arrays.copyOf(args, args.length));
        }
    }

    static public final class Broadcast extends Tree {
        // The argument is ignored.
        public Broadcast(int i) {
        }

        @Override
        public final void verbose(String s, Object... args) {
            // The volatile trees field is read once when the loop starts, so a plant during the
            // loop does not affect this call. Each tree receives its own copy of args.
            for (Tree tree : trees) {
                tree.verbose(s, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void debug(String s, Object... args) {
            for (Tree tree : trees) {
                tree.debug(s, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void warn(String s, Object... args) {
            for (Tree tree : trees) {
                tree.warn(s, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void warnThrowable(Throwable e) {
            for (Tree tree : trees) {
                tree.warnThrowable(e);
            }
        }

        @Override
        public final void warnWithException(Throwable ex, String message, Object... args) {
            for (Tree tree : trees) {
                tree.warnWithException(ex, message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void error(String message, Object... args) {
            for (Tree tree : trees) {
                tree.error(message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void logThrowable(Throwable throwable) {
            for (Tree tree : trees) {
                tree.logThrowable(throwable);
            }
        }

        @Override
        public final void errorWithException(Throwable e, String message, Object... args) {
            for (Tree tree : trees) {
                tree.errorWithException(e, message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void info(String message, Object... args) {
            for (Tree tree : trees) {
                tree.info(message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void infoWithException(Throwable e, String message, Object... args) {
            for (Tree tree : trees) {
                tree.infoWithException(e, message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void debugWithException(Exception ex, String message, Object... args) {
            for (Tree tree : trees) {
                tree.debugWithException(ex, message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public final void write(int severity, String tag, String msg, Throwable e) {
            // Reached only if log is called on root itself, since every level method here forwards
            // instead of calling log.
            throw new AssertionError();
        }
    }
}
