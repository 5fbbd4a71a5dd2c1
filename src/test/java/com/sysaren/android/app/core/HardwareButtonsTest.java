/*
 * Sends the phone's hardware button intents to the running core as broadcasts and checks what they
 * do. setUp installs the fake microphone, starts the core and waits until a new group is primary,
 * so every test has somewhere to talk. tearDown stops the host and removes the microphone. The
 * tests cover learn mode, where keys are only reported; the built-in buttons option, which turns
 * key intents into a talk; the persisted volume keys option; and a media button that replays the
 * last record, measured by the bytes ShadowAudioTrack sees written.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's own buttons: vendor PTT keys and media buttons, which reach the core's receiver as
 * broadcasts, and the volume keys option.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareButtonsTest {
	private SttServiceCore core;
	private SttChannel2 group;

	@Before
	public void setUp() throws Exception {
		Mic.install();
		core = AppHost.start();
		group = core.findGroupById(GroupJobTest.createGroup("Team", "", 0));
		AppHost.await(() -> core.getPrimaryGroupId() == group.getId());
	}

	@After
	public void tearDown() {
		AppHost.stop();
		Mic.uninstall();
	}

	private static void send(String action) {
		AppHost.app().sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to the registered receivers before send
		// returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void learnModeReportsTheKeysAndTheOptionMakesThemTalk() {
		// the OptBuiltinButtons screen is open: a key is shown there, not acted on
		ButtonReports reported = new ButtonReports();
		core.setIntParam("ParamPttBuiltinScanMode", 16);
		send("com.sonim.intent.action.PTT_KEY_DOWN");
		AppHost.await(() -> reported.get().equals("[1]"));
		// In learn mode the key down is reported as code 1, and the scan flags read 256 while the
		// key is held.
		assertEquals(256, core.getIntParam("ParamPttBuiltinScanFlags"));
		send("com.sonim.intent.action.PTT_KEY_UP");
		AppHost.await(() -> reported.get().equals("[1, 2]"));
		// After the key up the flags are back to 0.
		assertEquals(0, core.getIntParam("ParamPttBuiltinScanFlags"));
		assertNull(Mic.talk());
		core.setIntParam("ParamPttBuiltinScanMode", 0);

		// with the option on, the keys talk in the primary group
		core.setBoolParam("OptBuiltinButtonsEnabled", true);
		send("android.intent.action.PTT.down");
		AppHost.await(() -> Mic.talk() != null);
		SttAudioRecord talk = Mic.talk();
		assertEquals(group.getId(), talk.getChannelId());
		AppHost.await(() -> talk.getId() > 0 && talk.getRecordedCount() > 2);
		send("android.intent.action.PTT.up");
		AppHost.await(() -> Mic.talk() == null);
		assertEquals(talk.getId(), group.getCount());
		// The talk added no reports, because scan mode was back at 0.
		assertEquals("[1, 2]", reported.get());
	}

	@Test
	public void volumeKeysOptionIsKeptAndCanBeTurnedOff() throws Exception {
		assertFalse(MyApp.getService().getBoolParam("OptVolumeKeysEnabled"));
		assertTrue(MyApp.getService().setBoolParam("OptVolumeKeysEnabled", true));
		// The restart shows the option is persisted.
		AppHost.restart();
		assertTrue(MyApp.getService().getBoolParam("OptVolumeKeysEnabled"));
		assertTrue(MyApp.getService().setBoolParam("OptVolumeKeysEnabled", false));
		assertFalse(MyApp.getService().getBoolParam("OptVolumeKeysEnabled"));
	}

	@Test
	public void mediaButtonPlaysTheLastRecordAgain() {
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// A talk is recorded directly through the audio core, so there is a last record to
			// replay.
			assertTrue(core.getAudioCore().setTalking(true, 0));
			SttAudioRecord talk = group.startTalk(0, 1);
			AppHost.await(() -> talk.getId() > 0 && talk.getRecordedCount() > 2);
			talk.isEnabled(2);
			core.getAudioCore().setTalking(false, 0);
			// Playback starts only after the capture session has ended.
			AppHost.await(() -> AudioEngine.getActiveSession() == null);
			assertTrue(talk.startPlayback(0));
			// The first playback has to finish before the counter is reset, so any bytes counted
			// next come only from the media button.
			AppHost.await(() -> played.get() > 0 && AudioEngine.isIdle());

			played.set(0);
			Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
			button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			AppHost.app().sendBroadcast(button);
			AppHost.await(() -> played.get() > 0);
		} finally {
			// The audio data listener is static in ShadowAudioTrack, so it is removed even when an
			// await fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
