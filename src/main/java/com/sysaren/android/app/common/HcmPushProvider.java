/*
 * Fetches and receives Huawei push tokens and messages. requestHcmToken reads the app id from the
 * AGConnect options and asks HmsInstanceId for a token on a new thread. The service callbacks
 * forward message data and refreshed tokens to MyApp.
 */
package com.sysaren.android.app.common;

import app.talk.circle.PushAvailability;

import android.util.Log;

import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HcmPushProvider
        extends HmsMessageService {

    public static void requestHcmToken() {
        // The lookup runs on its own thread, so the caller returns at once. Any Throwable is
        // logged under the SttPushProvider tag instead of being propagated.
        new Thread() {
            @Override
            public void run() {
                try {
                    AGConnectOptions connectOptions = new AGConnectOptionsBuilder().build(MyApp.getInstance());
                    String appId = connectOptions.getString("client/app_id");
                    String aaid = HmsInstanceId.getInstance(MyApp.getInstance()).getToken(appId, "HCM");
                    Log.i("SttPushProvider", "[PUSH] HCM got token");
                    MyApp.sendCommand(4, aaid);
                } catch (Throwable cause) {
                    MyApp.logError("SttPushProvider", cause);
                }
            }
        }.start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MyApp.sendSettings(message.getDataOfMap());
    }

    @Override
    public void onNewToken(String token) {
        // A refreshed token uses the same code 4 as requestHcmToken but is sent only when
        // PushAvailability reports that push is available.
        if (PushAvailability.isAvailable(MyApp.getInstance())) {
            MyApp.sendCommand(4, token);
        }
    }

}
