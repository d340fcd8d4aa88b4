/*
 * A final activity whose onCreate only passes the call to the telderio MainActivity.
 */
package de.quadeza.telderio;

import android.os.Bundle;

public final class MainActivity extends de.fraunhofer.fokus.android.telderio.ui.MainActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
