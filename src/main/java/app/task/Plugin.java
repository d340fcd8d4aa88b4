/*
 * Feature plugin contract: copyable, with a title, a summary and an active state.
 */
package app.task;

public interface Plugin {
    Plugin copy();

    CharSequence getSummary();

    CharSequence getTitle();

    boolean isActive();
}
