// Stand-in for Huawei HMS's push token client (not served by the registry), written from
// HcmPushProvider's calls. There is no HMS Core here to issue a token: getToken always fails.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {}

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        throw new Exception("HMS Core is not available: no push token for " + appId + " / " + scope);
    }
}
