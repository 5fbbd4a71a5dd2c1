/*
 * Collects the BTN_CODE of every app event broadcast carrying the 1024 bit, in arrival order, so
 * that a test can compare the whole sequence as one string. It registers itself in its
 * constructor, so it must exist before the events are sent.
 */
package com.sysaren.android.app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sysaren.android.app.AppHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The button codes the core reports to the UI while a buttons screen is open (event 1024 with
 * BTN_CODE), as the UI's event receiver gets them.
 */
final class ButtonReports extends BroadcastReceiver {
	private final List<Integer> codes = new ArrayList<>();

	ButtonReports() {
		AppHost.app().registerReceiver(this, new IntentFilter("com.sysaren.android.app.EVENT"), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle params = intent.getBundleExtra("com.sysaren.android.app.PARAMS");
		// Events without the bit or without a params bundle are skipped; a bundle that lacks
		// BTN_CODE adds 0.
		if ((intent.getIntExtra("com.sysaren.android.app.CODE", 0) & 1024) != 0 && params != null) {
			codes.add(params.getInt("BTN_CODE"));
		}
	}

	String get() {
		return codes.toString();
	}
}
