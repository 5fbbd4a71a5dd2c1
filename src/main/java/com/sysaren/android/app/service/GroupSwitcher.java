package com.sysaren.android.app.service;

import android.os.Bundle;

import com.sysaren.android.app.core.SttChannel2;
import com.sysaren.android.app.core.SttServiceCore;

/**
 * The quick group switcher that MyService keeps beside its notification: the talk button opens
 * it on the current group, a PTT event with the UI not allowed opens it on the event's group, and
 * a configuration change closes it. Every change leaves a flag that MyService's next
 * refreshNotifications consumes to schedule a refresh.
 */
class GroupSwitcher {
	private SttChannel2 group = null;
	private boolean visible = false;
	private int flags = 0;

	synchronized boolean isActive() {
		return group != null;
	}

	synchronized void start(SttChannel2 group) {
		this.group = group;
		flags |= 1;
	}

	synchronized void stop() {
		if (group != null) {
			group = null;
			visible = false;
			flags |= 1;
		}
	}

	synchronized void reset() {
		stop();
	}

	// show (or hide) the switcher; animate is for the view and changes nothing here
	synchronized void update(boolean show, boolean animate) {
		if (visible != (show && group != null)) {
			visible = show && group != null;
			flags |= 1;
		}
	}

	// the event's extras: INTERRUPT, CHANNEL_ID and USER_ID
	void handleParams(Bundle params) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core == null) {
			return;
		}
		SttChannel2 target = core.findGroupById(params.getInt("com.sysaren.android.app.CHANNEL_ID", 0));
		if (target == null) {
			target = core.getLastActiveGroup();
		}
		if (target != null) {
			start(target);
			update(true, false);
		}
	}

	synchronized int consumeFlags() {
		int f = flags;
		flags = 0;
		return f;
	}
}
