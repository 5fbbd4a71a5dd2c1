/*
 * Shows a bottom-anchored list of records, users, group search results, plate rows, header rows
 * and text rows, each built by a view holder chosen from the item's type. Lists arrive through
 * ItemAdapter.submitList, which diffs them against the current items using cached hash codes and
 * stable ids, and can hold updates back while pending mode is on. The list reports layout
 * completion, scroll state changes and taps released over empty space to one ScrollCallback, which
 * the adapter also copies into each new holder so user rows can decide whether to animate their
 * expansion. A divider decoration adds a gap and a thin line between adjacent records with a large
 * gap in send time. Touch handling can be switched off, and some exceptions from touch handling
 * and layout are swallowed rather than propagated.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.List;

public class MyRecyclerView extends RecyclerView{
	/**
	 * Kept so the visible-position helpers can query it directly; it is the same instance the
	 * constructor installs.
	 */
	private final LinearLayoutManager layoutManager;
	/**
	 * When false, onTouchEvent and onInterceptTouchEvent return false without calling the
	 * superclass, so the list neither scrolls nor claims gestures.
	 */
	private boolean scrollEnabled=true;
	/**
	 * Package-visible so MyLinearLayoutManager and onCreateViewHolder can read it; holders get a
	 * copy at creation, so a later setListener call does not reach holders that already exist.
	 */
	ScrollCallback listener=null;
	// set when a touch starts outside of any item (or on an item of view type 4)
	private boolean touchActive=false;

	/**
	 * Callbacks from the list to its owner. Only onTouchReleased and onScrollStateChanged must be
	 * implemented; onLayoutCompleted defaults to doing nothing and canScrollMore to false, which
	 * makes user rows jump to their new height instead of animating.
	 */
	abstract static class ScrollCallback{
		void onLayoutCompleted(){}
		abstract void onTouchReleased();
		boolean canScrollMore(){return false;}
		abstract void onScrollStateChanged(int newState);
	}
	/**
	 * Stacking from the end anchors content to the bottom, so a short list sits at the bottom edge
	 * and items at the end stay in view. setHasFixedSize tells RecyclerView that adapter changes
	 * do not alter the list's own size, so updates do not force the parent to relayout.
	 */
	public MyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		layoutManager=new MyLinearLayoutManager(context);
		layoutManager.setStackFromEnd(true);
		setLayoutManager(layoutManager);
		addItemDecoration(new DividerDecoration(context));
		setHasFixedSize(true);
	}
	/**
	 * When no item is completely visible, both ends are NO_POSITION (-1), so only -1 itself passes
	 * and every real position returns false.
	 */
	public boolean isPositionCompletelyVisible(int position){
		int first=getFirstCompletelyVisiblePosition();
		int last=getLastCompletelyVisiblePosition();
		return position>=first && position<=last;
	}
	/**
	 * delta is how many positions the target lies outside the completely visible range; e.g.
	 * first=10, last=15 and position=7 give delta 3, while position 12 gives 0 and nothing
	 * scrolls. If nothing is completely visible, both bounds are -1, so any position from 0 up
	 * yields a positive delta and a scroll.
	 */
	public void ensureVisible(int position, boolean animate){
		int firstVisible=getFirstCompletelyVisiblePosition();
		int lastVisible=getLastCompletelyVisiblePosition();
		int delta=0;
		if(position<firstVisible){
			delta=firstVisible-position;
		}
		if(position>lastVisible){
			delta=position-lastVisible;
		}
		if(delta>0){
			if(animate){
				setVerticalScrollBarEnabled(true);
			}
			if(delta>2) {
				smoothScrollToPosition(position);
			}else{
				smoothScrollToPosition(position);
			}
		}
	}
	/**
	 * Clearing touchActive here means a gesture that began in empty space but turned into a
	 * scroll, or a running fling, no longer counts as a tap, so onTouchReleased is not sent on the
	 * following ACTION_UP.
	 */
	@Override public void onScrollStateChanged(int state){
		super.onScrollStateChanged(state);
		touchActive=false;
		if(listener!=null) listener.onScrollStateChanged(state);
	}
	/**
	 * Tracks taps that begin outside any item: ACTION_DOWN arms touchActive, and the matching
	 * ACTION_UP disarms it and calls onTouchReleased before the event goes on to RecyclerView as
	 * usual. Any exception is logged and the event is reported as handled.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent e){
		try{
			if(e.getAction()==MotionEvent.ACTION_DOWN){
				View child=findChildViewUnder(e.getX(), e.getY());
				if(child!=null){
					// Every holder ItemAdapter creates derives from BaseViewHolder, so the cast
					// holds for the views this list shows.
					RecyclerView.ViewHolder holder=(BaseViewHolder)findContainingViewHolder(child);
					ItemAdapter adapter=(ItemAdapter)getAdapter();
					// adapter.getItemViewType returns the item's getType(), or -1 when the position falls outside the list.
					// So only a text row (type 4) is treated like empty space here.
					if(holder!=null && adapter!=null && adapter.getItemViewType(holder.getAdapterPosition())==4) child=null;
				}
				if(child==null) touchActive=true;
			}
			if(e.getAction()==MotionEvent.ACTION_UP && touchActive){
				touchActive=false;
				if(listener!=null) listener.onTouchReleased();
			}
			return super.dispatchTouchEvent(e);
		}catch(Exception ex){
			MyApp.logError("SttMyRecyclerView",ex);
			return true;
		}
	}
	/**
	 * Inner rather than static so it can read the outer list's listener. After each layout pass
	 * that completes it calls onLayoutCompleted; an IndexOutOfBoundsException thrown during layout
	 * is dropped, and no completion callback is sent for that pass.
	 */
	public class MyLinearLayoutManager extends LinearLayoutManager {
		MyLinearLayoutManager(Context context){super(context);}
		@Override public void onLayoutChildren(Recycler recycler, State state){
			try{
				super.onLayoutChildren(recycler, state);
				if(listener!=null) listener.onLayoutCompleted();
			}catch(java.lang.IndexOutOfBoundsException ignored){}
		}
	}
	/**
	 * Returning false while scrolling is disabled leaves the gesture unhandled so it bubbles to
	 * parents; an exception from RecyclerView's handling is reported as consumed instead of being
	 * rethrown.
	 */
	@Override public boolean onTouchEvent(MotionEvent e){
		try{
			return (scrollEnabled)? super.onTouchEvent(e):false;
		}catch(Exception ex){
			return true;
		}
	}
	/**
	 * While disabled the list never intercepts, so touches reach the item views undisturbed; an
	 * exception here is reported as an interception.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent e){
		try{
			return (scrollEnabled)? super.onInterceptTouchEvent(e):false;
		}catch(Exception ex){
			return true;
		}
	}
	public void setListener(ScrollCallback scrollCallback){
		listener=scrollCallback;
	}
	public void setScrollEnabled(boolean enabled){
		// Assigns first and then tests the new value; disabling also calls stopScroll so a running
		// fling halts at once, while enabling leaves scroll state alone.
		if((scrollEnabled=enabled)==false) stopScroll();
	}
	/**
	 * Each of these four returns an adapter position from LinearLayoutManager, or NO_POSITION (-1)
	 * when no child qualifies.
	 */
	public int getFirstCompletelyVisiblePosition(){return layoutManager.findFirstCompletelyVisibleItemPosition();}
	public int getFirstVisiblePosition(){return layoutManager.findFirstVisibleItemPosition();}
	public int getLastCompletelyVisiblePosition(){return layoutManager.findLastCompletelyVisibleItemPosition();}
	public int getLastVisiblePosition(){return layoutManager.findLastVisibleItemPosition();}

	/**
	 * Holds the current raw list of SttViewModel.ListItem objects and maps each item's type to a
	 * holder. Stable ids come from each item's getId(), letting RecyclerView keep views and
	 * animations attached to the same item across updates.
	 */
	public static class ItemAdapter extends RecyclerView.Adapter{
		List items=null;
		/**
		 * Stable ids must be declared before the adapter is attached to a list, which doing it in
		 * the constructor guarantees.
		 */
		ItemAdapter(){ setHasStableIds(true); }
		/**
		 * Returns -1 for an out-of-range position or a null list, since getItem returns null in
		 * both cases.
		 */
		@Override public long getItemId(int position){
			final SttViewModel.ListItem item=getItem(position);
			return (item!=null)? item.getId():-1;
		}
		/**
		 * Hash codes of the items in the current list, in list order; the diff compares them with
		 * the hash codes of incoming items to decide whether a row changed.
		 */
		ArrayList itemIds = new ArrayList<Integer>();
		/**
		 * A null list is ignored, so the list cannot be cleared through here. In pending mode the
		 * new list is parked in pendingItems and the current list is diffed against itself,
		 * leaving the display unchanged; a later list in pending mode replaces the parked one. The
		 * order below matters: the diff is computed while items and itemIds still describe the old
		 * list, and the id list is rebuilt only after items is swapped and before updates are
		 * dispatched.
		 */
		void submitList(List listItems){
			if(listItems==null) return;
			if(pendingMode==true){	// pending mode enabled
				pendingItems=listItems;
				listItems=items;
			}
			// listItems can still be null here when pending mode is on and no list has been shown
			// yet; then no diff is computed, items stays null and nothing is dispatched.
			androidx.recyclerview.widget.DiffUtil.DiffResult diff = null;
			if (listItems != null) {
				diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(new DiffCallback(listItems));
			}
			items = listItems;
			this.rebuildIdList();
			if (diff != null) {
				// Sends the insert, remove, move and change notifications computed from the old
				// and new lists, so RecyclerView updates and animates only the rows that differ.
				diff.dispatchUpdatesTo(this);
			}
		}
		/**
		 * Caches the hashCode of every item in the current list, in list order. A null element
		 * would throw on hashCode, so submitted lists must not contain null items.
		 */
		private void rebuildIdList(){
			this.itemIds.clear();
			if(items!=null){
				for(final Object obj : items){
					final SttViewModel.ListItem item=(SttViewModel.ListItem)obj;
					this.itemIds.add(item.hashCode());
				}
			}
		}
		/**
		 * Lets a holder release what bind set up when its view returns to the pool;
		 * BaseViewHolder.unbind does nothing unless a subclass overrides it.
		 */
		@Override public void onViewRecycled(ViewHolder holder){
			unbindHolder((BaseViewHolder)holder);
		}
		/**
		 * While true, submitList keeps incoming lists in pendingItems instead of showing them;
		 * setPending(false) shows the most recent one.
		 */
		boolean pendingMode=false;
		List pendingItems=null;
		/**
		 * Linear scan on the id field; returns the position of the first match, or -1 when there
		 * is none or the list is null. Null elements are skipped.
		 */
		int indexOfItemId(int id){
			if(items!=null){
				for(int i=0;i<items.size();i++){
					final SttViewModel.ListItem item=(SttViewModel.ListItem)items.get(i);
					if(item!=null && item.id==id) return i;
				}
			}
			return -1;
		}
		/**
		 * Returns null for a null list or a position outside 0..size-1, e.g. NO_POSITION, so
		 * callers such as the divider decoration can pass positions unchecked.
		 */
		SttViewModel.ListItem getItem(int position){
			return (items!=null && position>=0 && position<items.size())?
					(SttViewModel.ListItem)items.get(position):null; }
		boolean isPending(){ return pendingMode; }
		/**
		 * Only switching pending off does more than store the flag: the parked list, if any, goes
		 * through submitList with pending mode already false, so it is diffed and shown, and then
		 * the slot is cleared. Switching on leaves the shown list as it is.
		 */
		void setPending(boolean pending){
			if((pendingMode=pending)==false){
				if(pendingItems!=null){
					submitList(pendingItems);
					pendingItems=null;
				}
			}
		}
		// compares the current items (old list) with the submitted ones (new list)
		private class DiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback{
			private final List listItems;
			DiffCallback(List listItems){this.listItems=listItems;}
			/**
			 * While the diff runs, itemIds still holds the old list's hash codes, so a row is
			 * rebound only when the new item's hashCode differs from the cached one.
			 */
			@Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition){
				return (items!=null && listItems!=null)?
				((Integer)itemIds.get(oldItemPosition)).intValue()==((SttViewModel.ListItem)listItems.get(newItemPosition)).hashCode():false;
			}
			/**
			 * Same row only when both items exist and share id and type, so an item whose type
			 * changes is treated as removed and reinserted and gets a holder of the new type.
			 */
			@Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition){
				if(items==null || listItems==null) return false;
				final SttViewModel.ListItem oldItem=(SttViewModel.ListItem)items.get(oldItemPosition);
				final SttViewModel.ListItem newItems=(SttViewModel.ListItem)listItems.get(newItemPosition);
				return (oldItem!=null && newItems!=null && oldItem.getId()==newItems.getId() &&
							oldItem.getType()==newItems.getType());
			}
			/**
			 * getNewListSize() gives the size of the submitted list and getOldListSize() the size of the current one. A null
			 * list counts as empty.
			 */
			@Override public int getNewListSize(){return (listItems!=null)? listItems.size():0;}
			@Override public int getOldListSize(){return (items!=null)? items.size():0;}
		}
		/**
		 * Picks a layout and holder per view type: 0 header, 1 record, 2 user, 5 plate, 6 group
		 * join; every other value, including 4 and the -1 of an out-of-range position, gets the
		 * text holder.
		 */
		@Override public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			BaseViewHolder vh;
			switch(viewType){
			case 0:
				View vHeader1 = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_history_header, parent, false);
				vh = new HistoryHeaderViewHolder(vHeader1);
				break;
			case 2:
				View v2 = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_user, parent, false);
				vh = new UserViewHolder(v2);
				break;
			case 1:
				View v1 = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_record, parent, false);
				vh = new RecordViewHolder(v1);
				break;
			case 5:
				View vPlate = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_plate, parent, false);
				vh = new PlateViewHolder(vPlate);
				break;
			case 6:
				View vGroup = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_found_group, parent, false);
				vh = new JoinViewHolder(vGroup);
				break;
			default:
				View vText = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.my_item_text, parent, false);
				vh = new ContentViewHolder(vText);
				break;
			}
			// Holders created while the parent is not a MyRecyclerView keep a null listener, and
			// their user rows then never animate.
			if(parent instanceof MyRecyclerView) vh.listener=((MyRecyclerView) parent).listener;
			return vh;
		}
		@Override public void onBindViewHolder(ViewHolder holder, int position){
			bindItem((BaseViewHolder)holder, position);
		}
		/**
		 * A position outside the list leaves the holder showing whatever it last bound.
		 */
		public void bindItem(BaseViewHolder holder, int position){
			if(items!=null && position>=0 && position<items.size())
				holder.bind((SttViewModel.ListItem)items.get(position));
		}
		public void unbindHolder(BaseViewHolder holder){
			holder.unbind();
		}

		@Override public int getItemCount(){return (items!=null)? items.size():0;}
		/**
		 * This returns the item's getType(), and -1 out of range. dispatchTouchEvent
		 * compares this value with 4.
		 */
		@Override public int getItemViewType(int position){
			return (items!=null && position>=0 && position<items.size())?
					((SttViewModel.ListItem)items.get(position)).getType():-1;
		}
	}

	/**
	 * Common base for every holder here: onCreateViewHolder fills listener, bind receives the item
	 * at the holder's position, and unbind runs when the view is recycled.
	 */
	static abstract class BaseViewHolder extends ViewHolder {
		ScrollCallback listener=null;
		final View itemView;
		BaseViewHolder(View v){
			super(v);
			itemView=v;
		}
		abstract void bind(SttViewModel.ListItem item);
		void unbind(){}
	}
	/**
	 * Inner class so isDividerVisible can read the list's current adapter. It reserves room above
	 * a qualifying record and paints a one-dp line inside that room.
	 */
	class DividerDecoration extends RecyclerView.ItemDecoration{
		private final Drawable divider;
		final int dividerHeight;
		DividerDecoration(Context context){
			divider = ResourcesCompat.getDrawable(
					context.getResources(),R.drawable.list_divider,context.getTheme());
			// One dp in pixels; the gap and the line position below are multiples of it, so they
			// scale with density.
			dividerHeight=MyApp.dpToPx(context.getResources(),1);
		}
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state){
			super.getItemOffsets(outRect, view, parent, state);
			// Adds a top gap of seven divider heights above qualifying rows; e.g. at density 3
			// dividerHeight is 3 px, giving a 21 px gap. getChildAdapterPosition can return
			// NO_POSITION for a view being removed; getItem then gives null and no gap is added.
			if(isDividerVisible(parent.getChildAdapterPosition(view)))
				outRect.set(0,dividerHeight*7,0,0);
		}
		@Override
		public void onDraw(Canvas c, RecyclerView parent, State state){
			super.onDraw(c, parent, state);
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			c.save();
			for(int i = 0; i<childCount; i++){
				final View child = parent.getChildAt(i);
				if(isDividerVisible(parent.getChildAdapterPosition(child))){
					final LayoutParams params = (LayoutParams) child.getLayoutParams();
					// top is the item's outer top edge including its margin, which is the lower
					// edge of the gap added by getItemOffsets.
					final int top = child.getTop() - params.topMargin;
					// With dividerHeight 3 px and top 300, bottom is 300-12=288 and the line
					// covers 288 to 291; the gap spans 279 to 300, so the line sits exactly in its
					// middle.
					int bottom=top - (dividerHeight*4);
					divider.setBounds(left, bottom, right, bottom+dividerHeight);
					divider.draw(c);
				}
			}
			c.restore();
		}
		// a divider separates two records sent more than five minutes apart
		boolean isDividerVisible(int position){
			final ItemAdapter adapter=(ItemAdapter)getAdapter();
			if(adapter==null) return false;
			final SttViewModel.ListItem item=adapter.getItem(position);
			if(item==null) return false;
			// Only when this row and the one before it are both type 1 records, so position 0
			// never qualifies. Example: sentTime 1,000,000 after 600,000 differs by 400,000 ms,
			// above 300,000, so a divider is drawn; a difference of exactly 300,000 is not enough.
			if(item.type==1 && position>0){
				final SttViewModel.ListItem prev=adapter.getItem(position-1);
				if(prev!=null && prev.type==1 &&
							((SttViewModel.RecordItem)item).sentTime-
								((SttViewModel.RecordItem)prev).sentTime>300000L)
					return true;
			}
			return false;
		}
	}
	/**
	 * Binds one record row and turns row clicks, long clicks and the play and bookmark buttons
	 * into calls on the bound SttViewModel.RecordItem.
	 */
	static class RecordViewHolder extends BaseViewHolder implements
							View.OnLongClickListener, View.OnClickListener{
		final View background;
		final TextView timeView;
		final ImageView recIcon;
		final TextView nameView;
		final ImageView statusIcon;
		final TextView statusView;
		final ImageButton bookmarkButton;
		final ImageButton playButton;
		RecordViewHolder(View v){
			super(v);
			itemView2=v;
			background=v.findViewById(R.id.bg);
			timeView=v.findViewById(R.id.time);
			recIcon=v.findViewById(R.id.rec_icon);
			nameView=v.findViewById(R.id.name);
			statusIcon=v.findViewById(R.id.status_icon);
			statusView=v.findViewById(R.id.status);
			bookmarkButton=v.findViewById(R.id.btn_bookmark);
			playButton=v.findViewById(R.id.btn_play);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			bookmarkButton.setOnClickListener(this);
			playButton.setOnClickListener(this);
			Resources resources=MyApp.getAppResources();
			TooltipCompat.setTooltipText(playButton,resources.getString(R.string.tip_record_play));
			TooltipCompat.setTooltipText(bookmarkButton,resources.getString(R.string.tip_rec_bookmark));
			// The delegates on the row and the bookmark button read the bound record whenever a
			// node is built, so the actions they announce follow the latest bind.
			ViewCompat.setAccessibilityDelegate(itemView,new RecordAccessibilityDelegate());
			ViewCompat.setAccessibilityDelegate(bookmarkButton,new RecordAccessibilityDelegate());
		}
		/**
		 * A second reference to the row's root view, used for its direction, its content
		 * description and to recognise row clicks.
		 */
		private final View itemView2;
		/**
		 * Set by bind; click handlers and the accessibility delegates act on whichever record was
		 * bound last.
		 */
		SttViewModel.RecordItem record;
		/**
		 * Returns early, leaving the row as it was, when ActivityMain has no instance. Any
		 * exception while binding is logged, and the row keeps whatever parts were already set.
		 */
		@Override void bind(SttViewModel.ListItem item){
			try{
				AppCompatActivity activity = ActivityMain.getInstance();
				if (activity == null) return;
				final Resources resources = activity.getResources();
				// Row direction follows the configuration's layout direction, so rows mirror for
				// right-to-left locales.
				boolean ltr = (resources.getConfiguration().getLayoutDirection() ==
						View.LAYOUT_DIRECTION_LTR);
				itemView2.setLayoutDirection((ltr) ? View.LAYOUT_DIRECTION_LTR :
						View.LAYOUT_DIRECTION_RTL);
				record = (SttViewModel.RecordItem) item;
				String timeString = MyApp.formatDate(activity, record.sentTime);
				String nameString = null;
				String statusString, durationString;
				int textColor = resources.getColor(R.color.colorListTextPrimary);
				int statusColor = resources.getColor(R.color.colorListTextSecondary);
				boolean boldName = false, boldStatus = false;
				int icon, deliveryIcon, deliveryColor = 0;
				// Color and weight: any of bits 0x1, 0x4 or 0x10 in status gives the first
				// highlight color; otherwise any non-zero status, or minutesAgo below 6, gives the
				// second. E.g. status 2 with minutesAgo 30 takes the second branch, and status 0
				// with minutesAgo 10 takes neither.
				boolean recentlySent = (record.status & 0x15) != 0;
				boolean recentlyReceived = (record.status != 0 || record.minutesAgo < 6);
				if (recentlySent) {
					textColor = resources.getColor(R.color.colorRecordNow);
					statusColor = textColor;
					boldStatus = boldName = true;
				} else if (recentlyReceived) {
					textColor = resources.getColor(R.color.colorRecordJustNow);
					statusColor = textColor;
					boldStatus = boldName = true;
				}
				// Bit 4 is checked before 1 and 1 before 2, so status 5 shows the replaying
				// string. In these three cases no duration, note or delivery icon is added.
				if ((record.status & 4) != 0) {
					statusString = resources.getString(R.string.str_record_replaying);
					deliveryIcon = 0;
				} else if ((record.status & 1) != 0) {
					statusString = resources.getString(R.string.str_record_sending);
					deliveryIcon = 0;
				} else if ((record.status & 2) != 0) {
					statusString = resources.getString(R.string.str_record_receiving);
					deliveryIcon = 0;
				} else {
					// Without an active bit, the parts join as duration, then a minutes-ago note
					// (or just-received / just-sent when minutesAgo is 0) while recent, then the
					// unheard note, skipping absent parts.
					if (recentlyReceived) {
						if (record.minutesAgo > 0) {
							statusString = resources.getString(
									(record.incoming) ? R.string.str_received_n_min_ago : R.string.str_sent_n_min_ago,
									record.minutesAgo);
						} else statusString = resources.getString(
								(record.incoming) ? R.string.str_just_received : R.string.str_just_sent);
					} else statusString = null;
					durationString = MyApp.formatHumanDuration(activity, record.durationMs);
					// Unheard overrides both colors chosen above and forces bold.
					if (record.unheard) {
						textColor = statusColor = resources.getColor(R.color.colorUnheard);
						boldStatus = boldName = true;
					}
					// Delivery marks show only on outgoing records; deliveryState values 1 to 5
					// each pick an icon and tint, and any other value, such as 0, hides the mark.
					if (!record.incoming) {
						if (record.deliveryState == 4) {
							deliveryIcon = R.drawable.ic_check;
							deliveryColor = resources.getColor(R.color.colorDeliveryPlayed);
						} else if (record.deliveryState == 3) {
							deliveryIcon = R.drawable.ic_check;
							deliveryColor = resources.getColor(R.color.colorDeliveryInProgress);
						} else if (record.deliveryState == 1) {
							deliveryIcon = R.drawable.ic_progress_clock2;
							deliveryColor = resources.getColor(R.color.colorDeliveryInProgress);
						} else if (record.deliveryState == 2) {
							deliveryIcon = R.drawable.ic_clock_outline2;
							deliveryColor = resources.getColor(R.color.colorDeliveryInProgress);
						} else if (record.deliveryState == 5) {
							deliveryIcon = R.drawable.ic_close;
							deliveryColor = resources.getColor(R.color.colorDeliveryFailed);
						} else deliveryIcon = deliveryColor = 0;
					} else deliveryIcon = deliveryColor = 0;
					List<String> infoList = new ArrayList<>();
					infoList.add(durationString);
					if (statusString != null) infoList.add(statusString);
					if (record.unheard) infoList.add(resources.getString(R.string.str_record_unheard));
					// &lrm; and &rlm; are HTML entities for direction marks. The joined text
					// starts in the layout direction whatever script its parts use.
					statusString = (ltr) ? "&lrm;" : "&rlm;";
					statusString += TextUtils.join(" / ", infoList);
				}
				// The sender's name shows for every incoming record but, for outgoing ones, only
				// when the record is private; an unknown sender gives an empty name.
				SttViewModel.UserItem senderUser = record.getSenderUser();
				nameString = (senderUser != null) ? senderUser.name : "";
				if (record.incoming) {
					icon = (record.isPrivate) ? R.drawable.ic_rec_in_priv :
							R.drawable.ic_rec_in_pub;
				} else {
					icon = (record.isPrivate) ? R.drawable.ic_rec_out_priv :
							R.drawable.ic_rec_out_pub;
					nameString = (record.isPrivate) ? nameString : "";
				}
				// The <b> wrappers take effect because both strings are parsed by Html.fromHtml
				// below.
				if (boldName) nameString = "<b>" + nameString + "</b>";
				if (boldStatus) statusString = "<b>" + statusString + "</b>";
				// Selected and current together take the combined color, then current alone, then
				// selected alone; 0 is fully transparent and clears a color left from a previous
				// bind.
				int bgColor = 0;
				if (record.isSelected && record.isCurrent)
					bgColor = resources.getColor(R.color.colorItemSelectedHighlightedBg);
				else if (record.isCurrent)
					bgColor = resources.getColor(R.color.colorItemHighlightedBg);
				else if (record.isSelected)
					bgColor = resources.getColor(R.color.colorItemSelectedBg);
				background.setBackgroundColor(bgColor);
				bookmarkButton.setImageResource(
						(record.bookmarked)? R.drawable.ic_bookmark:R.drawable.ic_bookmark_outline);
				bookmarkButton.setColorFilter(
						resources.getColor((record.bookmarked)?
								R.color.colorAccent:R.color.colorListControlNormal),
									PorterDuff.Mode.SRC_IN);
				bookmarkButton.setContentDescription(resources.getString(
						(record.bookmarked)? R.string.vox_record_btn_bookmarked:
							R.string.vox_record_btn_not_bookmarked));
				// Stop icon while status has bit 0x4 or 0x10, play icon otherwise; onClick uses
				// the same test to choose between resend and labelling.
				playButton.setImageResource(
						(record.status & 0x14)!=0?
								R.drawable.ic_stop:R.drawable.ic_play);
				recIcon.setImageResource(icon);
				ImageViewCompat.setImageTintList(recIcon, ColorStateList.valueOf(textColor));
				nameView.setText(Html.fromHtml(nameString));
				nameView.setTextColor(textColor);
				// A zero deliveryIcon, as in every active-status case, hides the icon with GONE so
				// the status text takes its space.
				if(deliveryIcon!=0){
					statusIcon.setImageResource(deliveryIcon);
					ImageViewCompat.setImageTintList(statusIcon, ColorStateList.valueOf(deliveryColor));
					statusIcon.setVisibility(View.VISIBLE);
				}else statusIcon.setVisibility(View.GONE);
				statusView.setText(Html.fromHtml(statusString));
				statusView.setTextColor(statusColor);
				timeView.setText(Html.fromHtml(timeString));
				itemView2.setContentDescription(record.buildDescription(activity));
			}catch(Exception ex){
				MyApp.logError("SttMyRecyclerView",ex);
			}
		}
		/**
		 * Tells the three listened views apart. Row click: if the record is not current and the
		 * channel's latest record has bit 4, the record's label becomes 1 when that latest record
		 * also has bit 0x100, else 0; then selection is toggled. Play: resend while active, else
		 * set label 0, then highlight.
		 */
		@Override public void onClick(View view){
			if(view.equals(itemView2)){
				if(!record.isCurrent){
					SttViewModel.ChannelItem channel=record.getChannelItem();
					if(channel!=null){
						SttViewModel.RecordItem mostRecent=channel.getLatestRecord();
						if(mostRecent!=null && (mostRecent.status&4)!=0)
							record.setRecordLabel(
								(mostRecent.status&0x100)!=0 ? 1 : 0);
					}
				}
				record.toggleSelection(false);
			}else if(view.equals(playButton)){
				if((record.status & 0x14)!=0)
					record.resendRecord();
				else record.setRecordLabel(0);
				record.setHighlighted(true);
			}else if(view.equals(bookmarkButton)){
				record.removeRecord();
			}
		}
		/**
		 * Builds accessibility actions from the current record. The bookmark button's click action
		 * is labelled for the opposite bookmark state; for the row, the click label depends on
		 * whether the channel has pending notices, and a long-click action is added.
		 */
		class RecordAccessibilityDelegate extends AccessibilityDelegateCompat{
			@Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfo){
				super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
				if(view.getId()==R.id.btn_bookmark){
					accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
									AccessibilityNodeInfoCompat.ACTION_CLICK,
					MyApp.getAppResources().getString((record.bookmarked)?
						R.string.vox_action_record_unbookmark:R.string.vox_action_record_bookmark)));
				}else{
					SttViewModel.ChannelItem channel=record.getChannelItem();
					boolean wrongOrder=(channel!=null && channel.pendingNotices>0);
					accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
									AccessibilityNodeInfoCompat.ACTION_CLICK,
						MyApp.getAppResources().getString(wrongOrder? R.string.vox_action_record_select :
						R.string.vox_action_record_highlight)));
					accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
								AccessibilityNodeInfoCompat.ACTION_LONG_CLICK,
					MyApp.getAppResources().getString(R.string.vox_action_record_select)));
				}
			}
		}
		/**
		 * A long press always toggles selection with true and consumes the event, so no click
		 * follows it.
		 */
		@Override public boolean onLongClick(View view){
			record.toggleSelection(true);
			return true;
		}
	}
	/**
	 * Shows a fixed card chosen by item id; only -9999 is handled, setting background, icon and
	 * text, and any other id leaves the plate as the layout or a previous bind left it.
	 */
	static class PlateViewHolder extends BaseViewHolder{
		PlateViewHolder(View v){
			super(v);
		}
		@Override void bind(SttViewModel.ListItem item){
			AppCompatActivity activity = ActivityMain.getInstance();
			if(activity==null) return;
			final Resources resources=activity.getResources();
			boolean ltr=(resources.getConfiguration().getLayoutDirection()==
					View.LAYOUT_DIRECTION_LTR);
			itemView.setLayoutDirection((ltr)?
				View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
			View plateView=itemView.findViewById(R.id.plate);
			// A layout without the plate view leaves the row unchanged.
			if(plateView==null) return;
			String textString="";
			switch(item.id){
			case -9999:
				textString=resources.getString(R.string.txt_search_list_public);
				plateView.setBackgroundResource(R.drawable.bg_card_advice);
				ImageView imageView=plateView.findViewById(R.id.icon);
				imageView.setImageResource(R.drawable.ic_lightbulb_on_outline);
				TextView textView=plateView.findViewById(R.id.text);
				if(textString!=null){
					textView.setText(textString);
					textView.setVisibility(View.VISIBLE);
				}else textView.setVisibility(View.GONE);
				break;
			}
		}
	}
	/**
	 * Binds one user row with a presence overlay, last-record status, unheard badge and a button
	 * panel that opens only for the current user. It is the click, menu-item and animation
	 * listener for its own views.
	 */
	static class UserViewHolder extends BaseViewHolder implements View.OnClickListener,
			PopupMenu.OnMenuItemClickListener, Animation.AnimationListener{
		private final View root;
		private final View background;
		private final TextView nameView;
		private final ImageView statusIcon;
		private final ImageView recIcon;
		private final TextView statusView;
		private final TextView badge;
		private final ImageView overlay;
		private final ImageView avatar;
		private final ImageButton recButton;
		private final View panel;
		/**
		 * Set by bind and read by the click, menu and accessibility handlers.
		 */
		SttViewModel.UserItem item;
		UserViewHolder(View v){
			super(v);
			root=v;
			background=v.findViewById(R.id.bg);
			nameView=v.findViewById(R.id.name);
			statusIcon=v.findViewById(R.id.status_icon);
			recIcon=v.findViewById(R.id.rec_icon);
			statusView=v.findViewById(R.id.status);
			badge=v.findViewById(R.id.badge);
			overlay=v.findViewById(R.id.overlay); avatar=v.findViewById(R.id.avatar);
			recButton=v.findViewById(R.id.btn_rec); panel=v.findViewById(R.id.panel);
			v.setOnClickListener(this); recButton.setOnClickListener(this);
			// Each holder owns its animation, and the animation reports to that holder, so
			// onAnimationStart and onAnimationEnd track this row alone.
			highlightAnimation.setAnimationListener(this);
			Resources resources=MyApp.getAppResources();
			// Each panel button is optional in the layout; only buttons present get the click
			// listener, tooltip and, for the bookmark button, the accessibility delegate.
			View view=panel.findViewById(R.id.btn_history);
			if(view!=null){
				view.setOnClickListener(this);
				TooltipCompat.setTooltipText(view,resources.getString(R.string.tip_show_in_history));
			}
			view=panel.findViewById(R.id.btn_menu);
			if(view!=null){
				view.setOnClickListener(this);
				TooltipCompat.setTooltipText(view,resources.getString(R.string.tip_options));
			}
			view=panel.findViewById(R.id.btn_bookmark);
			if(view!=null){
				view.setOnClickListener(this);
				TooltipCompat.setTooltipText(view,resources.getString(R.string.tip_rec_bookmark));
				ViewCompat.setAccessibilityDelegate(view,new UserAccessibilityDelegate());
			}
			view=panel.findViewById(R.id.btn_play);
			if(view!=null){
				view.setOnClickListener(this);
				TooltipCompat.setTooltipText(view,resources.getString(R.string.tip_record_play));
			}
			ViewCompat.setAccessibilityDelegate(root,new UserAccessibilityDelegate());
			ViewCompat.setAccessibilityDelegate(recButton,new UserAccessibilityDelegate());
		}
		/**
		 * For the talk button, the view is made non-clickable and long-clickable before the node
		 * is built, so assistive services offer the long-press talk action. The bookmark button
		 * offers a click only when the user has a last record, labelled for the opposite state;
		 * every other view gets a highlight click action.
		 */
		class UserAccessibilityDelegate extends AccessibilityDelegateCompat{
			@Override public void onInitializeAccessibilityNodeInfo(View drawerView, AccessibilityNodeInfoCompat accessibilityNodeInfo){
				if(drawerView.getId()==R.id.btn_rec){
					drawerView.setClickable(false); drawerView.setLongClickable(true);
					super.onInitializeAccessibilityNodeInfo(drawerView, accessibilityNodeInfo);
					accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						AccessibilityNodeInfoCompat.ACTION_LONG_CLICK,
						MyApp.getAppResources().getString(R.string.vox_action_talk)));
				}else if(drawerView.getId()==R.id.btn_bookmark){
					super.onInitializeAccessibilityNodeInfo(drawerView, accessibilityNodeInfo);
					SttViewModel.RecordItem record=item.getLastRecord();
					if(record!=null) accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						AccessibilityNodeInfoCompat.ACTION_CLICK,
						MyApp.getAppResources().getString((record.bookmarked)?
							R.string.vox_action_record_unbookmark:R.string.vox_action_record_bookmark)));
				}else{
					super.onInitializeAccessibilityNodeInfo(drawerView, accessibilityNodeInfo);
					accessibilityNodeInfo.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						AccessibilityNodeInfoCompat.ACTION_CLICK,
						MyApp.getAppResources().getString(R.string.vox_action_user_highlight)));
				}
			}
		}
		@Override void bind(SttViewModel.ListItem item){
			try{
			// pending is true when the user's channel has notification level 2; it unlocks the
			// talk button even without a local link.
			this.item=(SttViewModel.UserItem)item;
			boolean pending=(this.item.getChannelItem() !=null &&
					this.item.getChannelItem().getNotificationLevel()==2);
			// Presence bits: lan when 0x1 or 0x2 is set; net then tests 0x1 for a local user or
			// 0x10 otherwise; mic needs net or either 0x2 or 0x20. E.g. presence 2 gives lan true,
			// net false, mic true; 16 gives lan false, net true, mic true; 32 gives lan false, net
			// false, mic true.
			boolean lan=((this.item.presence & 3)!=0);
			boolean net=((this.item.presence & (lan? 1:16))!=0);
			boolean mic=(net || (this.item.presence & 0x22)!=0);
			AppCompatActivity activity=ActivityMain.getInstance();
			FragmentMain fragment=FragmentMain.getCurrentInstance();
			SttViewModel model=SttViewModel.getInstance();
			// All three singletons are needed; if any is missing, the row keeps its previous
			// content.
			if(activity==null || fragment==null || model==null) return;
			Resources resources = activity.getResources();
			boolean ltr=(resources.getConfiguration().getLayoutDirection()==
					View.LAYOUT_DIRECTION_LTR);
			String dir=(ltr)? "&lrm;":"&rlm;";
			BidiFormatter lineProcessor = BidiFormatter.getInstance();
			root.setLayoutDirection((ltr)? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
			String nameString=this.item.name;
			// Hidden users are shown like admins: the admin avatar and the admin label appended in
			// small italics, each part preceded by the direction mark.
			boolean admin=(this.item.hidden || this.item.admin);
			if(admin) nameString=dir+nameString+" <i><small>"
				+dir+resources.getString(R.string.str_admin)+"</small></i>";
			nameView.setText(Html.fromHtml(nameString));
			int textColor = resources.getColor(R.color.colorListTextSecondary);
			avatar.setImageResource((admin)? R.drawable.ic_account_admin_circle : R.drawable.ic_account_circle);
			// With presence, the overlay style depends on net and its icon on the link type. Role
			// bits are tested in the order 0x20, 0x40, 0x2, 0x1000, falling back to the Wi-Fi
			// icon; a non-local presence gets the cloud icon.
			if(this.item.presence !=0){
				overlay.setBackgroundResource((net) ? R.drawable.bg_oval_online:
						R.drawable.bg_oval_online_perhaps);
				overlay.setVisibility(View.VISIBLE);
				int drawable = (lan) ? ((this.item.role & 0x20)!=0)?
						R.drawable.ic_bluetooth3: ((this.item.role & 0x40)!=0)?
						R.drawable.ic_usb3: ((this.item.role & 2)!=0) ?
						R.drawable.ic_ethernet3 : ((this.item.role & 0x1000)!=0) ?
						R.drawable.ic_key3 : R.drawable.ic_wifi3 : R.drawable.ic_cloud;
				overlay.setImageResource(drawable);
				// INVISIBLE rather than GONE keeps the talk button's space, so rows line up
				// whether or not it shows.
				int visibility=(mic && this.item.isCurrentUser)?
						View.VISIBLE:View.INVISIBLE;
				// Without a local link and without notification level 2, the button gets the lock
				// look; otherwise the mic look.
				if((!lan && !pending)) {
					recButton.setBackgroundResource(R.drawable.bg_talk_btn_lock);
					recButton.setImageResource(R.drawable.ic_lock);
				}else {
					recButton.setBackgroundResource(R.drawable.bg_talk_btn);
					recButton.setImageResource(R.drawable.ic_menu_mic);
				}
				recButton.setVisibility(visibility);
				// The fragment receives this button's raw touch events directly.
				recButton.setOnTouchListener(fragment);
			}else{
				// Without presence, a blocked user gets the blocked overlay and anyone else no
				// overlay; the talk button is hidden either way.
				if(this.item.blocked){
					overlay.setBackgroundResource(R.drawable.bg_oval_blocked);
					overlay.setImageResource(R.drawable.ic_minus_thick);
					overlay.setVisibility(View.VISIBLE);
				}else overlay.setVisibility(View.GONE);
				recButton.setVisibility(View.INVISIBLE);
			}
			String statusString;
			SttViewModel.RecordItem record=this.item.getLastRecord();
			int icon = 0, deliveryIcon = 0, deliveryColor = 0;
			// With a last record, color and status follow lastRecordStatus using the same bits as
			// record rows, while the record's own fields supply age, direction and unheard state.
			if(record!=null){
				boolean active=(this.item.lastRecordStatus & 0x15)!=0;
				boolean recent=(this.item.lastRecordStatus!=0 || record.minutesAgo<6);
				boolean bold=false;
				if(active){
					textColor = resources.getColor(R.color.colorRecordNow);
					bold=true;
				}else if(recent){
					textColor = resources.getColor(R.color.colorRecordJustNow);
					bold=true;
				}
				// Bit 4 comes before 1 and 1 before 2; the text is lowercased because it follows
				// the slash prefix added below.
				if((this.item.lastRecordStatus & 4)!=0)
					statusString = resources.getString(R.string.str_record_replaying).toLowerCase();
				else if((this.item.lastRecordStatus & 1)!=0)
					statusString = resources.getString(R.string.str_record_sending).toLowerCase();
				else if((this.item.lastRecordStatus & 2)!=0)
					statusString = resources.getString(R.string.str_record_receiving).toLowerCase();
				else{
					// While recent, minutesAgo of 0 or less gives the just-received or just-sent
					// text, otherwise the minutes count. Older records show today-at, yesterday-at
					// or a short date and time.
					if(recent){
							statusString =(record.minutesAgo<=0)?
							resources.getString((record.incoming) ?
									R.string.str_just_received : R.string.str_just_sent) :
							resources.getString((record.incoming) ?
							R.string.str_received_n_min_ago : R.string.str_sent_n_min_ago, record.minutesAgo);
					}else{
						statusString = (MyApp.isToday(record.sentTime))?
							resources.getString(R.string.str_today_at,
								MyApp.formatDate(activity,record.sentTime)):
							(MyApp.isYesterday(record.sentTime))?
							resources.getString(R.string.str_yesterday_at,
								MyApp.formatDate(activity,record.sentTime)):
							MyApp.formatDateTimeShort(activity,record.sentTime);
					}
					if(record.unheard){
						textColor = resources.getColor(R.color.colorUnheard);
						bold=true;
					}
				}
				if(statusString!=null && bold) statusString = "<b>"+statusString+"</b>";
				if(record.incoming){
					icon = (record.isPrivate) ? R.drawable.ic_rec_in_priv : R.drawable.ic_rec_in_pub;
				}else{
					icon = (record.isPrivate) ? R.drawable.ic_rec_out_priv : R.drawable.ic_rec_out_pub;
					// lastRecordType serves as the delivery state, with the same five codes as
					// record rows.
					int deliveryState=this.item.lastRecordType;
					// no delivery mark while the last record is still being sent
					if(deliveryState!=0 && (this.item.lastRecordStatus & 1)==0){
						deliveryIcon=R.drawable.ic_check;
						if(deliveryState==4)
							deliveryColor=resources.getColor(R.color.colorDeliveryPlayed);
						else if(deliveryState==3)
							deliveryColor=resources.getColor(R.color.colorDeliveryInProgress);
						else if(deliveryState==1){
							deliveryColor=resources.getColor(R.color.colorDeliveryInProgress);
							deliveryIcon=R.drawable.ic_progress_clock2;
						}else if(deliveryState==2){
							deliveryColor=resources.getColor(R.color.colorDeliveryInProgress);
							deliveryIcon=R.drawable.ic_clock_outline2;
						}else if(deliveryState==5){
							deliveryColor=resources.getColor(R.color.colorDeliveryFailed);
							deliveryIcon=R.drawable.ic_close;
						}else deliveryIcon=deliveryColor=0;
					}
				}
				// The direction mark goes first so the slash and text keep the row's direction; in
				// LTR this becomes "&lrm;/ " followed by the status, bold or not.
				statusString = dir+"/ "+statusString;
			}else{
				// Without a record: online or possibly online when present; otherwise last seen
				// just now under 1 minute, N minutes ago under 60, then today, yesterday or a
				// short date. BidiFormatter wraps the date parts so their digits and separators
				// keep their order inside translated text.
				if(this.item.presence!=0){
					statusString = resources.getString((net) ? R.string.str_user_online :
							 R.string.str_user_possibly_online);
				}else{
					if(this.item.minutesIdle<1) statusString = resources.getString(R.string.str_last_seen_just_now);
					else if(this.item.minutesIdle<60)
						statusString = resources.getString(R.string.str_last_seen_x_min_ago, this.item.minutesIdle);
					else statusString = (MyApp.isToday(this.item.lastSeenTime))?
						resources.getString(R.string.str_last_seen_today_at,
							lineProcessor.unicodeWrap(MyApp.formatDate(activity, this.item.lastSeenTime))):
						(MyApp.isYesterday(this.item.lastSeenTime))?
						resources.getString(R.string.str_last_seen_yesterday_at,
							lineProcessor.unicodeWrap(MyApp.formatDate(activity,this.item.lastSeenTime))):
						resources.getString(R.string.str_last_seen,
							lineProcessor.unicodeWrap(MyApp.formatDateTimeShort(activity, this.item.lastSeenTime)));
				}
			}
			if(deliveryIcon!=0){
				statusIcon.setImageResource(deliveryIcon);
				ImageViewCompat.setImageTintList(statusIcon, ColorStateList.valueOf(deliveryColor));
				statusIcon.setVisibility(View.VISIBLE);
			}else statusIcon.setVisibility(View.GONE);
			if(icon!=0){
					recIcon.setImageResource(icon);
					ImageViewCompat.setImageTintList(recIcon, ColorStateList.valueOf(textColor));
					recIcon.setVisibility(View.VISIBLE);
			}else recIcon.setVisibility(View.GONE); boolean enabled;
			// Panel buttons need a last record: without one they are disabled and tinted with the
			// inactive color. The bookmark and play icons follow the record's bookmark flag and
			// active bits.
			if((panel.findViewById(R.id.btn_bookmark)) !=null){
				ImageButton button=panel.findViewById(R.id.btn_bookmark);
					button.setImageResource((record==null || !record.bookmarked)? R.drawable.ic_bookmark_outline:
							R.drawable.ic_bookmark);
				button.setColorFilter(resources.getColor((record==null || !record.bookmarked)?
									R.color.colorListControlNormal:R.color.colorAccent),
															PorterDuff.Mode.SRC_IN);
				enabled=(record!=null);
				button.setEnabled(enabled);
				if(enabled) button.setContentDescription(resources.getString((record.bookmarked)?
									R.string.vox_record_btn_bookmarked:R.string.vox_record_btn_not_bookmarked));
				// Applied after the bookmark tint, so a disabled button ends up in the inactive
				// color.
				if(!enabled) button.setColorFilter(resources.getColor(R.color.colorListControlInactive), PorterDuff.Mode.SRC_IN);
			}
			if((panel.findViewById(R.id.btn_play)) !=null){
				ImageButton button=panel.findViewById(R.id.btn_play);
				button.setImageResource((record==null || (record.status & 0x14)==0)?
						R.drawable.ic_play:R.drawable.ic_stop);
				enabled=(record!=null);
				button.setEnabled(enabled);
				button.setColorFilter(resources.getColor(enabled? R.color.colorListControlNormal :
						R.color.colorListControlInactive), PorterDuff.Mode.SRC_IN);
			}
			if((panel.findViewById(R.id.btn_history)) !=null){
				ImageButton button=panel.findViewById(R.id.btn_history);
				enabled = (record!=null);
				button.setColorFilter(resources.getColor(enabled? R.color.colorListControlNormal :
						R.color.colorListControlInactive), PorterDuff.Mode.SRC_IN);
				button.setEnabled(enabled);
			}
			statusView.setText(Html.fromHtml(statusString));
			statusView.setTextColor(textColor);
			int unheard= this.item.unheardCount;
			if(unheard>0){
				// The badge is capped at 99: 150 unheard records show 99.
				badge.setText(String.format("%d",Math.min(unheard,99)));
				badge.setVisibility(View.VISIBLE);
			}else badge.setVisibility(View.GONE);
			int bgColor = 0;
			// Only the current user's row is highlighted; 0 clears a color left by a previous bind
			// of a recycled view.
			if(this.item.isCurrentUser) bgColor = resources.getColor(R.color.colorItemHighlightedBg);
			background.setBackgroundColor(bgColor);
			root.setContentDescription(this.item.getStatusText());
			// expanded follows isCurrentUser, and only a change moves the panel. With a listener
			// whose canScrollMore returns true, the 100 ms animation runs; otherwise the height
			// jumps straight to fully open or closed. A recycled holder keeps expanded from its
			// last item and compares against that.
			if(expanded != this.item.isCurrentUser){
				expanded=this.item.isCurrentUser;
				if(listener!=null && listener.canScrollMore()){
						animating=true;
						root.startAnimation(highlightAnimation);
				}else setExpansion((expanded)? 1.0f:0.0f);
			}
			}catch(Exception ex){
				MyApp.logError("SttMyRecyclerView",ex);
			}
		}
		/**
		 * Starts false, so a first bind of the current user opens the panel.
		 */
		boolean expanded =false;
		/**
		 * Set when the expansion animation starts and cleared when it ends.
		 */
		volatile boolean animating=false;
		/**
		 * Returns the talk button only while no expansion animation runs, and null during one.
		 */
		View getTransitionView(){ return (!animating)? recButton:null; }
		/**
		 * Interpolates two heights linearly by expansion from 0 to 1: the background between 72
		 * and 98 dp, the panel between 0 and 44 dp with matching alpha. E.g. at density 2 and
		 * expansion 0.5 the background is 144+52*0.5=170 px and the panel 44 px.
		 */
		void setExpansion(float expansion){
			ConstraintLayout constraintLayout=(ConstraintLayout)root;
			AppCompatActivity activity=ActivityMain.getInstance();
			if(activity==null || constraintLayout==null) return;
			Resources resources = activity.getResources();
			int minHeight=MyApp.dpToPx(resources,72);
			int maxHeight=MyApp.dpToPx(resources,98);
			int newHeight=(int)(minHeight+(maxHeight-minHeight)*expansion);
			ConstraintLayout.LayoutParams param=(ConstraintLayout.LayoutParams)background.getLayoutParams();
			param.height=newHeight; background.setLayoutParams(param);
			minHeight=MyApp.dpToPx(resources,0);
			maxHeight=MyApp.dpToPx(resources,44);
			newHeight=(int)(minHeight+(maxHeight-minHeight)*expansion);
			// The panel is GONE at zero height and VISIBLE as soon as it has any height, so a
			// closed panel takes no space and gets no touches.
			if(panel.getVisibility()==View.VISIBLE){
				if(newHeight==0) panel.setVisibility(View.GONE);
			}else{ if(newHeight>0) panel.setVisibility(View.VISIBLE); }
			param=(ConstraintLayout.LayoutParams)panel.getLayoutParams();
			param.height=newHeight; panel.setLayoutParams(param);
			panel.setAlpha(expansion);
		}
		/**
		 * Runs for 100 ms, and each frame maps the interpolated time to expansion, counting down
		 * when closing. It reads expanded on every frame, so a bind that flips expanded mid-run
		 * makes the following frames follow the new direction.
		 */
		class HighlightAnimation extends Animation{
			HighlightAnimation(){ setDuration(100); }
			@Override protected void applyTransformation(float interpolatedTime, Transformation t){
				setExpansion((!expanded)? 1.0f-interpolatedTime:interpolatedTime);
			}
		}
		@Override public void onAnimationStart(Animation animation){
			animating=true;
		}
		/**
		 * Clearing animating lets getTransitionView return the talk button again; the fragment is
		 * then asked to hide its talk highlight.
		 */
		@Override public void onAnimationEnd(Animation animation){
			animating=false;
			FragmentMain fragment = FragmentMain.getCurrentInstance();
			if(fragment!=null) fragment.updateTalkHighlight(View.GONE);
		}
		@Override public void onAnimationRepeat(Animation animation){}
		private final HighlightAnimation highlightAnimation =new HighlightAnimation();
		/**
		 * Any click on a non-current user's row or panel first selects that user's record and sets
		 * model.pendingRecord. Then, if the user has a channel, the clicked id picks the action; a
		 * click on the row itself matches none of them and stops there. Any throwable is logged.
		 */
		@Override public void onClick(View view){
			try{
			if(view.equals(recButton)) return;	// will catch ACTION_DOWN
			ActivityMain mainActivity=ActivityMain.getInstance();
			SttViewModel model=SttViewModel.getInstance();
			if(mainActivity==null || model==null) return;
			if(!item.isCurrentUser){
				item.selectUserRecord(true);
				model.pendingRecord=true;
			}
			SttViewModel.ChannelItem channel=item.getChannelItem();
			if(channel==null) return;
			int id=view.getId();
			if(id==R.id.btn_bookmark){
				SttViewModel.RecordItem record=item.getLastRecord();
				if(record!=null) record.removeRecord();
			}else if(id==R.id.btn_play){
				SttViewModel.RecordItem record=item.getLastRecord();
				if(record!=null){
					if((record.status & 0x14)!=0) record.resendRecord();
					else record.setRecordLabel(0);
				}
			}else if(id==R.id.btn_history){
				// History opens only when the user's last record id is above 0.
				if(item.lastRecordId>0){
					mainActivity.handleMenuAction(R.id.action_channel_history, item.channelId, item.id);
				}
			}else if(id==R.id.btn_menu){
				// Below Android O, the menu is not shown while the activity reports secure lock
				// screen mode.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O && mainActivity.isSecureLockScreenMode()) return;
				PopupMenu popup=new PopupMenu(mainActivity, view, Gravity.START);
				Menu menu=popup.getMenu();
				popup.getMenuInflater().inflate(R.menu.menu_user, menu);
				// Delete is enabled only for users that are not online.
				menu.findItem(R.id.action_user_delete).setEnabled(!this.item.online);
				// Admin and block entries appear only in a secured, selected channel. Hidden or
				// admin users get revoke, enabled only for a visible, unblocked admin; others get
				// grant unless blocked. Blocked users get allow; others get deny, disabled for
				// hidden users.
				if(channel.secured && channel.selectedFlag){
					if(item.hidden || item.admin){
						MenuItem adminMenuItem=menu.findItem(R.id.action_user_admin_revoke);
						adminMenuItem.setVisible(true);
						adminMenuItem.setEnabled(item.admin && !item.hidden && !item.blocked);
					}else{
						MenuItem adminMenuItem=menu.findItem(R.id.action_user_admin_grant);
						adminMenuItem.setVisible(true);
						adminMenuItem.setEnabled(!item.blocked);
					}
					if(item.blocked){
						MenuItem blockedMenuItem=menu.findItem(R.id.action_user_allow);
						blockedMenuItem.setVisible(true);
						blockedMenuItem.setEnabled(true);
					}else{
						MenuItem blockedMenuItem=menu.findItem(R.id.action_user_deny);
						blockedMenuItem.setVisible(true);
						blockedMenuItem.setEnabled(!item.hidden);
					}
				}
				popup.setOnMenuItemClickListener(this);
				// The key listener is attached after show, once the popup is on screen.
				popup.show(); ActivityMain.attachPopupKeyListener(popup);
			}
			}catch(Throwable tr){
				MyApp.logError("SttMyRecyclerView",tr);
			}
		}
		/**
		 * Passes the chosen menu id, with this row's channel and user ids, to the activity;
		 * returns false, leaving the click unhandled, when there is no activity or no bound user.
		 */
		@Override public boolean onMenuItemClick(MenuItem menuItem){
			ActivityMain mainActivity = ActivityMain.getInstance();
			if(mainActivity==null || item==null) return false;
			return mainActivity.handleMenuAction(menuItem.getItemId(), item.channelId, item.id);
		}
	}
	/**
	 * Text row used for type 4 and any type without its own holder; the item is cast to
	 * SttViewModel.LabelItem and its text is parsed as HTML.
	 */
	static class ContentViewHolder extends BaseViewHolder{
		final TextView contentView;
		ContentViewHolder(View v){
			super(v);
			contentView=v.findViewById(R.id.content);
		}
		@Override void bind(SttViewModel.ListItem item){
			AppCompatActivity activity = ActivityMain.getInstance();
			if(activity==null) return;
			Resources resources = activity.getResources();
			boolean ltr=(resources.getConfiguration().getLayoutDirection()==
							View.LAYOUT_DIRECTION_LTR);
			itemView.setLayoutDirection((ltr)? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
			SttViewModel.LabelItem textItem=(SttViewModel.LabelItem)(item);
			contentView.setText(Html.fromHtml(textItem.text));
		}
	}
	/**
	 * Header row tinted with a channel color, set in a condensed bold font and showing upper-cased
	 * relative date text wrapped for bidi.
	 */
	static class HistoryHeaderViewHolder extends BaseViewHolder {
		final TextView contentView;
		HistoryHeaderViewHolder(View v){
			super(v);
			contentView = v.findViewById(R.id.content);
		}
		@Override void bind(SttViewModel.ListItem item){
			AppCompatActivity activity = ActivityMain.getInstance();
			if (activity == null) return;
			Resources resources = activity.getResources();
			boolean ltr = (resources.getConfiguration().getLayoutDirection() ==
					View.LAYOUT_DIRECTION_LTR);
			itemView.setLayoutDirection((ltr) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
			SttViewModel.PeerItem peerItem = (SttViewModel.PeerItem) (item);
			// peerPort indexes MyApp.colorChannels; subtracting 0x34000000 lowers the alpha byte,
			// e.g. an opaque 0xFF becomes 0xCB, so the color is slightly translucent.
			contentView.setTextColor(resources.getColor(MyApp.colorChannels[peerItem.peerPort])-0x34000000);
			contentView.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));
			String headerText = MyApp.formatRelativeDate(activity, peerItem.peerAddress);
			// toUpperCase without arguments uses the default locale's casing rules.
			headerText = headerText.toUpperCase();
			BidiFormatter processor = BidiFormatter.getInstance();
			// unicodeWrap isolates the text's direction so it displays correctly inside a view of
			// the opposite direction.
			contentView.setText(processor.unicodeWrap(headerText));
		}
	}
	/**
	 * Group search result row; only the join button has a click listener.
	 */
	static class JoinViewHolder extends BaseViewHolder implements View.OnClickListener{
		final TextView nameView;
		final TextView statusView;
		final ImageButton joinButton;
		/**
		 * null until the first bind; onClick checks it before use.
		 */
		SttViewModel.GroupItem group=null;
		JoinViewHolder(View v){
			super(v);
			nameView=v.findViewById(R.id.name);
			statusView=v.findViewById(R.id.status);
			joinButton=v.findViewById(R.id.btn_join);
			joinButton.setOnClickListener(this);
		}
		@Override void bind(SttViewModel.ListItem item){
			AppCompatActivity activity = ActivityMain.getInstance();
			if(activity==null) return;
			Resources resources = activity.getResources();
			this.group=(SttViewModel.GroupItem)item;
			boolean ltr=(resources.getConfiguration().getLayoutDirection()==
							View.LAYOUT_DIRECTION_LTR);
			itemView.setLayoutDirection((ltr)? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
			nameView.setText(group.groupLabel);
			// joinMode 0 shows the join-allowed text and enables the accent-tinted button; any
			// other value shows the already-in text and a disabled, greyed button.
			statusView.setText(
					(group.joinMode==0)?
						R.string.str_search_join_allowed:
						R.string.str_search_already_in);
			boolean enabled=(group.joinMode==0);
			joinButton.setEnabled(enabled);
			ColorStateList colorStateList = ColorStateList.valueOf(
					resources.getColor((enabled)? R.color.colorAccent :
							R.color.colorButtonDisabled));
				ImageViewCompat.setImageTintList(joinButton, colorStateList);
				TooltipCompat.setTooltipText(joinButton,resources.getString(R.string.act_join));
			itemView.setContentDescription(group.getGroupLabel());
		}
		@Override public void onClick(View view){
			ActivityMain mainActivity=ActivityMain.getInstance();
			SttViewModel model=SttViewModel.getInstance();
			// Acts only for the join button with a bound group and both singletons present. The
			// bundle carries the group's id, label and capacity; navigation goes to Join when the
			// ParamCanHaveMoreGroups option, true by default, allows another group, and to the
			// limit dialog otherwise.
			if(mainActivity!=null && model!=null && view.equals(joinButton) && group!=null) {
				Bundle args = new Bundle();
				args.putString("Guid", group.groupId);
				args.putString("Name", group.groupLabel);
				args.putInt("PasswordCrc", group.capacity);
				boolean canHaveMoreGroups=
					model.loadOptionBool("ParamCanHaveMoreGroups", true);
				if(canHaveMoreGroups) mainActivity.navigateWithBundle("Join", args);
				else mainActivity.navigateTo("DlgGroupsLimit");
			}
		}
	}
}
