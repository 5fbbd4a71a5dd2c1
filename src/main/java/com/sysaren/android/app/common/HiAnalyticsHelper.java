/*
 * Sends app events to Huawei HiAnalytics through the MyApp.EventSink interface. The instance lives
 * in a static field that the constructor fills only while it is null, using the application
 * context, so later constructors reuse it. dispatchEvent skips events while the field is null, and
 * failures are logged, not thrown.
 */
package com.sysaren.android.app.common;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;

public class HiAnalyticsHelper implements MyApp.EventSink
{
    public HiAnalyticsHelper(Context ctx)
    {
        try
        {
            if (null == analytics)
            {
                analytics = HiAnalytics.getInstance(ctx.getApplicationContext());
            }
        }
        catch (Throwable e)
        {
            MyApp.logError("SttAnalyticsHelper", e);
        }
    }

    static HiAnalyticsInstance analytics;

    @Override
    public void dispatchEvent(String evtName, Bundle bundle)
    {
        try
        {
            if (null != analytics) analytics.onEvent(evtName, bundle);
        }
        catch (Throwable e)
        {
            MyApp.logError("SttAnalyticsHelper", e);
        }
    }
}
