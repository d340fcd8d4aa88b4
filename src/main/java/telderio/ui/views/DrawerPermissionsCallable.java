/*
 * Deferred permission request: each call() asks the settings view's permissions helper to request
 * the stored permissions with a rationale, building on the stored Single. Nothing is requested
 * until call() runs.
 */
package telderio.ui.views;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public final class DrawerPermissionsCallable implements Callable<Single<Boolean>> {
	public final DrawerSettingsView settingsView;
	public final Single<Boolean> source;
	public final String[] permissions;

	public DrawerPermissionsCallable(final DrawerSettingsView settingsView_,
							  final Single<Boolean> permissionsSource,
							  final String [] perms_
	)
	{
		this.settingsView = settingsView_;
		this.source = permissionsSource;
		this.permissions = perms_;
	}

	@Override
	public final Single<Boolean> call() {
			return settingsView.permissions.requestWithRationale(this.source, this.permissions);
	}
}
