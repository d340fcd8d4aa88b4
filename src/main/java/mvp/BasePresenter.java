/*
 * Base presenter holding its view and a disposable container for the work started on the view's
 * behalf.
 */
package mvp;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the screens' presenters: the view it drives and the work it has started for it.
 */
public abstract class BasePresenter<V> {

    /**
     * Attached by the screen; it stays attached while the screen is stopped.
     */
    public V view;

    /**
     * What the presenter has running for the view; stop() ends it.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Ends the running work. A repeated call does nothing more.
     */
    public void stop() {
        // clear, unlike dispose, leaves the container usable, so work added after stop still runs.
        disposables.clear();
    }
}
