/*
 * Exercises groups made through the service's createGroup, with the bundle the UI's Create screen
 * fills in. It checks what must survive AppHost.restart(): the group list, name, password and
 * colour, and a deletion. It also checks the foreground status notification, the three-group limit
 * that a purchase lifts, and banner codes that carry a group id above their low 12 bits. Other
 * tests reuse createGroup to get a group, and tearDown stops the host so each test starts fresh.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Groups made through ISttService's create call, as the UI makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
	@After
	public void tearDown() {
		AppHost.stop();
	}

	// a group made as the Create screen makes it (the other tests use it too)
	public static int createGroup(String name, String password, int color) throws Exception {
		Bundle b = new Bundle();
		b.putString("Name", name);
		b.putString("User", "Me");
		b.putString("Password", password);
		// The colour goes in as text; after a restart getInt("ColorIndex") reads it back as a
		// number.
		b.putString("ColorIndex", String.valueOf(color));
		return MyApp.getService().createGroup(b);
	}

	@Test
	public void groupIsCreatedKeptAcrossRestartAndDeleted() throws Exception {
		AppHost.start();
		int id = createGroup("Team", "secret", 4);
		assertTrue(id > 0);
		assertArrayEquals(new int[]{id}, MyApp.getService().getGroupIds());
		// The group's name comes back as the tag of its channel settings.
		assertEquals("Team", MyApp.getService().getGroup(id).getChannelSettings().tag);

		AppHost.restart();

		assertArrayEquals(new int[]{id}, MyApp.getService().getGroupIds());
		SttChannel group = MyApp.getService().getGroup(id);
		assertEquals("Team", group.getChannelSettings().tag);
		// After the restart the group is loaded from storage, so this shows the password was
		// persisted.
		assertEquals("secret", group.getValue("Password"));
		assertEquals(4, group.getInt("ColorIndex"));

		assertTrue(group.deleteGroup());
		assertEquals(0, MyApp.getService().getGroupIds().length);
		assertNull(MyApp.getService().getGroup(id));

		AppHost.restart();

		// The second restart shows the deletion was persisted too.
		assertEquals(0, MyApp.getService().getGroupIds().length);
	}

	@Test
	public void serviceRunsInTheForegroundWithItsStatusNotification() throws Exception {
		AppHost.start();
		createGroup("Team", "", 2);
		AppHost.restart();

		SttServiceCore core = SttServiceCore.getInstance();
		// the status notification is posted by startForeground and then updated in place
		NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
		// The notification is posted asynchronously. The test polls until the service is in the
		// foreground and the notification under the last foreground id has a title naming the
		// group.
		AppHost.await(() -> core.isForeground() && shadowOf(AppHost.service()).getLastForegroundNotification() != null
				&& title(shadowOf(nm).getNotification(shadowOf(AppHost.service()).getLastForegroundNotificationId())).contains("Team"));
		Notification ntf = shadowOf(AppHost.service()).getLastForegroundNotification();
		assertEquals("com.sysaren.android.app.NTF_STATUS_4", ntf.getChannelId());
	}

	private static String title(Notification ntf) {
		// A null notification or title becomes "", so contains() can run while the notification is
		// not yet there.
		CharSequence title = ntf == null ? null : ntf.extras.getCharSequence(Notification.EXTRA_TITLE);
		return title == null ? "" : title.toString();
	}

	@Test
	public void freeGroupLimitIsThree() throws Exception {
		SttServiceCore core = AppHost.start();
		createGroup("A", "", 0);
		createGroup("B", "", 1);
		// Two groups still allow more; the third reaches the limit.
		assertTrue(MyApp.getService().getBoolParam("ParamCanHaveMoreGroups"));
		createGroup("C", "", 2);
		assertFalse(MyApp.getService().getBoolParam("ParamCanHaveMoreGroups"));

		// any purchase lifts the limit
		core.updatePv(1, 0, null);
		assertTrue(MyApp.getService().getBoolParam("ParamCanHaveMoreGroups"));
	}

	@Test
	public void bannerCodesCarryTheGroupInTheUpperBits() throws Exception {
		AppHost.start();
		int id = createGroup("Team", "", 0);
		// 2178 is below 4096, so it fits in the low 12 bits with the group id above them; id 1
		// would give 4096 + 2178 = 6274.
		int code = (id << 12) | 2178;

		// A banner that was never set reads 0 for a known group.
		assertEquals(0, MyApp.getService().getBannerState(code));
		MyApp.getService().setBannerState(code, 1);
		assertEquals(1, MyApp.getService().getBannerState(code));
		// the same banner without a group is none of the core's own
		assertEquals(-1, MyApp.getService().getBannerState(2178));
		// an unknown group has no banners
		assertEquals(-1, MyApp.getService().getBannerState(((id + 1) << 12) | 2178));
		// Querying banners for a bogus group leaves the real group in place.
		assertNotNull(MyApp.getService().getGroup(id));
	}
}
