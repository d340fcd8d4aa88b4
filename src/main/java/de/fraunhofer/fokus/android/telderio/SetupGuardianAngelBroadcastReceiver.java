/*
 * Re-registers location updates after the device boots or the app package is replaced, using
 * GuardianAngelService.requestLocationUpdates. The package-replaced path also stores a boolean
 * flag in the "kwrn:pref:id:flags" preferences. Intents with a null action, or with any other
 * action, are ignored.
 */
package de.fraunhofer.fokus.android.telderio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.fraunhofer.fokus.android.telderio.service.GuardianAngelService;

import app.log.Log2;

public class SetupGuardianAngelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check comes first because getAction() can return null, and calling equals on it
        // would throw.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log2.root.info("ACTION_BOOT_COMPLETED received");
                GuardianAngelService.requestLocationUpdates(context);
            } else if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                Log2.root.info("ACTION_MY_PACKAGE_REPLACED received");
                GuardianAngelService.requestLocationUpdates(context);
                Log2.root.debug("storing package replaced flag");
                SharedPreferences sharedPreferences = context.getSharedPreferences("kwrn:pref:id:flags", 0);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("kwrn:pref:key:package:replaced", true);
                // commit() writes the flag synchronously, so it is on disk before onReceive
                // returns and the process may be stopped.
                edit.commit();
            }
        }
    }
}
