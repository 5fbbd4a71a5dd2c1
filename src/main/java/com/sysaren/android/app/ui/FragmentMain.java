/*
 * Hosts a swipeable pager of channel pages with a floating talk button and a row of channel
 * indicators, and keeps them in step with the shared SttViewModel singleton. Page changes,
 * LiveData observers, animation callbacks and lifecycle events all lead into updateFab,
 * updateIndicatorBar and updateTalkHighlight. Each of these recomputes its state from the model,
 * and the first two skip layout work when a hash of their inputs is unchanged. Touches on the talk
 * button pass the activity's audio and microphone checks before the TalkCircleAnimation controller
 * handles them. Its callbacks lock paging, member-list scrolling and orientation while a press
 * lasts, then release them on reset. View fields are valid only between onCreateView and
 * onDestroyView.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.TalkCircleAnimation;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttParcelables;
import com.sysaren.android.app.core.SttRecord;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class FragmentMain extends Fragment
	implements 
	ViewPager.OnPageChangeListener, 
	View.OnTouchListener,
    View.OnClickListener,
    Animation.AnimationListener,
    MyApp.StateHooks,
    TalkCircleAnimation.Callback
{
	/**
	 * Set in onCreate and cleared in onDestroy. It is weak so the static field does not keep a
	 * destroyed fragment alive.
	 */
	static WeakReference currentInstance;

    /**
     * Returns null before onCreate, after onDestroy, or once the referent has been collected.
     */
    static FragmentMain getCurrentInstance() {
        Reference reference = currentInstance;
        return reference != null ? (FragmentMain) reference.get() : null;
    }

    ConstraintLayout rootLayout = null;
	RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    /**
     * Built with this fragment as its callback, so presses call back into onPressStart,
     * onTalkReset, getTalkService, onInteraction and the other overrides below.
     */
    final TalkCircleAnimation talkController = new TalkCircleAnimation(this);

    MyViewPager.ChannelPagerAdapter pagerAdapter;
    MyViewPager viewPager;
    Rect windowRect = null;
    /**
     * Set to true only by the Runnable posted in onCreateView, after the root has been laid out;
     * updateFabState does nothing while it is false.
     */
    boolean layoutReady = false;
    /**
     * Last ViewPager scroll state. Dragging hides the talk button and, in the side-bar layout, the
     * indicator bar. Any state other than idle blocks canTalk and the automatic press in
     * updateTalkHighlight.
     */
    int scrollState = 0;
	private boolean indicatorBarShown = false;
    private boolean indicatorAnimating = false;
    /**
     * Hash of the inputs last used to rebuild the indicator row. A value of 0 makes the next call
     * rebuild, which is why onDestroyView resets it.
     */
    private int indicatorStateHash = 0;
	private Animation talkBtnAppearAnim;
	private Animation talkBtnDisappearAnim;
	private Animation indBarAppearAnim;
    private Animation indBarDisappearAnim;

	private LinearLayout indicatorBar;
	private FrameLayout fabContainer;
    private ImageButton fabButton;
    private boolean fabActive = false;
    private boolean fabAnimating = false;
    /**
     * Same role as indicatorStateHash, but for the constraints of the talk-button container.
     */
    private int fabStateHash = 0;
    /**
     * Chosen in updateFabState and applied either at once on a forced update or in
     * onAnimationStart when the appear animation begins.
     */
    private int fabIconRes = 0;
    private int fabBackgroundRes = 0;

	boolean stopped = true;

	/**
	 * Applies only to the view with id fab; for other views super is not called, so they get no
	 * node info from this delegate. The fab is reported as long-clickable rather than clickable,
	 * and action 32 is the standard long-click action id, labelled with the talk string.
	 */
	private AccessibilityDelegateCompat fabAccessibilityDelegate = new AccessibilityDelegateCompat() {
		@Override
		public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
			if (view.getId() == R.id.fab) {
				view.setClickable(false);
				view.setLongClickable(true);
				super.onInitializeAccessibilityNodeInfo(view, info);
				info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(32, MyApp.getAppResources().getString(R.string.vox_action_talk)));
			}
		}
	};

    /**
     * onCreate reads these arguments once and then swaps in an empty Bundle.
     */
    static FragmentMain newInstance(int channelId, int userId) {
		FragmentMain fragment = new FragmentMain();
		Bundle args = new Bundle();
		args.putInt("CHANNEL_ID", channelId);
		args.putInt("USER_ID", userId);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
	public void setAnchorLocation(int[] arr) {}

	/**
	 * Once pagerAdapter exists, the selection is applied at once; before that, it is stored as
	 * arguments for onCreate to apply. A positive channel id selects that channel, and also a
	 * member when memberId > 0. A negative id picks the most recent channel, and 0 only refreshes
	 * pages and the highlight.
	 */
	void selectChannelUser(int channelId, int memberId) {

		SttViewModel model = SttViewModel.getInstance();
		if (model == null) {
			return;
		}

		if (pagerAdapter != null) {

			pagerAdapter.updatePages(null);
			if (channelId > 0) {

				SttViewModel.ChannelItem fo = model.getChannel(channelId);
				if (fo != null) {
					if (memberId > 0) {
						fo.setActiveUser(memberId, true);
					}
					else if (model.getPttState() == 5) {
						fo.selectActiveUser();						
					}
				}
				// Scrolls only when the model's selection actually changes, so the pager is not
				// moved to the page it already shows.
				if (model.getCurrentChannelId() != channelId) {

					model.selectChannel(channelId);

					scrollToChannel(channelId, false);
				}
			}
			else if (channelId < 0) {
				if (model.selectMostRecentChannel()) {
					scrollToChannel(model.getCurrentChannelId(), false);
				}
			}

			updateTalkHighlight(2);
		}
		else {
			Bundle args = new Bundle();
			args.putInt("CHANNEL_ID", channelId);
			args.putInt("USER_ID", memberId);
			setArguments(args);
		}
	}

	/**
	 * Ignores null, unchanged or zero-sized rects, so windowRect keeps the last usable value. It
	 * stores the caller's Rect object itself.
	 */
	void updateWindowRect(Rect rc) {
		
		if (rc != null) {
			if (windowRect == null || !windowRect.equals(rc)) {

				if (rc.width() > 0 && rc.height() > 0) {
					windowRect = rc;

					updateIndicatorBar();
				}
			}
		}
	}

	void setPagingEnabled(boolean flag) {
		if (viewPager != null) {
			viewPager.setPagingEnabled(flag);
		}
	}

	/**
	 * The step is measured between page indices and then added to the pager's current position.
	 * Example: the current item is 4 and the target is two pages further on, giving delta 2; this
	 * jumps without animation, because smooth scrolling is used only for an adjacent page.
	 */
	void scrollToChannel(int channelId, boolean smooth) {

		if (channelId <= 0) {
			return;
		}

		if (viewPager == null || pagerAdapter == null) {
			return;
		}

		int current = viewPager.getCurrentItem();
		int target = pagerAdapter.indexOfPage(channelId);

		int delta = target - pagerAdapter.indexOfPage(pagerAdapter.pageIdAt(current));

		if (delta != 0) {
			
			viewPager.setCurrentItem(current + delta, (smooth && Math.abs(delta) == 1));
		}
	}

    @Override
    public void onTalkReset() {
        ActivityMain activity = ActivityMain.getInstance();
        SttViewModel model = SttViewModel.getInstance();

        if (activity != null && model != null) {
            setPagingEnabled(true);

            FragmentChannel f = getChannelFragment();
            if (f != null) {
                if (f.memberList != null) {
                    f.memberList.setScrollEnabled(true);

                    MyRecyclerView.ItemAdapter adapter = (MyRecyclerView.ItemAdapter) f.memberList.getAdapter();
                    if (adapter != null) {
                        adapter.setPending(false);
                    }
                }
            }

            activity.setOrientationLocked(false);
            model.wasAttached = false;
            updateTalkHighlight(6);
            model.refreshBanners();
        }
    }

    void updateIndicatorBar() {
        SttViewModel model = SttViewModel.getInstance();
        if (indicatorBar == null || model == null) {
            return;
        }

        Resources res = getResources();
        boolean barOnSide = res.getBoolean(R.bool.channelAppBarOnSide);
        boolean rtl = res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The bar appears only with more than one channel and a known window size. In the side-bar
        // layout it also hides while the user drags the pager.
        boolean shownIt = model.hasMultipleChannels()
                && windowRect != null
                && (!barOnSide || scrollState != MyViewPager.SCROLL_STATE_DRAGGING);

        // The model's rect supplies the app-bar insets; when none is published yet, an empty Rect
        // stands in as zero insets.
        Rect rcAppBar = (Rect) model.getRectLive().getValue();
        if (rcAppBar == null) {
            rcAppBar = new Rect();
        }

        int indHeight = (int) res.getDimension(R.dimen.indicatorBarHeight);
        int availWidth = 0;

        if (windowRect != null) {
            if (barOnSide) {
                // At the side, only one inset is removed: the right inset for RTL, the left for
                // LTR. At the bottom, both are subtracted.
                availWidth = rtl ? windowRect.width() - rcAppBar.right : windowRect.width() - rcAppBar.left;
            }
            else {
                availWidth = windowRect.width() - rcAppBar.left - rcAppBar.right;
            }
        }

        int indexOffset = 0;
        int visibleCount = 0;

        if (shownIt) {
            final int indWidth = (int)res.getDimension(R.dimen.indicatorWidth);
            final int indMargin = (int)res.getDimension(R.dimen.indicatorSideMargin);
            final int indFrame = (int)res.getDimension(R.dimen.indicatorFrameThickness);
            final int indSideGap = (int)res.getDimension(R.dimen.indicatorBarSideGap);
            final int indBlendColor = res.getColor(R.color.colorIndBlend);
            // Each indicator takes its width plus margin and frame on both sides, and the row
            // loses the side gap at both ends. Example: available 400, gap 16, width 24, margin 4,
            // frame 2 gives (400 - 32) / (24 + 12) = 10 slots.
            visibleCount = (availWidth - indSideGap * 2) / (indWidth + (indMargin + indFrame) * 2);

            SttViewModel.ListItem active = model.getCurrentChannel();
            int selectedId = active != null ? active.getId() : 0;
            List channelIds = model.getChannelIds();
            int allCount = channelIds.size();

            // When not all channels fit, an odd-sized window is centred on the selected channel.
            // Example: 10 slots becomes 9 (half 4) with 20 channels; index 2 gives offset 0, index
            // 10 shows 6..14, and index 17 (≥ 16) shows 11..19. An id missing from the list gives
            // index -1, which falls into the offset-0 case.
            if (allCount > visibleCount) {
                int selectedIndex = channelIds.indexOf(selectedId);
                if (visibleCount % 2 != 1) {
                    visibleCount--;
                }
                int halfCount = visibleCount / 2;
                if (selectedIndex >= allCount - halfCount) {
                    indexOffset = allCount - visibleCount;
                }
                else if (selectedIndex <= halfCount) {
                    indexOffset = 0;
                }
                else {
                    indexOffset = selectedIndex - halfCount;
                }
            }
            else {
                visibleCount = allCount;
            }
            
            // Folds the window, the insets, the selection and each visible channel's id, colour,
            // seen index and tag into one value. An equal hash skips the constraint change and the
            // rebuild of child views.
            int stateHash = 527 + windowRect.hashCode();
            stateHash = stateHash * 31 + rcAppBar.hashCode();
            stateHash = stateHash * 31 + selectedId;
            
            for (int i = 0; i < visibleCount; i++) {
                int id = (Integer)channelIds.get(indexOffset + i);
                SttViewModel.ChannelItem fo = model.getChannel(id);
                
                if (fo != null) {
                    stateHash = stateHash * 31 + fo.id;
                    stateHash = stateHash * 31 + fo.colorIndex;
                    stateHash = stateHash * 31 + fo.lastSeenIndex;
                    stateHash = stateHash * 31 + fo.tag.hashCode();
                }
            }

            if (indicatorStateHash != stateHash) {

                indicatorStateHash = stateHash;
                // Clones the live constraints and pins the bar to the parent's top-left. The top
                // margin then sets the bar's bottom at the window bottom, raised by the app-bar
                // bottom inset in the side layout.
                ConstraintSet cs = new ConstraintSet();
                cs.clone(rootLayout);
                cs.connect(R.id.ind_bar, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                cs.connect(R.id.ind_bar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                
                if (barOnSide) {
                    cs.setMargin(R.id.ind_bar, ConstraintSet.TOP, windowRect.height() - indHeight - rcAppBar.bottom);
                    cs.setMargin(R.id.ind_bar, ConstraintSet.LEFT, rtl ? windowRect.left : rcAppBar.left);
                }
                else {
                    cs.setMargin(R.id.ind_bar, ConstraintSet.LEFT, rcAppBar.left);
                    cs.setMargin(R.id.ind_bar, ConstraintSet.TOP, windowRect.height() - indHeight);
                }
                
                cs.constrainWidth(R.id.ind_bar, availWidth);
                cs.constrainHeight(R.id.ind_bar, indHeight);
                cs.applyTo(rootLayout);

                // Children are rebuilt from scratch. Each holds its channel id as tag, and onClick
                // acts only on views with id ind_container, so the inflated layout's root must
                // carry that id.
                indicatorBar.removeAllViews();
                
                for (int i = 0; i < visibleCount; i++) {
                    int id = (Integer)channelIds.get(indexOffset + i);
                    SttViewModel.ChannelItem fo = model.getChannel(id);
                    
                    if (fo != null) {
                        View notif = LayoutInflater.from(getContext()).inflate(R.layout.ntf_status_indicator, null);

                        notif.setTag(id);
                        notif.setOnClickListener(this);
                        TooltipCompat.setTooltipText(notif, fo.tag);
                        notif.setContentDescription(res.getString(R.string.vox_indicator, fo.tag));
                        
                        // The colorIndex field indexes MyApp.colorChannels, so it must be a valid
                        // index into that array.
                        int indColor = ColorUtils.blendARGB(res.getColor(MyApp.colorChannels[fo.colorIndex]), indBlendColor, 0.5F);
                        View v = notif.findViewById(R.id.ind);
                        if (v != null) {
                            v.setBackgroundColor(indColor);
                        }
                        
                        // A non-zero notification level greys the frame, and a positive
                        // lastSeenIndex reveals the badge.
                        if (fo.getNotificationLevel() != 0) {
                            v = notif.findViewById(R.id.ind_frame);
                            if (v != null) {
                                v.setBackgroundColor(res.getColor(R.color.colorControlInactive));
                            }
                        }
                        if (fo.lastSeenIndex > 0) {
                            v = notif.findViewById(R.id.badge);
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        indicatorBar.addView(notif);
                    }
                }
            }
        }

        // At the side, the change is animated and deferred while an animation runs; onAnimationEnd
        // calls back in to apply the latest state. At the bottom, visibility flips at once.
        if (indicatorBarShown != shownIt) {
            if (barOnSide) {
                if (!indicatorAnimating) {
                    indicatorBarShown = shownIt;
                    indicatorBar.startAnimation(shownIt ? indBarAppearAnim : indBarDisappearAnim);
                }
            }
            else {
                indicatorBarShown = shownIt;
                indicatorBar.setVisibility((shownIt ? View.VISIBLE : View.GONE));
            }
        }
    }

	void updateFab(int animState) {
		updateFabState(animState, false);
	}

	/**
	 * The button shows when the current channel has a non-zero notification level, unless the user
	 * is dragging between several channels. It is dimmed to 25% opacity when that channel's active
	 * user is online.
	 */
	void updateFabState(int animState, boolean force) {
		SttViewModel model = SttViewModel.getInstance();
		ActivityMain activity = ActivityMain.getInstance();
		if (model == null || activity == null || !layoutReady) {
			return;
		}

		Resources res = activity.getResources();
		boolean ltr = res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;

		SttViewModel.ChannelItem fo = model.getCurrentChannel();
		int voxLevel = 0;
		boolean shown = false;
		boolean dimmed = false;

		if (fo != null) {
			voxLevel = fo.getNotificationLevel();

			if (fo.activeUserId > 0) {
				SttViewModel.UserItem uo = model.getOrCreateUser(fo.id, fo.activeUserId, false);
				if (uo != null && uo.online) {
					dimmed = true;
				}
			}
			if (voxLevel != 0 && (!model.hasMultipleChannels() || scrollState != MyViewPager.SCROLL_STATE_DRAGGING)) {
				shown = true;
			}
		}

        Rect rcAppBar = (Rect) model.getRectLive().getValue();
        boolean barOnSide = res.getBoolean(R.bool.channelAppBarOnSide);
        // Hash of everything that affects placement. A change moves the container; if visibility
        // is already right, it also forces the icon and background to be applied at once.
        int rcHash = 0x20F;
        rcHash = 0x1F * rcHash + voxLevel;
        rcHash = 0x1F * rcHash + (shown ? 1 : 0);
        rcHash = 0x1F * rcHash + (barOnSide ? 1 : 0);
        rcHash = 0x1F * rcHash + (rcAppBar != null ? rcAppBar.hashCode() : 0);

		if (fabContainer != null && rootLayout != null) {

			if (rcAppBar != null) {
                if (fabStateHash != rcHash) {
                    fabStateHash = rcHash;

                    if (fabActive == shown) {
                        force = true;
                    }

                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(rootLayout);
                    cs.connect(R.id.fab_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, rcAppBar.bottom);

                    // At the side, the start constraint is cleared so only the end and bottom
                    // anchor the container. Otherwise it sits between both insets. Left and right
                    // insets swap for RTL.
                    if (barOnSide) {
                        cs.clear(R.id.fab_container, ConstraintSet.START);
                    } else {
                        cs.connect(R.id.fab_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (ltr ? rcAppBar.left : rcAppBar.right));
                    }

                    cs.connect(R.id.fab_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (ltr ? rcAppBar.right : rcAppBar.left));
                    cs.applyTo(rootLayout);
                }
            }
		}

		if (fabButton != null) {

			// Notification level 1 selects the lock icon and background; any other level uses the
			// microphone.
			fabIconRes = (voxLevel == 1 ? R.drawable.ic_lock : R.drawable.ic_menu_mic);
			fabBackgroundRes = (voxLevel == 1 ? R.drawable.bg_talk_btn_lock : R.drawable.bg_talk_btn);
			fabButton.setAlpha(dimmed ? 0.25F : 1.0F);

			// With no visibility change and no force, only the opacity and the pending resources
			// are updated.
			if (fabActive == shown && !force) {
				return;
			}

			// A forced update cancels any animation and sets visibility directly. INVISIBLE keeps
			// the layout space, unlike the GONE left behind by the disappear animation.
			if (force) {
				fabButton.setBackgroundResource(fabBackgroundRes);
				fabButton.setImageResource(fabIconRes);

				fabActive = shown;
				fabAnimating = false;
				fabContainer.clearAnimation();
				fabContainer.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
			}
			else if (!fabAnimating) {
				fabActive = shown;
				fabContainer.startAnimation(shown ? talkBtnAppearAnim : talkBtnDisappearAnim);
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
        
		// Published before super.onCreate so getCurrentInstance finds this fragment during the
		// rest of creation.
		currentInstance = new WeakReference(this);
		
		super.onCreate(bundle);
		
		pagerAdapter = new MyViewPager.ChannelPagerAdapter(getChildFragmentManager());
		// All four animations report to this fragment; onAnimationStart and onAnimationEnd tell
		// them apart by identity.
		talkBtnAppearAnim = AnimationUtils.loadAnimation(MyApp.getInstance(), R.anim.talk_btn_appearing);
        talkBtnAppearAnim.setAnimationListener(this);
        talkBtnDisappearAnim = AnimationUtils.loadAnimation(MyApp.getInstance(), R.anim.talk_btn_disappearing);
        talkBtnDisappearAnim.setAnimationListener(this);
        indBarAppearAnim = AnimationUtils.loadAnimation(MyApp.getInstance(), R.anim.indbar_appearing);
        indBarAppearAnim.setAnimationListener(this);
        indBarDisappearAnim = AnimationUtils.loadAnimation(MyApp.getInstance(), R.anim.indbar_disappearing);
        indBarDisappearAnim.setAnimationListener(this);
		
		SttViewModel model = SttViewModel.getInstance();
		if (model != null) {

			Bundle args = getArguments();
			if (args != null) {
				
				int channelId = args.getInt("CHANNEL_ID");
				int memberId = args.getInt("USER_ID");

				if (channelId > 0) {
					
					if (memberId != 0) {

						SttViewModel.ChannelItem fo = model.getChannel(channelId);
						if (fo != null)
							fo.setActiveUser(memberId, true);						
					}

					model.selectChannel(channelId);
				}
				else if (channelId < 0) {
					model.selectMostRecentChannel();
				}

				// Replaces the consumed arguments. getInt on the empty Bundle yields 0, which
				// selects nothing if onCreate runs again.
				setArguments(new Bundle());
			}
		}

        setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		ActivityMain activity = (ActivityMain) getActivity();
		// Turns on the action bar's Up button before the view exists.
		onTick();
        
		rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_main, container, false);
		viewPager = (MyViewPager) rootLayout.findViewById(R.id.pager);
		indicatorBar = (LinearLayout) rootLayout.findViewById(R.id.ind_bar);
		fabContainer = (FrameLayout) rootLayout.findViewById(R.id.fab_container);
		fabButton = (ImageButton) rootLayout.findViewById(R.id.fab);

		if (fabContainer != null && fabButton != null) {
            
			ViewCompat.setAccessibilityDelegate(fabButton, fabAccessibilityDelegate);
			// A touch listener rather than a click listener, so the whole press and hold reaches
			// talkController through onTouch.
			fabButton.setOnTouchListener(this);
		}

		talkController.attachTo(rootLayout);
        
		// Runs after the first layout pass. Only then does updateFabState proceed, and the
		// adapter's begin/end updates are paired with onDestroyView.
		rootLayout.post(new Runnable() {
            @Override
            public void run() {
                
            	try {
            		
					layoutReady = true;
					updateFab(8);
					
                    if (pagerAdapter != null) {
                        pagerAdapter.beginUpdates();
                    }
                }
                catch (Exception ex) {
                    MyApp.logError("SttFrMain", ex);
                }
            }
        });
        
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(pagerAdapter);

		SttViewModel model = SttViewModel.getInstance();
		if (model != null) {
			// Observers are bound to the view lifecycle, so they stop with the view and are added
			// afresh on each onCreateView.
			model.getChannelsLive().observe(this.getViewLifecycleOwner(), new ChannelListObserver());
			model.getSelectedLive().observe(this.getViewLifecycleOwner(), new IntObserver());
			model.getLoadingLive().observe(this.getViewLifecycleOwner(), new BooleanObserver());
			model.getRectLive().observe(getViewLifecycleOwner(), new RectObserver());
			
			updateFab(6);
			updateIndicatorBar();
		}

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        
		pagerAdapter = null;
		currentInstance = null;
	}

	@Override
	public void onDestroyView() {
		
		// Clearing the flags and hashes makes the next onCreateView rebuild the indicator row and
		// reposition the button from scratch.
		talkController.detachView();
		
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
			viewPager = null;
		}
		
		if (pagerAdapter != null) {
			pagerAdapter.endUpdates();
		}

		windowRect = null;
		indicatorBar = null;
		rootLayout = null;
		indicatorStateHash = 0;
		indicatorBarShown = false;
		indicatorAnimating = false;
		fabStateHash = 0;
		fabActive = false;
		fabAnimating = false;
		
		super.onDestroyView();
	}

	@Override
	public void onPageScrolled(int position, float offset, int pixels) {}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		// Refreshes run only when dragging starts and when the pager comes to rest; the settling
		// state just records the value.
		scrollState = state;

		if (pagerAdapter != null) {
			pagerAdapter.notifyChannels(state);
		}

		if (scrollState == MyViewPager.SCROLL_STATE_DRAGGING || scrollState == MyViewPager.SCROLL_STATE_IDLE) {
			updateFab(0);
			updateIndicatorBar();
			updateTalkHighlight(7);
		}
	}

    @Override
	public boolean isReady() {
		if (talkController.isActive()) {
			talkController.finishTalk();
			return true;
		}
		return false;
	}

	@Override
	public void onTick() {
		AppCompatActivity activity = (ActivityMain) getActivity();
		if (activity != null) {
			ActionBar bar = activity.getSupportActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		
		if (position < 0) {
			return;
		}

		SttViewModel model = SttViewModel.getInstance();
		if (model == null) {
			return;
		}

		// pageIdAt turns the pager position into a channel id. A selection made while the pager
		// still moves sets pendingRecord, which getTalkService clears.
		model.selectChannel(pagerAdapter.pageIdAt(position));

		if (scrollState != MyViewPager.SCROLL_STATE_IDLE) {
			model.pendingRecord = true;
		}

		updateFab(5);
		updateIndicatorBar();
	}

	@Override
	public void onPause() {
		
		// Push-to-talk is disabled on both pause and stop, and re-enabled only in onResume after
		// super.
		stopped = true;
		
		SttViewModel model = SttViewModel.getInstance();
		if (model != null) {
			model.setPttEnabled(false);
		}
		
		super.onPause();
	}

	@Override
	public void setRecording(boolean flag) {
		SttViewModel model = SttViewModel.getInstance();
		if (model != null) {
			model.setMuted(flag);
		}
	}

    @Override
	public Rect getSafeInsets() {
		
		SttViewModel model = SttViewModel.getInstance();
		if (model == null) {
			return null;
		}
		
		return (Rect) model.getRectLive().getValue();
	}

	@Override
	public void onAnimationEnd(Animation anim) {
        
		if (fabButton != null) {
			
			if (anim == talkBtnDisappearAnim) {
				// The disappear animation ends with the container GONE. Clearing fabAnimating and
				// re-running updateFab applies any change that arrived during the animation.
				fabContainer.setVisibility(View.GONE);
			}
			
			if (anim == talkBtnAppearAnim || anim == talkBtnDisappearAnim) {
				fabAnimating = false;
				updateFab(3);
				updateTalkHighlight(4);
			}
		}

		if (indicatorBar != null) {
			
			// Same catch-up for the indicator bar: hide it, clear the flag, and recompute.
			if (anim == indBarDisappearAnim) {
				indicatorBar.setVisibility(View.GONE);
			}
			
			if (anim == indBarAppearAnim || anim == indBarDisappearAnim) {
				indicatorAnimating = false;
				updateIndicatorBar();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {}

	@Override
	public void onAnimationStart(Animation anim) {
        
		if (fabButton != null) {
			
			// Resources and visibility are set as the appear animation starts, so it animates the
			// new icon.
			if (anim == talkBtnAppearAnim) {
				fabButton.setBackgroundResource(fabBackgroundRes);
				fabButton.setImageResource(fabIconRes);
				fabContainer.setVisibility(View.VISIBLE);
			}
			
			if (anim == talkBtnAppearAnim || anim == talkBtnDisappearAnim) {
				fabAnimating = true;
			}
		}

		if (indicatorBar != null) {
            
			if (anim == indBarAppearAnim) {
				indicatorBar.setVisibility(View.VISIBLE);
			}
			
			if (anim == indBarAppearAnim || anim == indBarDisappearAnim) {
				indicatorAnimating = true;
			}
		}
	}

	@Override // android.view.View.OnClickListener
	public void onClick(View v) {
		
		SttViewModel model = SttViewModel.getInstance();
		if (model == null) {
			return;
		}

		// Only indicator views carry this id; their Integer tag is the channel id, and a tap
		// scrolls smoothly only if that channel is adjacent.
		if (v.getId() == R.id.ind_container) {
            
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				
				scrollToChannel((Integer)obj, true);
				model.pendingRecord = true;
			}
		}
	}

	@Override // android.view.View.OnTouchListener
	public boolean onTouch(View view, MotionEvent event) {
        
		int viewId = view.getId();
		ActivityMain activity = ActivityMain.getInstance();
		SttViewModel model = SttViewModel.getInstance();
        
		if (activity == null || model == null) {
			return false;
		}

		boolean isRecButton = viewId == R.id.btn_rec;

		// Checks run only on ACTION_DOWN while no talk is active. A touch on anything other than
		// the record button first clears the channel's active user. A failed audio or permission
		// check returns false, so talkController never sees the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (!talkController.isActive()) {

				if (!isRecButton) {
					SttViewModel.ChannelItem currentInfo = model.getCurrentChannel();
					if (currentInfo != null && currentInfo.activeUserId > 0) {
						currentInfo.setActiveUser(0, false);
					}
				}

				if (!activity.canSendAudio(isRecButton)) {
					return false;
				}
				if (!activity.requestMicPermission(true)) {
					return false;
				}
			}
		}

		// Every passing event, including move and up, pushes back the activity's automatic close.
		activity.rescheduleAutoClose();
		
		return talkController.onTouch(view, event);
	}

    @Override
	public void onPressStart() {
        
		ActivityMain activity = ActivityMain.getInstance();
		SttViewModel model = SttViewModel.getInstance();
		
		if (activity != null && model != null) {
            
			// A single talk button locks PTT. Paging, member scrolling and orientation stay frozen
			// until onTalkReset.
			talkController.setPttLocked(model.isTalkButtonSingle());
			talkController.setAutoStart(false);
            
			model.wasAttached = true;
            
			setPagingEnabled(false);

			FragmentChannel f = getChannelFragment();
			if (f != null) {
				if (f.memberList != null) {
					f.memberList.setScrollEnabled(false);

					MyRecyclerView.ItemAdapter adapter = (MyRecyclerView.ItemAdapter) f.memberList.getAdapter();
					if (adapter != null) {
						adapter.setPending(true);
					}
				}
			}

			activity.setOrientationLocked(true);
		}

	}

	@Override
	public void onInteraction() {
		
		ActivityMain activity = ActivityMain.getInstance();
		if (activity != null) {
			activity.rescheduleAutoClose();
		}
	}

	@Override
	public SttRecord getTalkService() {
        
		SttViewModel model = SttViewModel.getInstance();
		if (model == null) {
			return null;
		}

		SttRecord obj = null;
        
		// Tap mode records as the own user. Otherwise the record comes from the primary channel's
		// active user, using mode 2 when PTT is locked and 1 when it is not. pendingRecord is
		// cleared whenever a model exists, even if no record is found.
		if (talkController.isTapMode()) {
            
			obj = model.getOwnUser();
			
		} else {
            
			FragmentChannel f = getChannelFragment();
			if (f != null) {
                
				SttViewModel.ChannelItem fo = f.channelInfo;
				if (fo != null) {
					obj = fo.getRecordAt(fo.activeUserId, talkController.isPttLocked() ? 2 : 1);
				}
			}
		}
		
		model.pendingRecord = false;
		
		return obj;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		SttViewModel model = SttViewModel.getInstance();
		if (model != null) {
			model.setPttEnabled(true);
		}
		
		stopped = false;
	}

	@Override
	public void onLayoutChanged() {
		updateTalkHighlight(1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
    
    @Override
	public void onStop() {
        
        SttViewModel model = SttViewModel.getInstance();
        if (model != null) {
            model.setPttEnabled(false);
        }
        
        super.onStop();
    }

	// Helper Methods
    
	boolean canTalk() {
		// True only when the pager is at rest and talkController is not running.
		return (scrollState == ViewPager.SCROLL_STATE_IDLE && !talkController.isRunning());
	}

	FragmentChannel getChannelFragment() {
		return pagerAdapter != null ? pagerAdapter.getPrimaryChannel() : null;
	}

	/**
	 * Presses the talk target by itself when this fragment is current and laid out, the primary
	 * channel is known, nothing is running or scrolling, and no banner is pending. The own user's
	 * record must also belong to this channel. The target is the button when it is shown and
	 * settled; flag bit 2 switches it to the member view, and the press is abandoned when that
	 * member is not the active user.
	 */
	void updateTalkHighlight(int state) {

		// the talk controller state is refreshed on every path, also when no highlight is shown
		highlight: {
			try {
	            
				ActivityMain activity = ActivityMain.getInstance();
				SttViewModel model = SttViewModel.getInstance();
				if (activity != null && model != null) {
					if (this != activity.getCurrentFragment()) {
						break highlight;
					}
					// A width of 0 means the root has not been laid out yet, so there are no view
					// positions to press.
					if (rootLayout == null || rootLayout.getWidth() <= 0) {
						break highlight;
					}

					FragmentChannel f = getChannelFragment();
					if (f == null || f.channelInfo == null) {
						break highlight;
					}

					if (!talkController.isRunning() && scrollState == ViewPager.SCROLL_STATE_IDLE && !f.isBannerPending()) {
						SttRecord so = model.getOwnUser();
						if (so != null) {
							SttParcelables.RecordData0 args = so.getRecord();
							if (args != null && f.channelInfo.id == args.channelId) {
								View target = null;
								if (fabActive && !fabAnimating) {
									target = fabButton;
								}
								if ((args.flags & 2) != 0) {
									if (args.userId != f.channelInfo.activeUserId) {
										break highlight;
									}
									target = f.findViewForPosition(args.userId);
								}
								if (target != null && target.getWidth() > 0 && target.getVisibility() == View.VISIBLE) {
	                                
									ActivityMain.dismissPopup();
									talkController.press(target, true, false);
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				MyApp.logError("SttFrMain", ex);
			}
		}
		
		// Reached after every early break and after a caught exception.
		talkController.refreshState();
	}
    
    // Observer Classes

	class BooleanObserver implements Observer {

		@Override
		public void onChanged(Object obj) {
			onBooleanChanged((Boolean) obj);
		}

		public void onBooleanChanged(Boolean flag) {
			// A null value is ignored; any non-null loading value triggers a highlight check.
			if (flag == null) {
				return;
			}
			updateTalkHighlight(0);
		}
	}

	class ChannelListObserver implements Observer {

		@Override
		public void onChanged(Object obj) {
			onChannelsChanged((List) obj);
		}

		public void onChannelsChanged(List list) {
			if (FragmentMain.this.pagerAdapter != null && list != null) {

				// An empty channel list goes to the "Start" screen, but only while this fragment
				// is the one the activity shows.
				if (list.isEmpty()) {
					ActivityMain activity = ActivityMain.getInstance();
					if (activity != null && activity.getCurrentFragment() instanceof FragmentMain) {
						ActivityMain.postScreen("Start");
					}
					return;
				}

				// When the pages changed, the pager is realigned to the model's current channel
				// without animation, because the position of that channel may have shifted.
				if (pagerAdapter.updatePages(list) && viewPager != null) {
					SttViewModel model = SttViewModel.getInstance();
					if (model != null) {
                        
						int requiredId = model.getCurrentChannelId();
						int pageIndex = viewPager.getCurrentItem();
                        
						if (pagerAdapter.pageIdAt(pageIndex) != requiredId) {
							viewPager.setCurrentItem(pagerAdapter.positionForPage(requiredId), false);
						}
					}
				}
				updateIndicatorBar();
			}
		}
	}
    
	class IntObserver implements Observer {

		@Override
		public void onChanged(Object obj) {
			onIntChanged((Integer) obj);
		}

		/**
		 * Any change in the model's selected value triggers a highlight check.
		 */
		public void onIntChanged(Integer value) {
			updateTalkHighlight(3);
		}
	}
    
	class RectObserver implements Observer {

		@Override
		public void onChanged(Object obj) {
			onRectChanged((Rect) obj);
		}

		/**
		 * New insets can move both the talk button and the indicator bar.
		 */
		public void onRectChanged(Rect rect) {
			updateFab(4);
			updateIndicatorBar();
		}
	}
    
}
