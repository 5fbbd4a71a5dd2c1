// Stand-in for the RuStore push client's service base class (the SDK is not served): the service
// that the store's push delivers messages, new tokens and errors to. Nothing delivers here.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class RuStoreMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(aj.b_2 message) {
    }

    public void onError(List<zi.a_2> errors) {
    }

    public void onDeletedMessages() {
    }
}
