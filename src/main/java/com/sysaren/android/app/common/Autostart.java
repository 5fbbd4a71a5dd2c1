/*
 * A broadcast receiver whose onReceive reads the intent's action and does nothing more with it.
 */
package com.sysaren.android.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Autostart
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }

}
