/*
 * Keyed source and database provider that also requires explicit disposal.
 */
package app.observe;

import app.value.KeyedSource;

public interface ScopedValue<D, E, T> extends KeyedSource<D, E, T>, DatabaseProvider<T> {
    void dispose();
}
