/*
 * Connects the app to RuStore push messaging and routes tokens and incoming messages into MyApp.
 * init() builds the shared static client once, then hands it a RegistrationCallback. On success
 * that callback starts a second request whose String result TokenLogCallback sends as command 3,
 * the same route onNewToken uses. A thrown exception in init(), a rejected or failed registration,
 * and onError each set the client back to null, so isInitialized() turns false and the next init()
 * starts over.
 */
package com.sysaren.android.app.common;

import ii.f_2;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public class RustorePushProvider extends RuStoreMessagingService
{
    /**
     * Volatile because static calls and asynchronous callbacks both read and clear it; null means
     * not initialised.
     */
    private static volatile f_2 client = null;

    public static void init()
    {
        try
        {
            if (client == null)
            {
                client = new f_2();
                client.i(MyApp.getInstance(), "YOUR_RUSTORE_PROJECT_ID");
            }
            // Runs on every init() call, even when the client already existed.
            client.g(MyApp.getInstance()).f(new RegistrationCallback());
        }
        catch (Exception e)
        {
            MyApp.logError("SttPushProvider", e);
            client = null;
        }
    }

    public static boolean isInitialized() {return (client != null);}

    // Requests the push token once registration succeeds, otherwise drops the client
    static class RegistrationCallback implements ci.a_2
    {
        public void handleResult(bi.a_2 result)
        {
            try
            {
                if (result instanceof bi.a_2.a_3)
                {
                    client.h().f(new TokenLogCallback());
                }
                else
                {
                    bi.a_2.b_2 rejectResult = (bi.a_2.b_2)result;
                    if (null != rejectResult) rejectResult.a();
                    client = null;
                }
            }
            catch (Throwable e)
            {
                MyApp.logError("SttPushProvider", e);
            }

        }
        @Override public void onFailure(Throwable throwable)
        {
            client = null;
        }
        @Override public void onSuccess(Object result) {handleResult((bi.a_2)result);}
    }

    static class TokenLogCallback implements ci.a_2
    {
        public void logToken(String token)
        {
            MyApp.sendCommand(3, token);
        }

        @Override public void onFailure(Throwable throwable) {}
        @Override public void onSuccess(Object result) {logToken((String)result);}
    }

    @Override
    public void onNewToken(String newToken)
    {
        MyApp.sendCommand(3, newToken);
    }

    @Override
    public void onMessageReceived(aj.b_2 message)
    {
        MyApp.sendSettings(message.a());
    }

    @Override
    public void onError(List<zi.a_2> errors)
    {
        super.onError(errors);
        for (zi.a_2 error : errors)
        {
        }
        // Clearing the client after the base handler runs lets a later init() rebuild it from
        // scratch.
        client = null;
    }

    @Override
    public void onDeletedMessages() {}
}
