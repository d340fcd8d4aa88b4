/*
 * Stand-in for Firebase Cloud Messaging (the push service can't be had here). It hands this app
 * instance a push token (kept in its preferences), announces a new token to the app's messaging
 * service, and delivers a message sent to a token to the service of the app holding it, by
 * starting the service that the manifest declares for com.google.firebase.MESSAGING_EVENT.
 */
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final Map<String, Context> apps = new HashMap<>();
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        final Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseMessaging(context);
        }
        return instance;
    }

    /** This app's token; the first call creates one and announces it to the messaging service. */
    public Task<String> getToken() {
        final SharedPreferences prefs = context.getSharedPreferences("firebase:messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        final boolean created = token == null;
        if (created) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        synchronized (FirebaseMessaging.class) {
            apps.put(token, context);
        }
        if (created) {
            deliver(context, new Intent().putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
        return Tasks.forResult(token);
    }

    /** The push service's side: sends data to the app holding the token; false if none does. */
    public static boolean send(String token, Map<String, String> data) {
        final Context target;
        synchronized (FirebaseMessaging.class) {
            target = apps.get(token);
        }
        if (target == null) {
            return false;
        }
        final Intent intent = new Intent();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return deliver(target, intent);
    }

    private static boolean deliver(Context context, Intent intent) {
        intent.setAction(FirebaseMessagingService.ACTION).setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        return context.startService(intent) != null;
    }
}
