/*
 * Forwards app events to Firebase Analytics through the MyApp.EventSink interface. The constructor
 * initialises Firebase, stores the instance in a static field and tags the user with a flavor
 * property; dispatchEvent drops events while that field is null, and both log rather than rethrow
 * any failure.
 */
package com.sysaren.android.app.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper implements MyApp.EventSink
{
    public FirebaseAnalyticsHelper(Context ctx)
    {
        try
        {
            com.google.firebase.FirebaseApp.initializeApp(MyApp.getInstance());
            analytics = FirebaseAnalytics.getInstance(ctx);
            analytics.setUserProperty("flavor", "rustore");
        }
        catch (Throwable e)
        {
            MyApp.logError("SttAnalyticsHelper", e);
        }
    }

    static FirebaseAnalytics analytics;

    @Override
    public void dispatchEvent(String evtName, Bundle bundle)
    {
        try
        {
            if (null != analytics) analytics.logEvent(evtName, bundle);
        }
        catch (Throwable e)
        {
            MyApp.logError("SttAnalyticsHelper", e);
        }
    }
}
