package telderio.ui.views;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

import java.util.concurrent.Callable;

import reactive.RxSingle;

import rxpermissions.RxPermissionSource;

/**
 * Defers requestWithRationale until call() runs, so the request is not started when this object is
 * built.
 */
public final class DrawerPermissionsCallable implements Callable {
	public final DrawerSettingsView settingsView;
	public final RxSingle source;
	public final String[] permissions;

	public DrawerPermissionsCallable(final DrawerSettingsView settingsView_,
							  final RxPermissionSource permissionsSource,
							  final String [] perms_
	)
	{
		this.settingsView = settingsView_;
		this.source = permissionsSource;
		this.permissions = perms_;
	}

	@Override
	public final Object call() {
			return settingsView.permissions.requestWithRationale(this.source, this.permissions);
	}
}
