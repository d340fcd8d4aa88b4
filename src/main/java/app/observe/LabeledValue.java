package app.observe;

import app.value.ValueHolder;

/**
 * A value that also carries a label.
 */
public interface LabeledValue<T> extends DatabaseProvider<T>, ValueHolder<T> {
    /**
     * Returns the label of this value.
     */
    String get();
}
