package telderio.ui.views;

import app.telderio.handlers.DispatchingCallback;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import googleMap.FunctionAdapter;

import io.reactivex.internal.operators.single.SingleCreate;

import java.util.concurrent.Callable;

/**
 * A deferred factory for a SingleCreate bound to the settings view. Kind 0 wraps a
 * DispatchingCallback, and any other kind wraps a FunctionAdapter.
 */
public final class DrawerSingleCallable implements Callable {
	public final int kind;
	public final DrawerSettingsView settingsView;

	@Override
	public final Object call() {
		switch(this.kind) {
			case 0:
				return new SingleCreate<>(new DispatchingCallback(8, this.settingsView));
			default:
				return new SingleCreate<>(new FunctionAdapter(10, this.settingsView));
		}
	}

	public DrawerSingleCallable(final DrawerSettingsView settingsView_, final int kind_) {
		this.kind = kind_;
		this.settingsView = settingsView_;
	}
}
