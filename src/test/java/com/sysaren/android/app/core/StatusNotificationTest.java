/*
 * Checks the status notification of the running service by reading it from Robolectric's
 * NotificationManager shadow and inflating its content view. setUp installs the Mic hook and
 * creates two groups, then restarts so the core loads them, and waits until the service is in the
 * foreground and the notification has a title. The tests feed records as the transport does and
 * send actions straight to MyService.onStartCommand. They use AppHost.await for each effect
 * because the core applies the actions on its own thread.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.service.MyService;
import com.sysaren.android.app.ui.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * MyService's status notification: its unheard badge and the actions it takes as start commands.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {
	private SttServiceCore core;
	private SttChannel2 alpha;
	private SttChannel2 beta;
	private int nextStream = 100;

	@Before
	public void setUp() throws Exception {
		Mic.install();
		AppHost.start();
		GroupJobTest.createGroup("Alpha", "", 0);
		GroupJobTest.createGroup("Beta", "", 0);
		core = AppHost.restart();
		// Both conditions are awaited because status() is null until the service posts the
		// notification, and title() is empty until then.
		AppHost.await(() -> core.isForeground() && title().length() > 0);
		alpha = core.findGroupById(core.getPrimaryGroupId());
		// beta is whichever of the two group ids is not alpha's, so the test does not depend on
		// the order of getGroupIds().
		beta = core.findGroupById(core.getGroupIds()[0] == alpha.getId() ? core.getGroupIds()[1] : core.getGroupIds()[0]);
		alpha.setInt("Speaker", 0);
	}

	@After
	public void tearDown() {
		AppHost.stop();
		Mic.uninstall();
	}

	/**
	 * Looks the notification up by id 32 in the shadow, so it returns null before the service has
	 * posted it.
	 */
	private static Notification status() {
		return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(32);
	}

	private static String title() {
		Notification n = status();
		CharSequence t = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
		return t == null ? "" : t.toString();
	}

	/**
	 * Applies the RemoteViews to a throwaway FrameLayout to read the badge; a hidden badge counts
	 * as the empty string, which is what no unheard records gives.
	 */
	private static String badge() {
		Notification n = status();
		View v = n.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
		TextView badge = v.findViewById(R.id.badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/**
	 * Builds the action with the package prefix and adds the CHANNEL_ID and RECORD_ID extras only
	 * when groupId is nonzero, then calls onStartCommand directly on the running service instance.
	 */
	private static void action(String action, int groupId, int recordId) {
		Intent intent = new Intent(AppHost.app(), MyService.class).setAction("com.sysaren.android.app." + action);
		if (groupId != 0) {
			intent.putExtra("com.sysaren.android.app.CHANNEL_ID", groupId);
			intent.putExtra("com.sysaren.android.app.RECORD_ID", recordId);
		}
		AppHost.service().onStartCommand(intent, 0, 1);
	}

	// a record from another member, as the transport makes one: count blocks, ended or still live
	private SttAudioRecord receive(int count, boolean end) {
		// Each call takes a fresh stream id from nextStream (100, 101, ...), so the records in one
		// test stay apart.
		SttAudioRecord rec = new SttAudioRecord(alpha, nextStream++, 7, true, false, false, System.currentTimeMillis());
		alpha.addRecordToChannel(rec);
		rec.setSampleRate(16000);
		for (int i = 0; i < count; i++) {
			ByteBuffer frame = ByteBuffer.allocate(12);
			// The 12-byte buffer gets the record's header written into it before it goes in as
			// block i; blocks are numbered from 0.
			rec.writeHeader(frame.array(), 0, 12);
			rec.startReceiving(new AudioEngine.AudioBlock(rec, frame, i, false, 0, 0));
		}
		if (end) {
			// The end block carries no data and is numbered count, one past the last frame: for 3
			// frames, blocks 0 to 2, then end 3.
			rec.startReceiving(new AudioEngine.AudioBlock(rec, null, count, true, 0, 0));
		}
		return rec;
	}

	@Test
	public void theBadgeCountsUnheardRecordsAndTheRecordActionsPlayBookmarkAndStop() {
		SttAudioRecord first = receive(3, true);
		SttAudioRecord second = receive(3, true);
		// Two finished, unplayed records make the badge read 2; each replay below lowers it by
		// one.
		AppHost.await(() -> badge().equals("2"));

		action("REPLAY", alpha.getId(), first.getId());
		AppHost.await(() -> first.isPlayed() && badge().equals("1"));
		action("REPLAY_UNHEARD", alpha.getId(), second.getId());
		AppHost.await(() -> second.isPlayed() && badge().isEmpty());

		action("BOOKMARK", alpha.getId(), first.getId());
		// Bookmarking sets bit 4 in the flags of the record's stored row.
		assertEquals(4, first.getRecord().flags & 4);

		// a live record plays what it has and waits for the rest, until STOP
		SttAudioRecord live = receive(3, false);
		action("REPLAY", alpha.getId(), live.getId());
		AppHost.await(() -> AudioEngine.getPlayingUser() == live);
		action("STOP", alpha.getId(), live.getId());
		AppHost.await(() -> AudioEngine.getPlayingUser() == null);
	}

	@Test
	public void switchGroupShowsAnotherGroupDuringATalkAndOpenUiOpensIt() {
		// the notification shows the primary group, and during a talk the group picked by SWITCH_GROUP
		AppHost.await(() -> title().contains(alpha.getDisplayName()));
		// setTalking has to succeed before startTalk; SWITCH_GROUP with no group id then toggles
		// between the two groups, and with beta's id it goes straight to beta.
		assertTrue(core.getAudioCore().setTalking(true, 0));
		SttAudioRecord talk = alpha.startTalk(0, 1);
		AppHost.await(() -> Mic.talk() == talk);
		action("SWITCH_GROUP", 0, 0);
		AppHost.await(() -> title().contains(beta.getDisplayName()));
		action("SWITCH_GROUP", 0, 0);
		AppHost.await(() -> title().contains(alpha.getDisplayName()));
		action("SWITCH_GROUP", beta.getId(), 0);
		AppHost.await(() -> title().contains(beta.getDisplayName()));
		talk.isEnabled(2);
		core.getAudioCore().setTalking(false, 0);
		// Once the talk ends, the title goes back to the primary group, alpha.
		AppHost.await(() -> Mic.talk() == null && title().contains(alpha.getDisplayName()));

		action("OPEN_UI", beta.getId(), 0);
		// OPEN_UI starts ActivityMain with the chosen group's id in the CHANNEL_ID extra.
		Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
		assertEquals(beta.getId(), started.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0));
	}
}
