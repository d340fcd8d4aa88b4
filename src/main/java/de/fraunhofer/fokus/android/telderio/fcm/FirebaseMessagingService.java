/*
 * Receives Firebase messaging callbacks. A new token is saved in the PushTokenStore singleton
 * before a registration task is queued. An incoming message's "GCMPayload" entry is parsed and
 * handed to PushMessageHandler.
 */
package de.fraunhofer.fokus.android.telderio.fcm;

import app.core.client.common.data.storage.PushTokenStore;
import app.core.client.common.data.tasks.RegistrationTask;
import app.core.client.common.data.tasks.TaskQueue;
import app.core.client.common.push.PushMessageHandler;

import c.d.b.o.b_2;

import de.fraunhofer.fokus.android.telderio.gcm.GCMPayload;

import h.a.a.d;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onCreate() {
        // The override adds nothing, but the superclass call must stay so the base service still
        // initialises.
        super.onCreate();
    }

    // Called with a new push token: store it and schedule a fresh registration.
    @Override
    public void a(String token) {
        // The token is stored before the task is queued.
        PushTokenStore.getInstance(FirebaseMessagingService.this).setToken(token);
        TaskQueue.getInstance().enqueue(RegistrationTask.create(FirebaseMessagingService.this));
    }

    // Called for an incoming push message; only messages carrying data are handled.
    @Override
    public void a(b_2 remoteMessage) {
        // A null message or an empty result from c() is skipped without any handling.
        if (remoteMessage != null && !remoteMessage.c().isEmpty()) {
            d.a("onMessageReceived: data " + remoteMessage.c());
            try {
                GCMPayload gcmPayload = GCMPayload.parse(remoteMessage.c().get("GCMPayload"));
                PushMessageHandler.handle(this, gcmPayload);
            } catch (Exception e) {
                d.c(e, "could not process remote message");
            }
        }
    }
}
