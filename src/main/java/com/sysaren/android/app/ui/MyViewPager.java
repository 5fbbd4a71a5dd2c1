package com.sysaren.android.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * {@link ViewPager} subclass that adds conditional swipe-paging support
 * and uses a channel-specific {@link PagerAdapter} for dynamic page management.
 * The view pager hosts {@link FragmentChannel} instances to render the actual content.
 */
public class MyViewPager extends ViewPager
{
  /**
   * {@link PagerAdapter} implementation that maps channel IDs to page positions and manages
   * {@link FragmentChannel} fragments of the view pager.
   */
  static class ChannelPagerAdapter extends PagerAdapter
  {
    // Holds all created fragments at any time
    private final HashSet channels = new HashSet<FragmentChannel>();
    // Used for all {@link FragmentManager} operations like create/add/remove/commit refs to fragments
    private final FragmentManager fragmentManager;
    // Current transaction for all operations, or {@code null} if none
    private FragmentTransaction transaction = null;
    // Reference to the current primary fragment or {@code null} if not set (= paging hasn't started yet)
    private volatile FragmentChannel primaryChannel = null;
    // Maps (navigation list) position to channel id, used to map each position to a fragment instance from {@link #channels}
    private volatile ArrayList pageIds = new ArrayList<Integer>();
    // Whether newly instantiated channels get scheduleAccessibilityFocus called
    private boolean updatesPaused = false;

    /**
     * Creates a new adapter for the given fragment manager and populates {@link #pageIds} by
     * calling {@link #updatePages}.
     */
    ChannelPagerAdapter(FragmentManager fm)
    {
      fragmentManager = fm;
      // Without an SttViewModel, pageIds stays empty and the adapter reports zero pages.
      updatePages(null);
    }

    /**
     * Removes (existing) pages with stale channel IDs in a transaction. This is called by
     * {@link #finishUpdate}.
     * <p>The following pages are considered stale (and will be destroyed):</p><ul>
     * <li>The channel ID does not exist in {@link #pageIds}</li>
     * <li>{@link FragmentChannel#pendingState} is {@code 0}, {@link #pageIds} does not hold
     * exactly two pages and another fragment with that channel ID was already seen;
     * this is to remove duplicates</li></ul>
     */
    private void removeStaleChannels()
    {
      // Remove (existing) lookup channels with stale channel ids
      HashSet staleChannels = new HashSet<FragmentChannel>();
      // Which of two same-ID fragments counts as the duplicate depends on HashSet iteration order;
      // the first one seen is always kept.
      HashSet processedIds = new HashSet<Integer>();
      for(FragmentChannel c : (HashSet<FragmentChannel>)channels) {
        if(!pageIds.contains(c.channelId))
          staleChannels.add(c);
        else if(c.pendingState <= 0 && pageIds.size() != 2 && processedIds.contains(c.channelId))
          staleChannels.add(c); // inactive duplicate of an already seen channel ID
        processedIds.add(c.channelId);
      }
      // Stale fragments are collected first and removed after the loop, because removing from
      // channels while iterating it would throw ConcurrentModificationException.
      if(!staleChannels.isEmpty()) {
        if(transaction == null)
          transaction = fragmentManager.beginTransaction();
        for(Object it : staleChannels) {
          FragmentChannel fc = (FragmentChannel)it;
          // Reset state
          fc.setMenuVisibility(false);
          fc.setUserVisibleHint(false);
          // Remove
          channels.remove(fc);
          transaction.remove(fc);
        }
      }
    }

    /**
     * Searches for the best match to reuse <code>channelId</code> in {@link #channels}.
     * <p><em>Important:</em> This must only be called by {@link #instantiateItem(ViewGroup, int)}</p>
     *
     * @param channelId The ID to view as obtained from {@link #pageIds}
     *
     * @return The best match reuse fragment or {@code null} if a new one is needed
     */
    private FragmentChannel findReusableChannel(int channelId)
    {
      FragmentChannel reusableChannel = null;
      FragmentChannel backupChannel = null;
      for(FragmentChannel c : (HashSet<FragmentChannel>)channels) {
        // Check if a view with the same channel id exists
        if(channelId != c.channelId)
          continue;
        // With exactly two pages, the pages on both sides of the current one map to the same ID
        // (position % 2), so one channel may need two fragments.
        if(pageIds.size() != 2) {
          // Without two looping pages each channel has a single fragment
          reusableChannel = c;
          break;
        }
        if(backupChannel == null) {
          backupChannel = c;
          // Remember the first match and look for a second one
          continue;
        }
        // Use the match that is better suited for reuse
        reusableChannel = channelPriority(backupChannel) < channelPriority(c) ? c : backupChannel;
        break;
      }
      // channelPriority(null) is 10, so a lone match is reused only when it is on no page (15 or
      // 20); one on a page (0, 1, 5 or 8) yields null and a second fragment is created.
      if(pageIds.size() == 2 && backupChannel != null && reusableChannel == null)
        // A single match is only reused if it is not instantiated on a page, else a second fragment is needed
        reusableChannel = channelPriority(backupChannel) < channelPriority(null) ? null : backupChannel;
      return reusableChannel;
    }

