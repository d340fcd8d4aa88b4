/*
 * Drawer toggle bound to an activity and its drawer layout, using the open and close string
 * resources as the accessibility descriptions; both drawer callbacks only defer to the base class.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import de.quadeza.telderio.R;

public final class DrawerToggle extends androidx.appcompat.app.ActionBarDrawerToggle {

    public DrawerToggle(final Activity _activity,
                        final DrawerLayout _drawerLayout) {

        super(_activity, _drawerLayout, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
    }
}
