/*
 * Keeps group, visible and flags under the object's lock so any thread may change them. Each
 * change posts apply to the main looper, and only apply adds, removes or refreshes the window to
 * match. start only picks the group and update decides whether it shows, so showing needs both
 * calls in that order, as handleParams does. Extra posted applies each read the latest state, so
 * they only repeat the same result.
 */
package com.sysaren.android.app.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttChannel2;
import com.sysaren.android.app.core.SttServiceCore;

/**
 * The quick group switcher that MyService keeps beside its notification: a window over other apps
 * (only with the SYSTEM_ALERT_WINDOW permission) with the group's name on its colour, a button to
 * the next group and a close button. The talk button opens it on the current group, a PTT event
 * with the UI not allowed opens it on the event's group, and a configuration change closes it.
 * While it is shown the core knows it (updateUiState's fourth value), so a group switch (its button,
 * or a PTT device's channel keys) changes the primary group at once, and the core's event brings
 * the switcher to the new group. Every change leaves a flag that MyService's next
 * refreshNotifications consumes to schedule a refresh.
 */
class GroupSwitcher implements View.OnClickListener {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null means active, even while the window is hidden.
	 */
	private SttChannel2 group = null;
	private boolean visible = false;
	/**
	 * Bit 1 marks any change since the last consumeFlags.
	 */
	private int flags = 0;
	// the window, on the main thread only
	private View view = null;

	synchronized boolean isActive() {
		return group != null;
	}

	/**
	 * A hidden switcher stays hidden here; only update changes visible.
	 */
	synchronized void start(SttChannel2 group) {
		this.group = group;
		flags |= 1;
		mainHandler.post(this::apply);
	}

	synchronized void stop() {
		// A stop on an idle switcher sets no flag and posts nothing.
		if (group != null) {
			group = null;
			visible = false;
			flags |= 1;
			mainHandler.post(this::apply);
		}
	}

	synchronized void reset() {
		stop();
	}

	// show (or hide) the switcher; animate is for the view and changes nothing here
	synchronized void update(boolean show, boolean animate) {
		// Showing needs a group, so update(true, ...) before start leaves visible false; an
		// unchanged value posts nothing.
		if (visible != (show && group != null)) {
			visible = show && group != null;
			flags |= 1;
			mainHandler.post(this::apply);
		}
	}

	// the event's extras: INTERRUPT, CHANNEL_ID and USER_ID
	void handleParams(Bundle params) {
		SttServiceCore core = SttServiceCore.getInstance();
		// OptNoQasWhenPtt: no quick access while a Bluetooth PTT button is connected
		if (core == null || core.getBoolParam("OptNoQasWhenPtt") && core.isBtPttConnected()) {
			return;
		}
		// A missing CHANNEL_ID reads as 0; an unknown id falls back to the last active group, and
		// with neither nothing changes.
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

	// on the main thread: the window follows the state
	private void apply() {
		SttServiceCore core = SttServiceCore.getInstance();
		Context context = MyApp.getInstance();
		SttChannel2 shown;
		synchronized (this) {
			shown = visible ? group : null;
		}
		// Without the overlay permission the state is kept, but the window is removed or never
		// added.
		if (core == null || context == null || !core.checkPermission("android.permission.SYSTEM_ALERT_WINDOW")) {
			shown = null;
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (shown != null && view == null) {
			view = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppThemeBase))
				.inflate(R.layout.overlay_group_switcher, null);
			view.findViewById(R.id.btn_next).setOnClickListener(this);
			view.findViewById(R.id.btn_close).setOnClickListener(this);
			// FLAG_NOT_FOCUSABLE leaves key input with the window below; from API 26 a window over
			// other apps must be TYPE_APPLICATION_OVERLAY.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			wm.addView(view, lp);
			// Tells the core the switcher is on screen; removal sends 0 in the same place.
			core.updateUiState(-1, -1, -1, 1, 0, -1);
		} else if (shown == null && view != null) {
			wm.removeView(view);
			view = null;
			if (core != null) {
				core.updateUiState(-1, -1, -1, 0, 0, -1);
			}
		}
		// Runs on every apply, so a new group's name and colour reach an existing window without
		// recreating it.
		if (view != null) {
			((TextView) view.findViewById(R.id.name)).setText(shown.getDisplayName());
			view.setBackgroundColor(context.getResources().getColor(MyApp.colorChannels[shown.getColorIndex()]));
		}
	}

	@Override
	public void onClick(View v) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (v.getId() == R.id.btn_next && core != null) {
			core.switchPrimaryGroup(1, 0);
		} else if (v.getId() == R.id.btn_close) {
			stop();
		}
	}
}
