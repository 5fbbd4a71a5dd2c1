/*
 * Checks MyApp's static helpers directly, with no core or service started: deep-link parsing,
 * product ids, and duration and date text.
 */
package com.sysaren.android.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sysaren.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules MyApp's helpers hold for the service and the UI.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void deepLinkIdIsTheDParameterOfASysarenLink() {
		assertEquals("abc", MyApp.extractDeepLinkId("https://sysaren.app/Invitation?d=abc"));
		// The d parameter is found among other query parameters and ahead of a fragment, which is
		// not part of the value.
		assertEquals("abc", MyApp.extractDeepLinkId("https://sysaren.app/x?e=1&d=abc&f=2"));
		assertEquals("abc", MyApp.extractDeepLinkId("https://sysaren.app/x?d=abc#top"));
		// the parameter must follow the host
		assertNull(MyApp.extractDeepLinkId("https://example.org/?d=abc&u=sysaren.app"));
		// A parameter that merely ends in d, such as id, does not count.
		assertNull(MyApp.extractDeepLinkId("https://sysaren.app/x?id=abc"));
		assertNull(MyApp.extractDeepLinkId(null));
	}

	@Test
	public void productKinds() {
		// Each known product id maps to its kind number; an unknown one gives 0, even with a known
		// prefix.
		assertEquals(1, MyApp.getProductType("sysaren_premium2"));
		assertEquals(2, MyApp.getProductType("sysaren_subscription6m"));
		assertEquals(2, MyApp.getProductType("sysaren_anywhere"));
		assertEquals(4, MyApp.getProductType("sysaren_trial"));
		assertEquals(0, MyApp.getProductType("sysaren_premium3"));
	}

	@Test
	public void durations() {
		// 3725 s is 1 h 2 min 5 s; below an hour the hours are left out, and seconds always take
		// two digits.
		assertEquals("1:02:05", MyApp.formatDuration(ctx, 3725));
		assertEquals("2:05", MyApp.formatDuration(ctx, 125));
		assertEquals("0:09", MyApp.formatDuration(ctx, 9));
		// The human form uses the largest unit with one decimal, so 5400 s is 1.5 h and 90 s is
		// 1.5 min. Under a minute, the whole seconds are passed as a long.
		assertEquals(ctx.getString(R.string.str_n_hrs, "1.5"), MyApp.formatHumanDuration(ctx, 5400));
		assertEquals(ctx.getString(R.string.str_n_min, "1.5"), MyApp.formatHumanDuration(ctx, 90));
		assertEquals(ctx.getString(R.string.str_n_sec, 59L), MyApp.formatHumanDuration(ctx, 59));
	}

	@Test
	public void relativeDates() {
		long now = System.currentTimeMillis();
		long day = 24 * 3600 * 1000L;
		assertTrue(MyApp.isToday(now));
		assertFalse(MyApp.isToday(now - day));
		assertTrue(MyApp.isYesterday(now - day));
		assertEquals(ctx.getString(R.string.cap_today), MyApp.formatRelativeDate(ctx, now));
		assertEquals(ctx.getString(R.string.cap_yesterday), MyApp.formatRelativeDate(ctx, now - day));
		// With false, the worded form does not give the plain today caption for the current time.
		assertFalse(MyApp.formatRelativeDateWithWords(ctx, now, false).equals(ctx.getString(R.string.cap_today)));
	}
}