    /**
     * Ranks how suitable a channel is for reuse by {@link #findReusableChannel}; higher numbers are preferred.
     */
    private int channelPriority(FragmentChannel channel)
    {
      // Bands: 0-1 on several pages, 5-8 on one page, 15-20 on none. Within each band a fragment
      // with a stub ranks lower, and 10 is the threshold used for a lone match.
      if(channel == null)
        return 10; // no channel

      if(channel.pendingState > 1)
        // instantiated on more than one page
        return channel.stub != null ? 0 : 1;

      if(channel.pendingState > 0)
        // currently displayed
        return channel.stub != null ? 5 : 8;

      // not instantiated on any page
      return channel.stub != null ? 15 : 20;
    }

    /**
     * {@inheritDoc}
     * This method decrements {@link FragmentChannel#pendingState}; once it drops to {@code 0} the
     * fragment is deactivated and its view hidden. The fragment stays in {@link #channels} for reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      FragmentChannel channel = (FragmentChannel)object;
      // Opened even when nothing is added, because finishUpdate() only runs removeStaleChannels and commits
      // while a transaction is set.
      if(transaction == null)
        transaction = fragmentManager.beginTransaction();

      // Take note of destroy and exit soon if no real destroy is triggered yet
      channel.pendingState--;
      if(channel.pendingState <= 0) {
        // For real destroy, ensure the fragment/view state is disconnected from lifecycle
        channel.setMenuVisibility(false);
        channel.setUserVisibleHint(false);
        // Hide the view until the fragment is reused
        View v = channel.getView();
        if(v != null)
          v.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * {@inheritDoc}
     * This method gets called when all changes have been made to the container to commit the whole
     * transaction of selected pages.
     */
    @Override
    public void finishUpdate(ViewGroup container)
    {
      try {
        if(transaction != null) {
          // Stale channels go into the same transaction right before the commit; clearing the
          // field makes the next update open a fresh one.
          removeStaleChannels();
          transaction.commitNowAllowingStateLoss();
          transaction = null;
        }
      }
      catch(Exception e) {
        // A failure here is logged, not thrown.
        MyApp.logError("SttMyViewPager", e);
      }
    }

    /**
     * {@inheritDoc}
     * Returns a large virtual count when there is more than one page, so that paging loops endlessly.
     */
    @Override
    public int getCount()
    {
      // Workaround to enable loop
      return pageIds.size() > 1 ? 1000000 : pageIds.size();
    }

    /**
     * {@inheritDoc}
     * Only the primary channel keeps its position, all other pages get re-created.
     */
    @Override
    public int getItemPosition(Object object)
    {
      int channelId;
      int currentChannelId;

      SttViewModel model = SttViewModel.getInstance();
      // Without a model every page is reported gone, so all of them get re-created.
      if(model == null)
        return POSITION_NONE;

      FragmentChannel channel = (FragmentChannel)object;
      channelId = channel.channelId;
      currentChannelId = model.getCurrentChannelId();
      // Anything but the primary fragment, or a primary whose channel is no longer current, gets
      // POSITION_NONE; the pager then calls destroyItem() and instantiateItem for that position.
      if(channel != primaryChannel || channelId != currentChannelId)
        return POSITION_NONE;

      // Return a position within the range for (virtual) position scrolling
      return positionForPage(channelId);
    }

