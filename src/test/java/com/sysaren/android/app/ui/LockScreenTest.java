/*
 * Checks how ActivityMain reacts to the intents that start it: one the core fires while the
 * keyguard is locked, and one carrying a group id and a record id. Each test builds the activity
 * through start. start keeps the controller so tearDown can pause, stop and destroy it before the
 * host stops. Two groups are created, so the asserted group is the second one rather than the
 * first.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.AudioEngineTest;
import com.sysaren.android.app.core.SttAudioRecord;
import com.sysaren.android.app.core.SttServiceCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ActivityMain started from the core's and the notifications' intents, over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private ActivityController<ActivityMain> controller;

    @After
    public void tearDown() {
        // controller stays null when a test fails before start, hence the check.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.stop();
    }

    @Test
    public void anInterruptOverTheLockScreenShowsItsGroupAndClosesByItself() throws Exception {
        SttServiceCore core = AppHost.start();
        group("Crew");
        int other = group("Other");
        // The keyguard is locked before the core fires its intent, so the activity is created in
        // the locked state.
        shadowOf((KeyguardManager) AppHost.app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // as a talk of the group does with OptOpenByPtt
        core.openMainActivity(5, other, 0);
        // The intent the core started is taken from the application's shadow and then built into a
        // real activity.
        ActivityMain main = start(shadowOf(AppHost.app()).getNextStartedActivity());

        assertTrue(main.getSupportFragmentManager().getPrimaryNavigationFragment() instanceof FragmentMain);
        assertEquals(other, SttViewModel.getInstance().getCurrentChannelId());
        int flags = main.getWindow().getAttributes().flags;
        // The test requires both window flags: one shows the activity over the lock screen and one
        // turns the screen on.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertTrue(SttViewModel.getInstance().isLockScreenMode());
        // it closes after OptAutoCloseTimeout
        assertFalse(main.isFinishing());
        AppHost.await(main::isFinishing);
        // Finishing also clears the show-when-locked flag.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void aRecordsIntentOpensTheHistoryOfItsGroupAtThatRecord() throws Exception {
        SttServiceCore core = AppHost.start();
        group("Crew");
        int other = group("Other");
        // Received into the second group. Its history then holds this record plus the one
        // non-record item, so the count is 2 and the record sits at position 1.
        SttAudioRecord record = AudioEngineTest.receive(AudioEngineTest.liveRecord(core.findGroupById(other), 1, System.currentTimeMillis()), 3, 1);
        Intent intent = new Intent(AppHost.app(), ActivityMain.class)
                .putExtra("com.sysaren.android.app.CHANNEL_ID", other)
                .putExtra("com.sysaren.android.app.RECORD_ID", record.getId());
        ActivityMain main = start(intent);

        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof FragmentHistory);
        assertEquals(other, ((FragmentHistory) shown).channelId);
        AppHost.await(() -> ((FragmentHistory) shown).adapter.getItemCount() == 2);
        assertTrue(((SttViewModel.RecordItem) ((FragmentHistory) shown).adapter.getItem(1)).isCurrent);
        // The keyguard isn't locked in this test, so this intent leaves lock-screen mode off.
        assertFalse(SttViewModel.getInstance().isLockScreenMode());
    }

    /**
     * Stores the controller in the field before returning, so tearDown can destroy this activity.
     */
    private ActivityMain start(Intent intent) {
        controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        AppHost.await(() -> true);
        return controller.get();
    }

    /**
     * Creates a group through the service with user Ann and returns its id.
     */
    private static int group(String name) throws Exception {
        Bundle b = new Bundle();
        b.putString("Name", name);
        b.putString("User", "Ann");
        return MyApp.getService().createGroup(b);
    }
}
