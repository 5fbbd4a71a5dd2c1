/*
 * Checks the overlay group switcher from a hardware PTT press until it closes. The test installs
 * the Mic hook, allows overlays in Robolectric's settings and creates two groups. It then sends
 * the PTT down broadcast and reads the overlay from the shadow WindowManager's view list. The next
 * and close buttons are clicked on that view, and their effects on the primary group and the USB
 * audio flag are awaited, because the core applies them on its own thread.
 */
package com.sysaren.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.core.GroupJobTest;
import com.sysaren.android.app.core.Mic;
import com.sysaren.android.app.core.SttServiceCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The quick group switcher: a PTT talk with the UI away opens it over other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSwitcherTest {
	@After
	public void tearDown() {
		AppHost.stop();
		Mic.uninstall();
	}

	/**
	 * Returns the views added to the window manager in order; the switcher is the only one, so
	 * index 0 is always it.
	 */
	private static List<View> windows() {
		WindowManager wm = (WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static String shownGroup() {
		// Reads the group name that the overlay currently shows.
		return ((TextView) windows().get(0).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void aPttTalkOpensTheSwitcherWhichSwitchesTheGroupAndCloses() throws Exception {
		Mic.install();
		ShadowSettings.setCanDrawOverlays(true);
		SttServiceCore core = AppHost.start();
		GroupJobTest.createGroup("Alpha", "", 0);
		GroupJobTest.createGroup("Beta", "", 0);
		AppHost.await(() -> core.getPrimaryGroupId() > 0);
		int first = core.getPrimaryGroupId();
		String firstName = core.findGroupById(first).getDisplayName();
		core.setBoolParam("OptBuiltinButtonsEnabled", true);

		AppHost.app().sendBroadcast(new Intent("android.intent.action.PTT.down"));
		AppHost.await(() -> windows().size() == 1);
		assertEquals(firstName, shownGroup());
		// While the switcher is open the core reports USB audio as on; closing it turns that off
		// again.
		assertTrue(core.isUsbAudio());

		windows().get(0).findViewById(R.id.btn_next).performClick();
		// Next moves the primary group away from first, and the overlay's name follows the new
		// primary group.
		AppHost.await(() -> core.getPrimaryGroupId() != first && !shownGroup().equals(firstName));
		assertEquals(core.findGroupById(core.getPrimaryGroupId()).getDisplayName(), shownGroup());
		assertNotEquals(firstName, shownGroup());

		windows().get(0).findViewById(R.id.btn_close).performClick();
		AppHost.await(() -> windows().isEmpty());
		assertFalse(core.isUsbAudio());
		// PTT up ends the talk that PTT down began, after which the Mic hook reports no talk.
		AppHost.app().sendBroadcast(new Intent("android.intent.action.PTT.up"));
		AppHost.await(() -> Mic.talk() == null);
	}
}
