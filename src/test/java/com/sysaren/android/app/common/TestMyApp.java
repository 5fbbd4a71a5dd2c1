/*
 * Prepares preferences and providers in onCreate before handing over to MyApp.onCreate. MyApp
 * therefore already sees the loopback addresses, broadcasts turned off and its process's providers
 * created.
 */
package com.sysaren.android.app.common;

import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.sysaren.android.app.core.SttServiceCore;

/**
 * The Application of every Robolectric run (Robolectric takes "Test" + the manifest's
 * application class from the same package): before the app starts it points the server settings
 * at this machine, so no run reaches the addresses that the code has as defaults, keeps the LAN
 * announces off the broadcast addresses, and it starts the manifest's providers of this (the
 * main) process, as the system does before Application.onCreate (Robolectric creates a provider
 * only when it is first asked for).
 */
public class TestMyApp extends MyApp {
	@Override
	public void onCreate() {
		SttServiceCore.putStringPref(this, "ParamLastServerIp", "127.0.0.1:47800");
		SttServiceCore.putStringPref(this, "ParamLastServerIp6", "[::1]:47800");
		// LAN announces stay on loopback: none goes to the networks' broadcast addresses
		getSharedPreferences("sttSettings", 0).edit().putBoolean("ParamLanBroadcast", false).commit();
		try {
			for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				// Only providers of the main process are started; those declared for another
				// process, such as :svc, are left alone.
				if (getPackageName().equals(p.processName)) {
					ContentProviderClient client = getContentResolver().acquireContentProviderClient(p.authority);
					// Acquiring the client is what creates the provider; it is closed at once
					// because only the creation matters.
					if (client != null) client.close();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
