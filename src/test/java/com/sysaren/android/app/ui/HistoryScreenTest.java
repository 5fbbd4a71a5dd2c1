/*
 * Drives a group's history screen in a started core and its Robolectric activity, using records
 * and codecs built by AudioEngineTest's static helpers. The first test walks one screen through
 * playback, navigation, bookmarking, selection with deletion, marking heard and clearing. It
 * checks adapter items, record flags, files and the action bar along the way. The second test
 * checks that autoplay plays again after the history is left while the app was in the background.
 * tearDown releases the held speaker before stopping, so no audio write stays blocked.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.AudioEngineTest;
import com.sysaren.android.app.core.GroupJobTest;
import com.sysaren.android.app.core.SttAudioRecord;
import com.sysaren.android.app.core.SttChannel2;
import com.sysaren.android.app.core.SttServiceCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A group's history from its menu item: records, playback, navigation, bookmarks, selection, clearing. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    /**
     * Counted down by the test or by tearDown. Until then the slow listener blocks audio writes.
     */
    private final CountDownLatch speaker = new CountDownLatch(1);
    private final AtomicInteger writes = new AtomicInteger();
    // after a few blocks the speaker takes its time, while the test holds it
    private final ShadowAudioTrack.OnAudioDataWrittenListener slow = (track, data, format) -> {
        try {
            // The first five writes pass. Later ones wait up to 10 seconds for the latch.
            if (writes.incrementAndGet() > 5) speaker.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    };
    private FragmentHistory history;

    @After
    public void tearDown() {
        // Releases the speaker first, in case the test failed while it was held.
        speaker.countDown();
        ShadowAudioTrack.removeAudioDataListener(slow);
        Screen.close();
        AppHost.stop();
    }

    @Test
    public void recordsArePlayedNavigatedBookmarkedDeletedAndCleared() throws Exception {
        AudioEngineTest.addCodecs();
        Bundle b = new Bundle();
        b.putString("Name", "Crew");
        b.putString("User", "Ann");
        SttServiceCore core = AppHost.start();
        int id = MyApp.getService().createGroup(b);
        SttChannel2 group = core.findGroupById(id);
        // Speaker 0 keeps these records from autoplaying, so they stay unheard.
        group.setInt("Speaker", 0);
        long now = System.currentTimeMillis();
        // a is 20 minutes old, more than 5 minutes before r2 and c, which puts it in a block of
        // its own. c gets 20 blocks, so its playback reaches the slow listener's hold.
        SttAudioRecord a = AudioEngineTest.receive(AudioEngineTest.liveRecord(group, 1, now - 1200000), 3, 1);
        SttAudioRecord r2 = AudioEngineTest.receive(AudioEngineTest.liveRecord(group, 2, now - 120000), 3, 2);
        SttAudioRecord c = AudioEngineTest.receive(AudioEngineTest.liveRecord(group, 3, now - 60000), 20, 3);
        // a received record is unheard once its reception has ended
        AppHost.await(() -> !heard(a) && !heard(r2) && !heard(c));
        ActivityMain main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_channel_history, id, 0));
        history = (FragmentHistory) main.getSupportFragmentManager().getPrimaryNavigationFragment();
        // Three records plus one other list item make four.
        AppHost.await(() -> history.adapter.getItemCount() == 4);
        // The subtitle counts the three unheard records.
        assertEquals(main.getString(R.string.str_history_unheard_qty, 3), main.getSupportActionBar().getSubtitle());

        // a row's play button plays its record
        row(r2).findViewById(R.id.btn_play).performClick();
        AppHost.await(() -> heard(r2));
        assertFalse(heard(a) || heard(c));
        // previous and next go to the start of the block before and after (more than 5 minutes
        // apart), skip to the next unheard or bookmarked record
        AppHost.await(() -> item(r2).status == 0);
        // From r2, previous goes to a, the start of the earlier block.
        bar(R.id.btn_prev).performClick();
        assertTrue(item(a).isCurrent);
        bar(R.id.btn_next).performClick();
        assertTrue(item(r2).isCurrent);
        // Skip next passes from r2 to c, the next unheard record.
        bar(R.id.btn_skip_next).performClick();
        assertTrue(item(c).isCurrent);
        // play, and stop while it plays (the button stops instead while the newest record is active)
        AppHost.await(() -> (item(c).status & 0x14) == 0);
        // From the sixth write on, playback waits on the latch, so c is still playing when the
        // button is read.
        ShadowAudioTrack.addAudioDataListener(slow);
        bar(R.id.btn_play_stop).performClick();
        // Bit 4 of the status is set while c plays, and the button then offers stop.
        AppHost.await(() -> (item(c).status & 4) != 0);
        assertEquals(main.getString(R.string.tip_history_stop), bar(R.id.btn_play_stop).getContentDescription());
        bar(R.id.btn_play_stop).performClick();
        // Releasing the speaker lets the blocked write return after the stop.
        speaker.countDown();
        AppHost.await(() -> item(c).status == 0);
        assertEquals(main.getString(R.string.tip_history_play), bar(R.id.btn_play_stop).getContentDescription());

        // bookmark
        row(a).findViewById(R.id.btn_bookmark).performClick();
        AppHost.await(() -> item(a).bookmarked);
        // Bookmarking sets bit 4 of the stored record's flags.
        assertEquals(4, a.getRecord().flags & 4);

        // select two (a long click starts the selection) and delete them, with their files
        File[] files = {AudioEngineTest.fileOf(a), AudioEngineTest.fileOf(r2)};
        // The long click starts the selection, and a plain click then adds r2.
        row(a).performLongClick();
        row(r2).performClick();
        AppHost.await(() -> item(r2).isSelected);
        assertEquals(main.getString(R.string.str_history_selected_qty, 2), main.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.action_channel_delete_records);
        confirm(main);
        AppHost.await(() -> history.adapter.getItemCount() == 2);
        // Only c is left in the group's index list.
        assertArrayEquals(new int[]{c.getId()}, group.getIndices(0));
        assertFalse(files[0].exists() || files[1].exists());

        // mark all heard
        SttAudioRecord d = AudioEngineTest.receive(AudioEngineTest.liveRecord(group, 4, System.currentTimeMillis()), 3, 4);
        AppHost.await(() -> history.adapter.getItemCount() == 3 && !heard(d));
        shadowOf(main).clickMenuItem(R.id.action_channel_all_as_heard);
        AppHost.await(() -> heard(c) && heard(d));

        // clear
        shadowOf(main).clickMenuItem(R.id.action_channel_clear_history);
        confirm(main);
        // Only the non-record item remains, and the empty-history text shows.
        AppHost.await(() -> history.adapter.getItemCount() == 1);
        assertEquals(0, group.getIndices(0).length);
        assertTrue(Screen.texts(history.getView()).contains(main.getString(R.string.txt_no_history)));
    }

    // the history's stop button turns autoplay off; leaving the history turns it on again, also
    // after the app was in the background meanwhile
    @Test
    public void autoplayComesBackWhenTheHistoryIsLeft() throws Exception {
        AudioEngineTest.addCodecs();
        SttServiceCore core = AppHost.start();
        core.setBoolParam("OptAutoplayWoDelay", true);
        int id = GroupJobTest.createGroup("Crew", "", 0);
        ActivityMain main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_channel_history, id, 0));
        SttViewModel.getInstance().setCoreRecording(false);
        // The app goes to the background before the history is left.
        Screen.background();
        main.onBackPressed();
        AppHost.await(() -> !(main.getSupportFragmentManager().getPrimaryNavigationFragment() instanceof FragmentHistory));
        // A record received after leaving the history must now be played.
        SttAudioRecord r = AudioEngineTest.receive(AudioEngineTest.liveRecord(core.findGroupById(id), 1, System.currentTimeMillis()), 3, 1);
        // autoplay plays it (0x2000: played)
        AppHost.await(() -> (r.getRecord().flags & 0x2000) != 0);
    }

    private static boolean heard(SttAudioRecord r) {
        // Flag bit 8 marks a record unheard, so a record counts as heard when the bit is clear.
        return (r.getRecord().flags & 8) == 0;
    }

    /**
     * Searches the adapter by id on every call and returns null when the record has no item.
     */
    private SttViewModel.RecordItem item(SttAudioRecord r) {
        for (int i = 0; i < history.adapter.getItemCount(); i++) {
            SttViewModel.ListItem it = history.adapter.getItem(i);
            if (it instanceof SttViewModel.RecordItem && it.id == r.getId()) return (SttViewModel.RecordItem) it;
        }
        return null;
    }

    private View row(SttAudioRecord r) {
        for (int i = 0; i < history.adapter.getItemCount(); i++)
            if (history.adapter.getItem(i) == item(r)) return history.recyclerView.findViewHolderForAdapterPosition(i).itemView;
        return null;
    }

    private View bar(int id) {
        AppHost.await(() -> true);
        return history.getView().findViewById(id);
    }

    private static void confirm(ActivityMain main) {
        AppHost.await(() -> true);
        // Presses the positive button of each dialog fragment present. Each such dialog must be an
        // AlertDialog.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment)
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
    }
}
