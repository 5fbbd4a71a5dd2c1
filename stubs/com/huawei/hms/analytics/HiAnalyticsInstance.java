// Stand-in for Huawei Analytics' instance (not served by the registry): there is no analytics
// service here, events are dropped.
package com.huawei.hms.analytics;

import android.os.Bundle;

public class HiAnalyticsInstance {
    HiAnalyticsInstance() {}

    public void onEvent(String name, Bundle params) {
    }
}
