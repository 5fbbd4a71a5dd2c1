// Stand-in for Huawei AGConnect's options (not served by the registry): values of the app's
// agconnect-services.json by path ("client/app_id"), null when missing.
package com.huawei.agconnect;

import org.json.JSONObject;

public class AGConnectOptions {
    private final JSONObject config;

    AGConnectOptions(JSONObject config) {
        this.config = config;
    }

    public String getString(String path) {
        JSONObject node = config;
        String[] parts = path.split("/");
        for (int i = 0; node != null && i < parts.length - 1; i++) node = node.optJSONObject(parts[i]);
        return node != null && node.has(parts[parts.length - 1]) ? node.optString(parts[parts.length - 1]) : null;
    }
}
