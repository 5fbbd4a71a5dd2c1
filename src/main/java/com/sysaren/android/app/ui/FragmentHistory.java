/*
 * Shows one channel's message history as a list with day headers, plus a bottom bar of navigation
 * and play/stop buttons. The channel id comes from the arguments or saved state, and onCreate
 * looks the channel up in SttViewModel. onCreateView wires the views and observes the channel,
 * records and insets LiveData. Every channel or records change runs populateList, which rebuilds
 * the list, computes the button target indices, counts and scroll position, then calls onTick to
 * refresh tint, header, buttons and menu. Resume, pause and stop switch speaker mode, and
 * onDestroy turns core recording on unless state was saved.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// History fragment class
public class FragmentHistory extends Fragment implements MyApp.StateHooks, View.OnClickListener {
    // ViewIds
    MyRecyclerView recyclerView;
    View bottomBar;
    /**
     * The five bar buttons share this fragment as their click listener, and onClick tells them
     * apart by identity.
     */
    private ImageButton skipPrevButton;
    private ImageButton prevButton;
    private ImageButton playStopButton;
    private ImageButton nextButton;
    private ImageButton skipNextButton;

    // Instance data
    int channelId;

    /**
     * Looked up once in onCreate; populateList fetches its own fresh channel by id each time
     * instead of reading this field.
     */
    SttViewModel.ChannelItem channel = null;
    /**
     * Set by onSaveInstanceState and cleared in onCreate and onResume; onDestroy reads it.
     */
    boolean savingState = false;

    // State
    // Scroll position: a list index, or -1 unset, -2 kept, -3 at the end, -4 scrolled by the user
    int scrollPosition = -1;
    /**
     * Holds the size of the last record list populateList saw, so it counts all records, not only
     * unheard ones; updateMenuItems uses it to enable clearing history.
     */
    int unheardCount = 0;
    int selectedCount = 0;
    MyRecyclerView.ItemAdapter adapter = null;
    private SttViewModel.RecordItem playingRecord = null;
    private Menu menu;

    /**
     * Adapter positions in the built list (day headers included) that the four navigation buttons
     * jump to; -1 means none and disables the button.
     */
    private int skipPrevIndex = -1;
    private int prevIndex = -1;
    private int nextIndex = -1;
    private int skipNextIndex = -1;

    /**
     * focusId is stored as RECORD_ID, and onCreate makes it the channel's active record.
     */
    static FragmentHistory newInstance(int cid, final int focusId) {
        // The ids travel in the arguments Bundle, so they survive the system re-creating the
        // fragment.
        FragmentHistory fragment = new FragmentHistory();
        Bundle args = new Bundle();
        args.putInt("CHANNEL_ID", cid);
        args.putInt("RECORD_ID", focusId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only onSaveInstanceState sets this flag. It is reset here so onDestroy works again on a new instance.
        savingState = false;
        int recordId = -1;
        // On re-creation, recordId stays -1 so the channel's active record is not reset; the saved
        // scroll position is kept instead.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getInt("CHANNEL_ID");
            scrollPosition = savedInstanceState.getInt("SCROLL_POS");
        } else if (getArguments() != null) {
            channelId = getArguments().getInt("CHANNEL_ID");
            // Default 0 means arguments without RECORD_ID still call setActiveRecord with 0.
            recordId = getArguments().getInt("RECORD_ID", 0);
        }
        adapter = new MyRecyclerView.ItemAdapter();
        SttViewModel stt = SttViewModel.getInstance();
        if (stt != null) {
            channel = stt.getChannel(channelId);
            if (recordId != -1 && channel != null)
                channel.setActiveRecord(recordId, false);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_history, menu);
        this.menu = menu;
        // The menu may be created after the first onTick, so visibility is applied here too.
        updateMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_history, container, false);
        // RecyclerView
        recyclerView = view.findViewById(R.id.list);
        bottomBar = view.findViewById(R.id.bottomBar);
        skipPrevButton = view.findViewById(R.id.btn_skip_prev);
        prevButton = view.findViewById(R.id.btn_prev);
        playStopButton = view.findViewById(R.id.btn_play_stop);
        nextButton = view.findViewById(R.id.btn_next);
        skipNextButton = view.findViewById(R.id.btn_skip_next);
        TooltipCompat.setTooltipText(skipPrevButton, getResources().getString(R.string.tip_history_skip_prev));
        TooltipCompat.setTooltipText(prevButton, getResources().getString(R.string.tip_history_prev));
        TooltipCompat.setTooltipText(nextButton, getResources().getString(R.string.tip_history_next));
        TooltipCompat.setTooltipText(skipNextButton, getResources().getString(R.string.tip_history_skip_next));
        skipPrevButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playStopButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        skipNextButton.setOnClickListener(this);
        // Sharing FragmentMain's view pool lets row views be reused across the fragments that use
        // it.
        FragmentMain fragment = FragmentMain.getCurrentInstance();
        if (fragment != null)
            recyclerView.setRecycledViewPool(fragment.viewPool);
        recyclerView.setListener(new ListEvents());
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // Only a saved non-negative position is restored here; the special codes are handled in
        // populateList.
        if (scrollPosition >= 0)
            scrollToRecord(scrollPosition);
        final SttViewModel stt = SttViewModel.getInstance();
        if (stt != null) {
            // Observers are bound to the view lifecycle, so they stop with the view and are
            // re-registered on each onCreateView.
            stt.getChannelLive(channelId).observe(getViewLifecycleOwner(), new ChannelObserver());
            stt.getRecordsLive(channelId).observe(getViewLifecycleOwner(), new RecordsObserver());
            stt.getRectLive().observe(getViewLifecycleOwner(), new InsetsObserver());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped while the state is being saved
        if (!savingState) {
            // Once onSaveInstanceState has stored the state, onDestroy no longer turns core recording on.
            SttViewModel stt = SttViewModel.getInstance();
            if (stt != null)
                stt.setCoreRecording(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean isReady() {
        // Clears the message selection, if any
        if (selectedCount > 0 && channel != null) {
            channel.clearSelectedRecords();
            return true;
        }
        return false;
    }

    class ChannelObserver implements Observer<SttViewModel.ChannelItem> {
        @Override
        public void onChanged(SttViewModel.ChannelItem channelItem) {
            onChannelChanged(channelItem);
        }

        public void onChannelChanged(SttViewModel.ChannelItem item) {
            // A channel change rebuilds from the records LiveData's current value, since null
            // makes populateList fetch it.
            populateList(null);
        }
    }

    class RecordsObserver implements Observer<List<SttViewModel.RecordItem>> {
        @Override
        public void onChanged(List<SttViewModel.RecordItem> recordItems) {
            onRecordsChanged(recordItems);
        }

        // History of this channel
        public void onRecordsChanged(List<SttViewModel.RecordItem> list) {
            populateList(list);
        }
    }

    class InsetsObserver implements Observer<Rect> {
        @Override
        public void onChanged(Rect rect) {
            applyInsets(rect);
        }

        // Window insets are applied to the list and the bottom bar
        public void applyInsets(Rect insets) {
            AppCompatActivity activity = ActivityMain.getInstance();
            if (insets != null && recyclerView != null && activity != null) {
                // The list keeps the side insets plus an extra vertical gap, and only the bottom
                // bar takes the bottom inset, since it sits at the screen edge.
                int vertSpace = (int) activity.getResources().getDimension(R.dimen.listExtraVertSpace);
                recyclerView.setPadding(insets.left, vertSpace, insets.right, vertSpace);
                bottomBar.setPadding(insets.left, 0, insets.right, insets.bottom);
            }
        }
    }

    @Override
    public void onTick() {
        // Any exception is logged and the rest of the refresh is skipped.
        try {
            final SttViewModel stt = SttViewModel.getInstance();
            ActivityMain activityMain = (ActivityMain) getActivity();
            if (activityMain == null || stt == null)
                return;
            Resources res = activityMain.getResources();
            int colorId = stt.getCurrentColor();
            int color = res.getColor(colorId);
            // Tint both views
            recyclerView.setBackground(BackgroundTinter.listBackground(activityMain, color));
            bottomBar.setBackground(BackgroundTinter.barBackground(activityMain, color));
            // Update the activity header
            ActionBar actionBar = activityMain.getSupportActionBar();
            if (actionBar != null) {
                // With a selection, the header shows the selected count with no subtitle and a
                // close icon. Without one, the subtitle shows channel.lastSeenIndex as the unheard
                // count, only when it is above zero.
                boolean multiselect = selectedCount > 0;
                if (multiselect) {
                    actionBar.setTitle(res.getString(R.string.str_history_selected_qty, selectedCount));
                    actionBar.setSubtitle(null);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
                    activityMain.setToolbarColor(true, color);
                } else {
                    final int unreadRecords = (channel != null) ? channel.lastSeenIndex : 0;
                    actionBar.setTitle(R.string.cap_message_history);
                    actionBar.setSubtitle((unreadRecords > 0) ? res.getString(R.string.str_history_unheard_qty, unreadRecords) : null);
                    actionBar.setHomeAsUpIndicator(null);
                    activityMain.refreshToolbarColor(true);
                }
            }
            // Set button states
            skipPrevButton.setEnabled(skipPrevIndex != -1);
            prevButton.setEnabled(prevIndex != -1);
            nextButton.setEnabled(nextIndex != -1);
            skipNextButton.setEnabled(skipNextIndex != -1);
            final SttViewModel.RecordItem record = channel.getLatestRecord();
            int tooltipId;
            // Bits 0x14 of the latest record status select the stop state, in which the button is
            // always enabled; otherwise play is enabled only when populateList found a current
            // record.
            if (record != null && (record.status & 0x14) != 0) {
                playStopButton.setEnabled(true);
                playStopButton.setImageResource(R.drawable.ic_stop);
                tooltipId = R.string.tip_history_stop;
            } else {
                playStopButton.setEnabled(playingRecord != null);
                playStopButton.setImageResource(R.drawable.sel_play);
                tooltipId = R.string.tip_history_play;
            }
            String tooltip = res.getString(tooltipId);
            playStopButton.setContentDescription(tooltip);
            TooltipCompat.setTooltipText(playStopButton, tooltip);
            updateMenuItems();
        } catch (Exception e) {
            MyApp.logError("SttFrHistory", e);
        }
    }

    // Update the standard menu
    private void updateMenuItems() {
        if (menu == null)
            return;
        ActivityMain activity = (ActivityMain) getActivity();
        // In dual mode none of the three actions is shown; otherwise delete shows only with a
        // selection, and clear and mark-as-heard only without one.
        boolean dualMode = activity != null && activity.isDualMode();
        int unheard = (channel != null) ? channel.lastSeenIndex : 0;
        MenuItem item;
        item = menu.findItem(R.id.action_channel_delete_records);
        if (item != null) {
            item.setVisible(!dualMode && selectedCount > 0);
        }
        item = menu.findItem(R.id.action_channel_clear_history);
        if (item != null) {
            item.setVisible(!dualMode && selectedCount == 0);
            item.setEnabled(unheardCount > 0);
        }
        item = menu.findItem(R.id.action_channel_all_as_heard);
        if (item != null) {
            item.setVisible(!dualMode && selectedCount == 0);
            // Mark-as-heard is enabled by channel.lastSeenIndex, while clear history depends on
            // the record count above.
            item.setEnabled(unheard > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final ActivityMain activityMain = ActivityMain.getInstance();
            if (activityMain != null) {
                final int id = item.getItemId();
                if (id == R.id.action_channel_clear_history) {
                    // Show the dialog
                    activityMain.navigateTo("DlgClearHistory");
                    return true;
                } else if (id == R.id.action_channel_delete_records) {
                    // Show the dialog
                    activityMain.navigateTo("DlgDeleteMessages");
                    return true;
                } else if (id == R.id.action_channel_all_as_heard) {
                    // Without a channel this falls through and returns false, leaving the item
                    // unhandled.
                    if (channel != null) {
                        channel.resetNotifications();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttFrHistory", e);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Speaker mode is on only between onResume and onPause/onStop.
        SttViewModel stt = SttViewModel.getInstance();
        if (stt != null)
            stt.setSpeakerMode(false);
    }

    // A button is pressed
    @Override
    public void onClick(View view) {
        try {
            final SttViewModel stt = SttViewModel.getInstance();
            if (stt == null)
                return;
            // The latest record's status bits decide the mode: with bit 4 set (isNewest), a
            // navigation button labels the target record; otherwise it only scrolls there.
            final SttViewModel.RecordItem record = channel.getLatestRecord();
            int newIndex = -1;
            boolean isActive = false;
            boolean isNewest = false;
            boolean isActiveFirst = false;

            if (record != null) {
                isActive = (record.status & 0x14) != 0;
                isNewest = (record.status & 4) != 0;
                isActiveFirst = (record.status & 0x100) != 0;
            }
            if (view.equals(skipPrevButton)) {
                if (isNewest)
                    newIndex = skipPrevIndex;
                else
                    scrollToRecord(skipPrevIndex);
            } else if (view.equals(prevButton)) {
                if (isNewest)
                    newIndex = prevIndex;
                else
                    scrollToRecord(prevIndex);
            } else if (view.equals(playStopButton)) {
                // Play/stop either stops core recording when bits 0x14 are set, or labels the
                // current record with 1.
                if (isActive)
                    stt.setCoreRecording(false);
                else if (playingRecord != null)
                    playingRecord.setRecordLabel(1);
            } else if (view.equals(nextButton)) {
                if (isNewest)
                    newIndex = nextIndex;
                else
                    scrollToRecord(nextIndex);
            } else if (view.equals(skipNextButton)) {
                if (isNewest)
                    newIndex = skipNextIndex;
                else
                    scrollToRecord(skipNextIndex);
            }
            // newIndex stays -1 unless a navigation button ran with isNewest set and its target
            // exists; the label is 1 when status bit 0x100 is set, else 0.
            if (newIndex >= 0 && adapter != null) {
                final SttViewModel.RecordItem newRecord = (SttViewModel.RecordItem) adapter.getItem(newIndex);
                if (newRecord != null)
                    newRecord.setRecordLabel(isActiveFirst ? 1 : 0);
            }
        } catch (Exception e) {
            MyApp.logError("SttFrHistory", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed fragment is no longer being saved, so a later onDestroy will turn core
        // recording on again.
        savingState = false;
        SttViewModel stt = SttViewModel.getInstance();
        if (stt != null)
            stt.setSpeakerMode(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("CHANNEL_ID", channelId);
        outState.putInt("SCROLL_POS", scrollPosition);
        // Flag is raised before the base call so a following onDestroy sees it.
        savingState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        SttViewModel stt = SttViewModel.getInstance();
        if (stt != null)
            stt.setSpeakerMode(false);
    }

    // Events from the list view
    class ListEvents extends MyRecyclerView.ScrollCallback {
        @Override
        void onTouchReleased() {
            // Releasing a touch on the list calls setActiveRecord with 0 and true on the channel.
            if (channel != null)
                channel.setActiveRecord(0, true);
        }

        // Change in scrolling state
        @Override
        void onScrollStateChanged(int newState) {
            if (recyclerView == null)
                return;
            // At state 0 the position becomes -3 if the last item is fully visible, else -2; any
            // other state marks a user scroll (-4), which stops automatic scrolling in
            // populateList and scrollToRecord.
            if (newState == 0) {
                scrollPosition = recyclerView.getLastCompletelyVisiblePosition() >= adapter.getItemCount() - 1 ? -3 : -2;
            } else {
                scrollPosition = -4;
                // populateList hides the scroll bar before each submit; user scrolling shows it
                // again.
                recyclerView.setVerticalScrollBarEnabled(true);
            }
        }
    }

    // New contents in this channel
    void populateList(List<SttViewModel.RecordItem> list) {
        final SttViewModel stt = SttViewModel.getInstance();
        if (stt == null)
            return;
        final SttViewModel.ChannelItem channel = stt.getChannel(channelId);
        if (channel == null)
            return;
        if (list == null)
            list = (List) stt.getRecordsLive(channelId).getValue();
        if (list == null)
            return;
        List<SttViewModel.ListItem> entryList = new ArrayList<>();
        // Everything derived is reset before the scan, so a shorter or empty list leaves no stale
        // indices or counts.
        playingRecord = null;
        unheardCount = list.size();
        selectedCount = 0;
        skipPrevIndex = -1;
        prevIndex = -1;
        nextIndex = -1;
        skipNextIndex = -1;
        if (unheardCount > 0) {
            long prevRecordTime = 0;
            int firstIndex = -1;
            int activeIndex = -1;
            int newestIndex = -1;
            int currentDay = -1;
            // Records are scanned in list order. Trace with three same-day records A, B (current,
            // 1 min later) and C (unheard, 9 min later): header at 0; A at 1 gives prevIndex and
            // skipPrevIndex 1; B at 2 becomes playingRecord; C at 3 gives nextIndex and
            // skipNextIndex 3.
            for (final SttViewModel.RecordItem record : list) {
                // Calendar day
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(record.sentTime);
                // Only DAY_OF_YEAR is compared, so a header is added whenever it differs from the
                // previous record's.
                int date = calendar.get(Calendar.DAY_OF_YEAR);
                if (date != currentDay) {
                    entryList.add(new SttViewModel.PeerItem(record.sentTime, channel.colorIndex));
                    currentDay = date;
                }
                // Check whether enough time passed to move the play pointers
                final boolean lastInBlock = record.sentTime - prevRecordTime > 300000L;
                if (record.isSelected)
                    selectedCount++;
                // Indices are taken before the record is added, so each equals the record's own
                // position in entryList.
                if (firstIndex == -1)
                    firstIndex = entryList.size();
                newestIndex = entryList.size();
                if (playingRecord == null) {
                    if (record.isCurrent) {
                        playingRecord = record;
                        // A current record becomes the scroll target only when no position is set
                        // yet.
                        if (scrollPosition == -1)
                            scrollPosition = entryList.size();
                    } else {
                        if (lastInBlock)
                            prevIndex = entryList.size();
                        // In the past, go back to unread or bookmarked
                        if (skipPrevIndex == -1)
                            skipPrevIndex = entryList.size();
                        // Before the current record, prevIndex and skipPrevIndex keep moving
                        // forward, so they end on the last block start and the last unheard or
                        // bookmarked record before it.
                        if (record.unheard || record.bookmarked)
                            skipPrevIndex = entryList.size();
                    }
                } else {
                    // After the current record only the first qualifying record is taken for next
                    // and skip-next.
                    if (lastInBlock && nextIndex == -1)
                        nextIndex = entryList.size();
                    // In the future, return to unread or bookmarked
                    if (skipNextIndex == -1 && (record.unheard || record.bookmarked))
                        skipNextIndex = entryList.size();
                }
                if (record.isCurrent)
                    activeIndex = entryList.size();
                prevRecordTime = record.sentTime;
                // A record with status bit 4 that is not the current one is highlighted and
                // becomes the scroll target unless the user has scrolled.
                if ((record.status & 4) != 0) {
                    if (playingRecord != record) {
                        if (scrollPosition != -4)
                            scrollPosition = entryList.size();
                        record.setHighlighted(true);
                    }
                }
                entryList.add(record);
            }
            // With no current record, every record went to the previous-side branch, so next and
            // skip-next reuse those targets.
            if (playingRecord == null) {
                // No current record: next mirrors previous
                nextIndex = prevIndex;
                skipNextIndex = skipPrevIndex;
            }
            // Fall back to the first and the newest record
            if (skipPrevIndex == -1 && activeIndex != firstIndex)
                skipPrevIndex = firstIndex;
            if (skipNextIndex == -1 && activeIndex != newestIndex)
                skipNextIndex = newestIndex;
        } else {
            final String empty = getResources().getString(R.string.txt_no_history);
            // An empty history shows a single label row instead of records.
            entryList.add(new SttViewModel.LabelItem(-400, empty));
        }
        if (adapter != null) {
            if (recyclerView != null)
                recyclerView.setVerticalScrollBarEnabled(false);
            adapter.submitList(entryList);
        }
        // The channel's pendingNotices is set to the number of selected records.
        channel.pendingNotices = selectedCount;
        // Scroll to the last point, or the selected, if any
        if (recyclerView != null) {
            // A concrete position is scrolled to once, then turned into -2 or -3 depending on
            // whether it was the last row; -1 or -3 scrolls to the end; -2 and -4 leave the list
            // where it is.
            if (scrollPosition >= 0) {
                recyclerView.ensureVisible(scrollPosition, true);
                scrollPosition = scrollPosition < entryList.size() - 1 ? -2 : -3;
            } else if (scrollPosition == -1 || scrollPosition == -3) {
                recyclerView.ensureVisible(entryList.size() - 1, true);
                scrollPosition = -3;
            }
        }
        // Update strings and icons
        onTick();
    }

    private void scrollToRecord(int index) {
        try {
            // Negative indices, such as a button with no target, do nothing.
            if (recyclerView != null && adapter != null && index >= 0) {
                final SttViewModel.ListItem item = adapter.getItem(index);
                // Type 1 is a record
                if (item != null && item.getType() == 1 && !((SttViewModel.RecordItem) item).isCurrent) {
                    ((SttViewModel.RecordItem) item).setHighlighted(true);
                    final MyRecyclerView.RecordViewHolder viewHolder = (MyRecyclerView.RecordViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder != null)
                        viewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
                // After a user scroll (-4) the list is not moved. Otherwise, with 6 items, index 5
                // sets -3 and index 4 sets -2.
                if (scrollPosition != -4) {
                    recyclerView.ensureVisible(index, true);
                    scrollPosition = index < adapter.getItemCount() - 1 ? -2 : -3;
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttFrHistory", e);
        }
    }
}
