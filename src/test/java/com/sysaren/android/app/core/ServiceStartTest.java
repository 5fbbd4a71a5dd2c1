/*
 * Starts and restarts the app through AppHost and checks what the core keeps across a restart:
 * typed settings in the 'sttSettings' preferences and banner states. The settings and banner tests
 * change values through MyApp.getService(), call AppHost.restart(), and read them back, so they
 * check what is stored and not only what is in memory. The debug log test uses MyApp's static log
 * helpers directly and never starts the core.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs the app runs from its start, through MyApp's binder to the core.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void serviceStartsAndCoreThreadRuns() throws Exception {
		SttServiceCore core = AppHost.start();

		// MyApp's service is the very core object that AppHost started.
		assertSame(core, MyApp.getService());
		assertTrue(MyApp.getService().isTransportActive());
		// the core thread made its pass: not connected yet, but loaded and running
		assertEquals(10, MyApp.getService().getState());
		assertNotNull(SttServiceCore.getDbHelper());
	}

	@Test
	public void settingsComeBackAfterRestart() throws Exception {
		AppHost.start();
		// Each setter returns true when it changes the stored value.
		assertTrue(MyApp.getService().setBoolParam("OptSpeakerAlways", true));
		assertTrue(MyApp.getService().setIntParam("OptDayNight", 2));
		assertTrue(MyApp.getService().setLongParam("OptAutoCloseTimeout", 45000L));
		assertTrue(MyApp.getService().setStringParam("ParamLastServerIp", "127.0.0.1"));
		// the same value again is no change
		assertFalse(MyApp.getService().setIntParam("OptDayNight", 2));

		AppHost.restart();

		assertTrue(MyApp.getService().getBoolParam("OptSpeakerAlways"));
		assertEquals(2, MyApp.getService().getIntParam("OptDayNight"));
		assertEquals(45000L, MyApp.getService().getLongParam("OptAutoCloseTimeout"));
		assertEquals("127.0.0.1", MyApp.getService().getStringParam("ParamLastServerIp"));
		SharedPreferences prefs = AppHost.app().getSharedPreferences("sttSettings", Context.MODE_PRIVATE);
		// The stored keys differ from the parameter names: OptSpeakerAlways is kept as
		// FtrSpeakerAlways, and OptDayNight as FtrNight.
		assertTrue(prefs.getBoolean("FtrSpeakerAlways", false));
		assertEquals(2, prefs.getInt("FtrNight", 0));
	}

	@Test
	public void bannerStateIsKeptAcrossRestart() throws Exception {
		AppHost.start();
		// A banner code reads 0 until a state is set for it.
		assertEquals(0, MyApp.getService().getBannerState(2848));
		MyApp.getService().setBannerState(2848, 1);
		assertEquals(1, MyApp.getService().getBannerState(2848));
		// a code that is no banner has no state
		assertEquals(-1, MyApp.getService().getBannerState(2561));

		AppHost.restart();

		assertEquals(1, MyApp.getService().getBannerState(2848));
	}

	@Test
	public void debugLogIsWrittenReadAndTrimmed() {
		// No AppHost.start() here: the log helpers are called with no core running.
		MyApp.logDebug("SttTest", "first entry\n");
		MyApp.logError("SttTest", new IllegalStateException("second entry"));

		// A limit of 1 << 20 bytes is enough to read the whole log in this test; the log also
		// carries the appVer line.
		String log = new String(MyApp.readDebugLog(1 << 20));
		assertTrue(log.contains("appVer: 114015"));
		assertTrue(log.contains("first entry"));
		assertTrue(log.contains("java.lang.IllegalStateException: second entry"));

		// cut is the offset just past the first entry's text, so trimming there removes it and
		// keeps the second entry.
		int cut = log.indexOf("first entry") + "first entry".length();
		MyApp.trimDebugLog(cut);
		String rest = new String(MyApp.readDebugLog(1 << 20));
		assertFalse(rest.contains("first entry"));
		assertTrue(rest.contains("second entry"));
		// A read stops at the size asked for: 10 bytes of this text come back as a 10-character
		// string.
		assertEquals(10, new String(MyApp.readDebugLog(10)).length());
	}
}
