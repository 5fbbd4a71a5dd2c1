/*
 * Connects the app to Firebase Cloud Messaging. registerFcmToken initialises PushConfig and asks
 * Firebase for the current token, and the result arrives in FcmTokenListener. Refreshed tokens and
 * incoming message data are handed to MyApp.
 */
package com.sysaren.android.app.common;

import app.talk.circle.PushConfig;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FcmPushProvider
        extends FirebaseMessagingService {

    /* Register to Google FCM */
    public static void registerFcmToken() {
        // Any exception thrown while initialising or requesting the token is caught and ignored,
        // so callers get no error signal.
        try {
            PushConfig.initialize(MyApp.getInstance());
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new FcmTokenListener());
        } catch (Exception e) {
            /* do nothing */
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MyApp.sendSettings(message.getData());
    }

    @Override
    public void onNewToken(String token) {
        // A refreshed token is passed on with code 0 only while PushConfig reports push as
        // enabled.
        if (PushConfig.isEnabled(MyApp.getInstance())) {
            MyApp.sendCommand(0, token);
        }
    }

    static class FcmTokenListener
            implements OnCompleteListener<String> {
        @Override
        public void onComplete(Task<String> task) {
            if (!task.isSuccessful()) {
                return;
            }
            // Get new FCM registration token
            String token = (String) task.getResult();
            // The token obtained through registerFcmToken goes out with the same code 0, but
            // without the enabled check that onNewToken applies.
            MyApp.sendCommand(0, token);
        }
    }
}
