// Stand-in for Huawei HMS's push token client (not served by the registry), written from
// HcmPushProvider's calls. There is no HMS Core here to issue a token: getToken fails, unless a
// test has put HMS Core on the device with the token it issues (setDeviceToken, called only by
// tests).
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private static volatile String deviceToken = null;

    private HmsInstanceId() {}

    /** Called only by tests: HMS Core issues this token (null: no HMS Core). */
    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        String token = deviceToken;
        // Throws a plain Exception here, where HMS throws ApiException, which carries a status
        // code.
        if (token == null) throw new Exception("HMS Core is not available: no push token for " + appId + " / " + scope);
        return token;
    }
}
