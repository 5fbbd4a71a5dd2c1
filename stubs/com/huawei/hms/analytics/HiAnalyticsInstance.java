// Stand-in for Huawei Analytics' instance (not served by the registry): there is no analytics
// service here; each event is written to the log (tag "HiAnalytics") and goes no further.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

public class HiAnalyticsInstance {
    HiAnalyticsInstance() {}

    public void onEvent(String name, Bundle params) {
        Log.i("HiAnalytics", name + " " + params);
    }
}
