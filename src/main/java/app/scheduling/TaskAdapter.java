package app.scheduling;

import app.log.Log2;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.feedback.AppCallbacks;

import app.telderio.handlers.LocationHelper;

import app.support.PermissionsManager;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import m2.b_2;

import p2.s_2;

import app.scheduling.i_2;

import w2.p_2;

import x2.a_2;

/**
 * One class serving unrelated roles chosen by kind. first and second are cast per kind, so a
 * mismatched pair throws ClassCastException.
 */
public final class TaskAdapter implements a_2.a_3, p_2.a_2, v7.d {
    public final int kind;
    public final Object first;
    public final Object second;
    public TaskAdapter(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object c() {
        // Every kind takes this branch. It reads store c for the context held in second.
        switch (this.kind) {
            default: return ((i_2) this.first).c.X((s_2) this.second);
        }
    }

    @Override
    public final Object apply(Object arg) {
        switch (this.kind) {
            case 1: {
                p_2 store = (p_2) this.first;
                s_2 context = (s_2) this.second;
                Object input = arg;
                b_2 j = p_2.j;
                store.getClass();
                SQLiteDatabase database = (SQLiteDatabase) input;
                // Null means the context has no stored row, so it can have no events.
                Long l = p_2.x(database, context);
                if (l == null) {
                    return Boolean.valueOf(false);
                }
                // LIMIT 1 stops at the first match, because only existence is tested.
                return (Boolean) p_2.M(store.l().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{l.toString()}), new AppCallbacks(3));
            }
            case 2: {
                String id = (String) this.first;
                Location location = (Location) this.second;
                Subscription subscription = (Subscription) arg;
                int h = LocationHelper.MAX_RETRIES;
                Log2.root.info("updateSubscription %s: location in service area %s", id, Boolean.valueOf(true));
                // Coordinates are narrowed from double to float, keeping roughly 7 significant
                // digits.
                subscription.setCoordinates(new float[]{(float) location.getLatitude(), (float) location.getLongitude()});
                return subscription;
            }
            default: {
                PermissionsManager permissionsManager = (PermissionsManager) this.first;
                String[] permissions = (String[]) this.second;
                // When the flag is false, no permission check runs and false is emitted directly.
                if (((Boolean) arg).booleanValue()) {
                    return PermissionsManager.createAnyOf(permissionsManager.checkPermissions(2, permissions), permissions);
                }
                return s7.p_2.d(Boolean.valueOf(false));
            }
        }
    }
}
