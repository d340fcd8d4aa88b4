package de.fraunhofer.fokus.android.telderio.ui;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public final class DrawerToggle extends androidx.appcompat.app.b_2 {

    public DrawerToggle(final Activity _activity,
                        final DrawerLayout _drawerLayout) {

        super(_activity, _drawerLayout);
    }

    @Override
    public final void onDrawerClosed(View view) {
        // ignored
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // ignored
    }
}