    /**
     * {@inheritDoc}
     * Reuses a matching fragment or adds a new one for the channel at this position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      SttViewModel model = SttViewModel.getInstance();
      int channelId = pageIdAt(position);
      // Without a model, the current ID is taken as 0.
      int currentChannelId = model != null ? model.getCurrentChannelId() : 0;

      FragmentChannel channel;
      channel = findReusableChannel(channelId);
      if(channel != null) {
        // Reuse view and clear layout parameters
        View v = channel.getView();
        if(v != null) {
          // Fresh ViewPager.LayoutParams, so nothing from the page this view last filled carries
          // over.
          v.setLayoutParams(new LayoutParams());
          v.setVisibility(View.VISIBLE);
        }
      }
      else {
        if(transaction == null)
          transaction = fragmentManager.beginTransaction();
        channel = FragmentChannel.newInstance(channelId);
        // Set here because findReusableChannel, removeStaleChannels and saveState() all match fragments on
        // this field.
        channel.channelId = channelId;
        channel.setMenuVisibility(false);
        channel.setUserVisibleHint(false);
        // Track the new fragment so it can be reused or removed later
        channels.add(channel);
        transaction.add(container.getId(), channel);
      }
      // Paired with the decrement in destroyItem(); reuse ranking, beginUpdates and notifyChannels all read
      // this count.
      channel.pendingState++; // count of pages this fragment is instantiated on
      if(updatesPaused || channel.channelId == currentChannelId)
        channel.scheduleAccessibilityFocus();
      return channel;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return ((Fragment)object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
      // Replace the tracked fragments with the ones restored from the bundle
      if(state == null)
        return;
      Bundle bundle = (Bundle)state;
      bundle.setClassLoader(loader);
      // Tracked fragments are dropped first; each restored one starts at pendingState 0 because no
      // page holds it yet.
      channels.clear();
      for(String key : bundle.keySet()) {
        // Only the "f" and "x" keys written by saveState() hold fragments; any other key is skipped.
        if(!key.startsWith("f") && !key.startsWith("x"))
          continue;
        try {
          FragmentChannel channel = (FragmentChannel)fragmentManager.getFragment(bundle, key);
          if(channel != null) {
            channel.pendingState = 0; // re-align with this adapter
            channel.setMenuVisibility(false);
            channel.setUserVisibleHint(false);
            channels.add(channel);
          }
        }
        catch(Exception e) {
          // A key that fails to restore is logged and skipped, and the remaining keys still load.
          MyApp.logError("SttMyViewPager", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     * Saves the tracked fragments for which {@code isAdded()} holds; a second fragment of the same
     * channel gets an "x" key instead of an "f" key.
     */
    @Override
    public Parcelable saveState()
    {
      Bundle bundle;
      // Stays null when no fragment qualifies, so nothing is saved.
      bundle = null;
      for(FragmentChannel channel : (HashSet<FragmentChannel>)channels) {
        if(!channel.isAdded())
          continue;
        if(bundle == null)
          bundle = new Bundle();
        // With two fragments of one channel, e.g. ID 7, they are saved as "f7" and "x7".
        CharSequence prefix = (bundle.containsKey("f" + channel.channelId) ? "x" : "f");
        fragmentManager.putFragment(bundle, prefix.toString() + channel.channelId, channel);
      }
      return bundle;
    }

    /**
     * {@inheritDoc}
     * Activates the selected channel fragment and deactivates the previous one.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
      FragmentChannel channel = (FragmentChannel)object;
      // Selecting the same object again does nothing, so onBecamePrimary fires only on a change.
      if(channel != primaryChannel) {
        if(primaryChannel != null) {
          // Revert last primary channel fragment
          primaryChannel.setMenuVisibility(false);
          primaryChannel.setUserVisibleHint(false);
        }
        if(channel != null) {
          channel.setMenuVisibility(true);
          channel.setUserVisibleHint(true);
        }
        primaryChannel = channel;
        // Notify the newly selected channel
        if(channel != null)
          channel.onBecamePrimary();
      }
    }

    @Override
    public void startUpdate(ViewGroup container)
    {
      // instantiateItem adds fragments into the container by its ID, so a container without one is
      // rejected.
      if(container.getId() == View.NO_ID) {
        throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
      }
    }

    /**
     * Translates a view pager position to a channel ID.
     *
     * @param  position The view pager position
     *
     * @return The channel id or {@code -1} if invalid page
     */
    int pageIdAt(int position)
    {
      // Inverse of positionForPage
      int actualPosition = (pageIds.size() > 1 ? position % pageIds.size() : 0);
      // An empty list gives -1; with one page, every position maps to index 0.
      return pageIds.size() > 0 ? ((Integer)pageIds.get(actualPosition)).intValue() : -1;
    }

    /**
     * Returns the index of a channel ID in the page list.
     *
     * @param channelId The channel ID to map.
     *
     * @return The index in {@link #pageIds} or {@code -1} if not found
     */
    int indexOfPage(int channelId)
    {
      return pageIds.indexOf(channelId);
    }

