package telderio.ui.views;

import app.telderio.handlers.DispatchingCallback;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import io.reactivex.Single;

import java.util.concurrent.Callable;

/**
 * A deferred factory for a SingleCreate bound to the settings view. Kind 0 wraps a
 * DispatchingCallback, and any other kind shows the same rationale dialog.
 */
public final class DrawerSingleCallable implements Callable<Single<Boolean>> {
	public final int kind;
	public final DrawerSettingsView settingsView;

	@Override
	public final Single<Boolean> call() {
		switch(this.kind) {
			case 0:
				return Single.create(new DispatchingCallback(8, this.settingsView));
			default:
				return Single.create(new DispatchingCallback(8, this.settingsView));
		}
	}

	public DrawerSingleCallable(final DrawerSettingsView settingsView_, final int kind_) {
		this.kind = kind_;
		this.settingsView = settingsView_;
	}
}
