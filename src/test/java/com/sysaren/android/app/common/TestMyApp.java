package com.sysaren.android.app.common;

import com.sysaren.android.app.core.SttServiceCore;

/**
 * The Application of every Robolectric run (Robolectric takes "Test" + the manifest's
 * application class from the same package): before the app starts it points the server settings
 * at this machine, so no run reaches the addresses that the code has as defaults.
 */
public class TestMyApp extends MyApp {
	@Override
	public void onCreate() {
		SttServiceCore.putStringPref(this, "ParamLastServerIp", "127.0.0.1:47800");
		SttServiceCore.putStringPref(this, "ParamLastServerIp6", "[::1]:47800");
		super.onCreate();
	}
}