    /**
     * An enhanced version of {@link #indexOfPage} for loop support.
     */
    int positionForPage(int channelId)
    {
      int position;
      position = pageIds.indexOf(channelId);
      // With 3 pages, 500000 % 3 is 2, so index 0 maps to 499998, and pageIdAt turns that back
      // into index 0. The pager thus starts in the middle of getCount()'s 1000000 and can page both ways.
      if(position < 0)
        return POSITION_NONE;
      else if(pageIds.size() > 1)
        // Return a position in the middle of the virtual range so paging can loop in both directions
        return 500000 - 500000 % pageIds.size() + position;
      else
        return 0;
    }

    /**
     * Returns the current {@link FragmentChannel} as previously selected.
     */
    FragmentChannel getPrimaryChannel()
    {
      return primaryChannel;
    }

    /**
     * Calls {@code scheduleAccessibilityFocus} on all instantiated channels and on every channel
     * instantiated until {@link #endUpdates} is called.
     */
    void beginUpdates()
    {
      // Only channels currently on a page are handled here; later ones are caught in
      // instantiateItem while updatesPaused is set.
      for(FragmentChannel channel : (HashSet<FragmentChannel>)channels) {
        if(channel.pendingState > 0)
          channel.scheduleAccessibilityFocus();
      }
      // Set state so that all newly created channel items are handled as well
      updatesPaused = true;
    }

    /**
     * Forwards the given state to all <em>instantiated</em> fragments; no new fragments will be created.
     *
     * @param state The state to forward
     */
    void notifyChannels(int state)
    {
      for(FragmentChannel channel : (HashSet<FragmentChannel>)channels) {
        if(channel.pendingState > 0)
          channel.onScrollIdleChanged(state);
      }
    }

    /**
     * Ends the mode started by {@link #beginUpdates}.
     */
    void endUpdates()
    {
      updatesPaused = false;
    }

    /**
     * Reconstructs the channel ID list to fill this pager and calls {@link #notifyDataSetChanged} if anything changed.
     * <em>Make sure to call this method before notifying change events.</em>
     *
     * @param  channels A valid channel list or {@code null}; the channel list of the
     *         {@link SttViewModel} will then be used instead
     *
     * @return {@code true} if channel IDs changed and change notification was triggered, {@code
     *         false} if everything stayed the same and no change notification was triggered
     */
    boolean updatePages(List channels)
    {
      SttViewModel model = SttViewModel.getInstance();
      if(model == null)
        return false;

      if(channels == null)
        channels = (List)model.getChannelsLive().getValue();

      // Built as a new list and swapped in whole, so readers of the volatile pageIds never see a
      // half-filled list.
      ArrayList newPageIds = new ArrayList<Integer>();
      if (channels != null) {
        for (Object item : channels)
          newPageIds.add(Integer.valueOf(((SttViewModel.ChannelItem) item).id));
      }

      // Compared element by element, so a reordering alone also counts as a change.
      boolean pagesChanged = !newPageIds.equals(pageIds);
      if(pagesChanged) {
        pageIds = newPageIds;
        notifyDataSetChanged();
      }

      return pagesChanged;
    }
  }

  // Enables / disables paging functionality
  private boolean pagingEnabled = true;

  public MyViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    try {
      // With paging off, touches are neither intercepted nor consumed, so child views still get
      // them while swiping does nothing.
      return this.pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
    catch(Exception e) {
      return true;
    }
  }

  @Override
  public void onRestoreInstanceState(Parcelable savedState)
  {
    // Remember previous primary channel
    int pos = getCurrentItem();
    // Restoring may change the current item
    super.onRestoreInstanceState(savedState);
    // Restore previous primary channel if changed
    if(getCurrentItem() != pos)
      setCurrentItem(pos, false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    try {
      return this.pagingEnabled ? super.onTouchEvent(event) : false;
    }
    catch(Exception e) {
      return true;
    }
  }

  @Override
  public void setAdapter(PagerAdapter adapter)
  {
    super.setAdapter(adapter);
    // Any adapter other than ChannelPagerAdapter fails this cast; null has already been passed on
    // to super.
    ChannelPagerAdapter pagerAdapter = (ChannelPagerAdapter)adapter;
    if(pagerAdapter == null)
      return;

    SttViewModel model = SttViewModel.getInstance();
    if(model == null)
      return;

    // Jumps without animation to the current channel in the middle of the virtual range.
    int position = pagerAdapter.positionForPage(model.getCurrentChannelId());
    if(position != getCurrentItem())
      setCurrentItem(position, false);
  }

  /**
   * Enables or disables swipe paging.
   */
  public void setPagingEnabled(boolean pagingEnabled)
  {
    this.pagingEnabled = pagingEnabled;
  }
}
