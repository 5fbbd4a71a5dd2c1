/*
 * Shows one channel as a page: a header with title, status, status icons and a toolbar menu, a
 * member list in a RecyclerView, and a banner that the MotionLayout slides in and out. onCreate
 * resolves the channel id and its ChannelItem, and onCreateView either builds the full layout at
 * once or leaves a ViewStub that inflateStub fills later; both paths end in bindViews. LiveData
 * observers on SttViewModel then drive setUsers, updateHeader, updateBanner and applyPadding, each
 * of which returns early while the activity, view model or views are missing. Banner handling
 * shares bannerType, bannerPending and scrollState: findPrimaryBannerType picks the banner,
 * updateBanner decides how to show or hide it, showBanner fills it and onClick acts on its
 * buttons. List scroll position is kept in the ChannelItem and mirrored in listState, so a
 * restored state is applied only once.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.ui.SttViewModel.ChannelItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentChannel extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnLayoutChangeListener, MotionLayout.TransitionListener, View.OnClickListener {
    /**
     * The id is stored in the fragment arguments under "CHANNEL_ID". onCreate reads it from there
     * when there is no saved state, so the id survives the fragment being recreated by the system.
     */
    static FragmentChannel newInstance(int id) {
        FragmentChannel fr = new FragmentChannel();

        Bundle args = new Bundle();
        args.putInt("CHANNEL_ID", id);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Read in onCreate from the saved bundle first and then from the arguments; it falls back to 0
     * when the saved bundle lacks the key.
     */
    int channelId;

    MotionLayout motionLayout;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView userView;
    private TextView statusView;
    private Menu menu;

    private ImageView premiumIcon;
    private ImageView noServerIcon;
    private ImageView homeIcon;
    private ImageView headsetIcon;
    private ImageView pttIcon;
    private View iconDelim;

    protected MyRecyclerView memberList;
    View appBar;
    View banner;

    volatile int pendingState = 0;
    /**
     * Set by onCreateView when the placeholder layout is used, and cleared by inflateStub once the
     * real layout replaces it; a non-null value means the content is still waiting to be inflated.
     */
    volatile ViewStub stub = null;
    /**
     * Chooses which layout onCreateView inflates. inflateStub sets it and onDestroyView clears it,
     * so each new view starts as a stub unless inflateStub ran before the view was created.
     */
    volatile boolean inflated = false;
    /**
     * Id of the banner currently shown, or 0 when none; updateBanner compares it with
     * findPrimaryBannerType and onClick dispatches on its low 12 bits.
     */
    int bannerType = 0;
    boolean accessibilityReady = false;
    /**
     * True from the moment a banner change starts until onTransitionCompleted runs; other code
     * reads it through isBannerPending.
     */
    volatile boolean bannerPending = false;

    /**
     * After 800 ms, marks accessibility as ready, which canScrollMore requires, and focuses the app
     * bar. If FragmentMain or its rootLayout is missing, nothing is posted and accessibilityReady
     * stays false.
     */
    void scheduleAccessibilityFocus() {
        // Any exception is swallowed here, so a failure only leaves accessibilityReady false,
        // which keeps canScrollMore returning false.
        try {
            FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
            if (fragmentMain == null || fragmentMain.rootLayout == null) {
                return;
            }
            // Posting through FragmentMain's root view lets the delay run even when this
            // fragment's own view does not exist yet; appBar is checked again when the runnable
            // fires because it may still be null then.
            fragmentMain.rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    accessibilityReady = true;
                    if (appBar != null) {
                        appBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 800);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Fills the banner view for one banner id: its low-bit fields choose the text and the button
     * labels, and a separate field chooses colour and icon. It only changes content and visibility
     * inside the banner; whether the banner is on screen is decided by updateBanner and the
     * MotionLayout.
     */
    void showBanner(int bannerId) {
        try {
            AppCompatActivity activity = ActivityMain.getInstance();
            if (activity == null || banner == null) {
                return;
            }
            Resources res = activity.getResources();
            // This value picks the case in the switch below, the same value onClick later reads
            // from bannerType with the mask 0xfff.
            int values = MyApp.getLowBits12(bannerId);
            // Style value, used only by the second switch to pick the background colour and the
            // leading icon.
            int style = MyApp.getLowBits3(bannerId);
            int iconId;
            int backgroundId;
            CharSequence text = null;
            String proceedText;
            // Cases that do not assign cancelText keep this default, so their dismiss button still
            // shows with this label; only the default case removes it.
            String cancelText = res.getString(R.string.act_got_it);

            // A null proceedText hides the confirm button, and a null text hides the message view,
            // so each case fully decides which parts of the banner are visible.
            switch (values) {
                case 2099:
                    text = res.getText(R.string.bnr_premium_activated);
                    proceedText = null;
                    break;
                case 2130:
                    text = res.getText(R.string.bnr_premium_deactivated);
                    proceedText = null;
                    break;
                case 1282:
                    text = res.getText(R.string.bnr_autoplay_fixed);
                    proceedText = res.getString(R.string.act_got_it);
                    cancelText = res.getString(R.string.act_undo);
                    break;
                case 3088:
                    String netName = "";
                    // The suggested network name comes from the channel's "HomeNetSuggestion"
                    // setting; without a channel or a setting the name is empty and the HTML
                    // string is built with "".
                    ChannelItem item = channelInfo;
                    if (item != null) {
                        netName = item.getStringSetting("HomeNetSuggestion");
                        if (netName == null) {
                            netName = "";
                        }
                    }
                    // Html.fromHtml turns the formatted resource into styled text; the network
                    // name is inserted as it is, so markup in the setting value would be
                    // interpreted.
                    text = Html.fromHtml(res.getString(R.string.bnr_add_homenet, netName));
                    proceedText = res.getString(R.string.act_yes);
                    cancelText = res.getString(R.string.act_no_thanks);
                    break;
                case 2644:
                    text = res.getText(R.string.bnr_home_nets_no_perm);
                    proceedText = res.getString(R.string.act_more_details);
                    break;
                case 2832:
                    text = res.getText(R.string.bnr_battery_optimizations);
                    proceedText = res.getString(R.string.act_more_details);
                    cancelText = res.getString(R.string.act_remind_later);
                    break;
                case 2692:
                    text = res.getText(R.string.bnr_home_nets_no_bg_perm);
                    proceedText = res.getString(R.string.act_more_details);
                    break;
                case 2660:
                    text = res.getText(R.string.bnr_home_nets_no_geo);
                    proceedText = res.getString(R.string.act_more_details);
                    break;
                case 2676:
                    text = res.getText(R.string.bnr_permissions_qas);
                    proceedText = res.getString(R.string.act_proceed);
                    cancelText = res.getString(R.string.act_not_now);
                    break;
                case 3008:
                    text = res.getText(R.string.bnr_update_available);
                    proceedText = res.getString(R.string.act_proceed);
                    cancelText = res.getString(R.string.act_not_now);
                    break;
                case 2848:
                    text = res.getText(R.string.bnr_try_qas);
                    proceedText = res.getString(R.string.act_proceed);
                    cancelText = res.getString(R.string.act_no_thanks);
                    break;
                case 3072:
                    text = res.getText(R.string.bnr_try_home_nets);
                    proceedText = res.getString(R.string.act_more_details);
                    cancelText = res.getString(R.string.act_not_now);
                    break;
                case 2178:
                    text = res.getText(R.string.bnr_audio_limit);
                    proceedText = res.getString(R.string.act_more_details);
                    break;
                case 1316:
                    text = res.getText(R.string.bnr_silent);
                    proceedText = res.getString(R.string.act_settings);
                    break;
                case 1300:
                    text = res.getText(R.string.bnr_dnd);
                    proceedText = res.getString(R.string.act_settings);
                    break;
                case 1028:
                    text = res.getText(R.string.bnr_vpn_blocks_traffic);
                    proceedText = null;
                    break;
                case 2561:
                    text = res.getText(R.string.bnr_invite);
                    proceedText = res.getString(R.string.act_invite);
                    break;
                case 2864:
                    text = res.getText(R.string.bnr_ntf_disabled);
                    proceedText = res.getString(R.string.act_proceed);
                    cancelText = res.getString(R.string.act_not_now);
                    break;
                case 772:
                    text = res.getText(R.string.bnr_access_denied);
                    proceedText = null;
                    break;
                case 2816:
                    text = res.getText(R.string.bnr_background);
                    proceedText = null;
                    break;
                // Any value matching no case clears both labels and leaves text null, which hides
                // the message and both buttons below.
                default:
                    proceedText = null;
                    cancelText = null;
                    break;
            }

            // Values other than 2, 3 and 4 fall to the default colour and icon.
            switch (style) {
                case 4:
                    backgroundId = R.color.colorBannerBgWarning;
                    iconId = R.drawable.ic_alert_outline;
                    break;
                case 3:
                    backgroundId = R.color.colorBannerBgConfirm;
                    iconId = R.drawable.ic_check_circle_outline;
                    break;
                case 2:
                    backgroundId = R.color.colorBannerBgInfo;
                    iconId = R.drawable.ic_menu_info;
                    break;
                default:
                    backgroundId = R.color.colorBannerBgAdvice;
                    iconId = R.drawable.ic_lightbulb_on_outline;
                    break;
            }

            banner.setBackgroundResource(backgroundId);
            ImageView img = banner.findViewById(R.id.icon);
            img.setImageResource(iconId);

            TextView tx = banner.findViewById(R.id.text);
            if (text != null) {
                tx.setText(text);
                tx.setVisibility(View.VISIBLE);
            } else {
                tx.setVisibility(View.GONE);
            }

            // Both buttons use this fragment as their click listener, so onClick must tell them
            // apart by view id and read bannerType to know which banner they belong to.
            Button btn = banner.findViewById(com.sysaren.android.app.R.id.btn_confirm);
            if (proceedText != null) {
                btn.setText(proceedText);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
            } else {
                btn.setVisibility(View.GONE);
            }

            btn = banner.findViewById(com.sysaren.android.app.R.id.btn_dismiss);
            if (cancelText != null) {
                btn.setText(cancelText);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
            } else {
                btn.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            MyApp.logError("SttFrChannel", e);
        }
    }

    /**
     * Taken from the view model in onCreate and replaced by ChannelObserver each time the channel
     * changes; setUsers and buildStatusText dereference it without a null check.
     */
    ChannelItem channelInfo = null;
    /**
     * contentHash of the channel last drawn into the header. bindViews sets -1 and StatusObserver
     * sets 0, so the next updateHeader redraws when the hash differs from that value.
     */
    protected int lastSourceId = -1;
    private boolean lastCompact = false;
    /**
     * -2 means no scroll is pending, -1 means the next list should record where the current user
     * sits, and a value of 0 or more is a position to bring into view once the adapter has no
     * pending update.
     */
    private int pendingScrollPos = -2;
    /**
     * Latest RecyclerView scroll state; updateBanner skips unforced changes while it is not 0.
     */
    int scrollState = 0;
    /**
     * Layout manager state most recently saved or restored. updateHeader compares it by reference
     * with the channel's scrollState so the same state is not restored twice.
     */
    protected volatile Parcelable listState = null;
    /**
     * Result of hasMultipleChannels at the last applyPadding, so ConnectionObserver can tell
     * whether the side bar appeared or disappeared.
     */
    protected boolean sideBarVisible = false;

    /**
     * Only the app bar registers this listener (in bindViews); the id check keeps other views from
     * reporting their bounds.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            if (v.getId() != R.id.appbar) {
                return;
            }

            FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
            if (fragmentMain == null) {
                return;
            }
            // The new bounds are passed on as they are, in the app bar parent's coordinates, to
            // FragmentMain.
            fragmentMain.updateWindowRect(new Rect(left, top, right, bottom));
        } catch (Throwable t) {
            MyApp.logError("SttFrChannel", t);
        }
    }

    /**
     * Any change to the set of banners re-evaluates the banner without forcing, so nothing changes
     * while the list scrolls or FragmentMain.canTalk is false.
     */
    class BannerObserver implements Observer<SparseArray<Object>>
    {
        @Override
        public void onChanged(SparseArray<Object> sparseArray) {
            updateBanner(false);
        }
    }

    class AppBarRectObserver implements Observer<Rect>
    {
        public void onChanged(Rect rect) {
            if (memberList != null) {
                // Posting waits for the current layout pass to finish; applyPadding(null) then
                // reads the rect from the LiveData itself instead of using the value passed in.
                memberList.post(new Runnable() {
                    @Override
                    public void run() {
                        applyPadding(null);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only btn_confirm and btn_dismiss are handled, and only after the early return below: if
        // the activity or view model is missing, the click is dropped.
        int btnId = view.getId();
        ActivityMain activity = ActivityMain.getInstance();
        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel == null || activity == null) {
            return;
        }

        if (btnId == R.id.btn_confirm) {
            // The mask keeps the low 12 bits of the current banner, the same value showBanner
            // switched on, so the action matches the text the user saw. Several cases also call
            // setCoreLevels with level 2 after starting the action.
            switch (bannerType & 0xfff) {
                case 772:
                case 1282:
                    viewModel.setCoreLevels(bannerType, 2);
                    break;
                case 1316:
                    activity.handleMenuAction(R.string.bnr_silent, channelId, 0);
                    break;
                case 1300:
                    activity.handleMenuAction(R.string.bnr_dnd, channelId, 0);
                    break;
                case 3072:
                    activity.handleMenuAction(R.string.bnr_home_nets_no_perm, channelId, 0);
                    viewModel.setCoreLevels(bannerType, 2);
                    break;
                case 2832:
                    activity.handleMenuAction(R.string.bnr_battery_optimizations, channelId, 0);
                    break;
                case 2864:
                    activity.handleMenuAction(R.id.btn_ntf, 0, 0);
                    break;
                case 2644:
                case 2692:
                case 2660:
                    activity.handleMenuAction(R.string.bnr_home_nets_no_perm, channelId, 0);
                    break;
                case 2676:
                    activity.handleMenuAction(R.id.btn_perm_overlay, 0, 0);
                    break;
                case 2178:
                    activity.handleMenuAction(R.string.bnr_audio_limit, 0, 0);
                    viewModel.setCoreLevels(bannerType, 2);
                    break;
                case 3008:
                    activity.handleMenuAction(R.string.bnr_update_available, 0, 0);
                    viewModel.setCoreLevels(bannerType, 2);
                    break;
                case 2561:
                    activity.handleMenuAction(R.id.action_invite, channelId, 0);
                    break;
                // Confirming the network suggestion reads the setting again at click time and adds
                // it to the channel; a missing setting makes the click do nothing.
                case 3088:
                    if (channelInfo != null) {
                        String netName = channelInfo.getStringSetting("HomeNetSuggestion");
                        if (netName != null) {
                            channelInfo.addHomeNet(netName);
                        }
                    }
                    break;
                case 2848:
                    activity.handleMenuAction(R.string.lbl_quick_answer, channelId, 0);
                    break;
                default:
                    break;
            }

            return;
        }


        if (btnId == R.id.btn_dismiss) {

            // Most dismissals call setCoreLevels with level 2; 2816 and 2848 use level 3, while
            // 1282 and 3088 act on the channel instead and do not call setCoreLevels.
            switch (bannerType & 0xfff) {
                case 2816:
                case 2848:
                    viewModel.setCoreLevels(bannerType, 3);
                    break;
                case 1282:
                    if (channelInfo != null) {
                        channelInfo.clearUnread();
                    }
                    break;
                case 3088:
                    if (channelInfo != null) {
                        String netName = channelInfo.getStringSetting("HomeNetSuggestion");
                        if (netName != null) {
                            channelInfo.declineHomeNet(netName);
                        }
                    }
                    break;
                default:
                    viewModel.setCoreLevels(bannerType, 2);
                    break;
            }

            return;
        }
    }

    /**
     * Picks one status line by fixed precedence: loading while the label is null, then disabled
     * when enabledMode is 0, then access denied, then no connection when isAdminMode is false,
     * then out of home networks, and only then the online count. channelInfo must be non-null;
     * updateHeader calls this only inside its channelInfo check.
     */
    String buildStatusText() {
        Resources res = MyApp.getAppResources();

        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel == null) {
            return "";
        }

        String status;
        if (channelInfo.label == null) {
            status = res.getString(R.string.txt_loading);
        } else if (channelInfo.enabledMode == 0) {
            status = res.getString(R.string.txt_group_disabled);
        } else {
            if (channelInfo.accessDenied) {
                status = res.getString(R.string.txt_access_denied);
            } else if (!viewModel.isAdminMode()) {
                status = res.getString(R.string.txt_no_connection);
            } else if (!channelInfo.enabledHere) {
                status = res.getString(R.string.txt_out_of_home_networks);
            } else {
                int n = channelInfo.onlineCount;
                // With onlineCount 3 the plural resource is formatted with 3 as both the quantity
                // and the argument; with 0 or less the separate no-users string is used.
                status = n > 0 ? res.getQuantityString(R.plurals.pltext_n_users_online, n, n) : res.getString(R.string.txt_no_users_online);
            }
        }

        return status;
    }

    /**
     * Caches every view of a freshly inflated layout and connects it to this fragment. Resetting
     * lastSourceId and lastCompact makes the updateHeader call below redraw the header into the
     * new views even if the channel has not changed.
     */
    void bindViews(View views) {

        lastSourceId = -1;
        lastCompact = false;

        // The root of the channel layout must be a MotionLayout, otherwise this cast throws; the
        // fragment listens to its transitions to track bannerPending and padding.
        motionLayout = (MotionLayout) views;
        motionLayout.setTransitionListener(this);

        // Setup Toolbar
        toolbar = views.findViewById(R.id.toolbar);
        appBar = views.findViewById(R.id.appbar);
        titleView = views.findViewById(R.id.title);
        statusView = views.findViewById(R.id.status);
        userView = views.findViewById(R.id.user);
        premiumIcon = views.findViewById(R.id.icon_premium);
        noServerIcon = views.findViewById(R.id.icon_no_srv);
        homeIcon = views.findViewById(R.id.icon_home);
        headsetIcon = views.findViewById(R.id.icon_headset);
        pttIcon = views.findViewById(R.id.icon_bt_ptt);
        iconDelim = views.findViewById(R.id.icon_delim);
        memberList = views.findViewById(R.id.my_list);

        banner = views.findViewById(R.id.banner);

        toolbar.inflateMenu(R.menu.menu_channel);
        toolbar.setOnMenuItemClickListener(this);
        ActivityMain.attachToolbarCallbacks(toolbar);

        menu = toolbar.getMenu();

        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel != null) {
            // Observing with the view lifecycle owner removes the observer when this view is
            // destroyed, so a later bindViews does not leave an observer from the old view behind.
            viewModel.getRectLive().observe(getViewLifecycleOwner(), new AppBarRectObserver());
        }

        // The app bar reports its bounds to FragmentMain through onLayoutChange on every layout
        // change.
        appBar.addOnLayoutChangeListener(this);
        // Forcing here also runs updateBanner(true), which places a pending banner straight into
        // its end state without animating.
        updateHeader(true);

        FragmentMain fm = FragmentMain.getCurrentInstance();
        registerForContextMenu(memberList);
        if (fm != null) {
            // Sharing FragmentMain's view pool lets member rows be reused across channel pages.
            memberList.setRecycledViewPool(fm.viewPool);
        }
        memberList.setListener(scrollCallback);
        memberList.setItemAnimator(null);

        memberList.setAdapter(adapter);

        // setUsers may have run before the views existed; a position it left behind is scrolled to
        // now, and -2 marks it as done.
        if (pendingScrollPos >= 0 && !adapter.isPending()) {
            memberList.ensureVisible(pendingScrollPos, true);
            pendingScrollPos = -2;
        }

    }

    void showOverflowMenu() {
        if (toolbar != null) {
            toolbar.showOverflowMenu();
        }
    }

    /**
     * Brings the banner in line with findPrimaryBannerType. Without forceIt it waits while
     * FragmentMain.canTalk is false or the list is not idle; the idle scroll callback and
     * onScrollIdleChanged call it again later.
     */
    void updateBanner(boolean forceIt) {
        FragmentActivity activity = ActivityMain.getInstance();
        FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
        SttViewModel viewModel = SttViewModel.getInstance();

        if (activity == null || fragmentMain == null || viewModel == null || banner == null) {
            return;
        }

        if (!forceIt && (!fragmentMain.canTalk() || scrollState != 0)) {
            return;
        }

        int newId = findPrimaryBannerType();
        // isPrimary is true when FragmentMain reports this fragment as its channel page;
        // isChannelScreen also requires the primary navigation fragment to carry the tag "Main".
        boolean isPrimary = equals(fragmentMain.getChannelFragment());

        Fragment current = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        boolean isChannelScreen = isPrimary && (current != null) && TextUtils.equals(current.getTag(), "Main");
        // When true, the scene is set directly with setProgress and rebuildScene; when false, the
        // change is animated with a transition. So a page that is on screen animates, and a hidden
        // or forced one jumps.
        boolean animate = forceIt || !isChannelScreen;

        // A new banner is shown when none is shown, or when jumping and the id changed. On screen,
        // a different banner does not replace the current one directly: the else branch hides it
        // first, and the scroll callback called from onTransitionCompleted runs this method again,
        // which then shows the new one.
        if (newId > 0 && (bannerType <= 0 || (animate && newId != bannerType))) {
            bannerType = newId;
            bannerPending = true;
            showBanner(newId);

            if (animate) {
                // Progress 1 is the end state, used for a shown banner; padding is applied at once
                // because no transition callbacks will follow.
                motionLayout.setProgress(1);
                motionLayout.rebuildScene();
                applyPadding(null);
            } else {
                // The delay gives the new content time to lay out before sliding; the bannerType
                // check drops the slide if the banner was cleared meanwhile.
                motionLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerType > 0) {
                            motionLayout.transitionToEnd();
                        }
                    }
                }, 500);
            }
        } else if (newId != bannerType) {
            bannerType = 0;
            bannerPending = true;
            if (animate) {
                motionLayout.setProgress(0);
                motionLayout.rebuildScene();
                applyPadding(null);
            } else {
                // The runnable hides the banner only if no new banner was set before it runs.
                motionLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerType <= 0) {
                            motionLayout.transitionToStart();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets padding on the app bar, banner and member list from the rect in the view model, used as
     * one inset per side. With a side app bar, the app bar takes the start inset and the banner
     * and list take the end inset, mirrored for right-to-left; otherwise the app bar takes the top
     * and both sides.
     */
    void applyPadding(Rect windowRect) {
        SttViewModel viewModel = SttViewModel.getInstance();
        AppCompatActivity activity = ActivityMain.getInstance();

        if (viewModel == null || activity == null) {
            return;
        }

        Resources res = activity.getResources();
        // Updated on every call so ConnectionObserver can compare against the value last used.
        sideBarVisible = viewModel.hasMultipleChannels();

        if (windowRect == null) {
            // A null argument means the current value from the view model's rect LiveData; with no
            // value there yet, nothing is padded.
            windowRect = (Rect) viewModel.getRectLive().getValue();
        }

        if (windowRect == null || appBar == null) {
            return;
        }

        boolean isVertical = res.getBoolean(R.bool.channelAppBarOnSide);
        boolean isRtl = res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // Extra space below the list is reserved only when the channel has a non-zero notification
        // level.
        boolean haveFab = channelInfo != null && channelInfo.getNotificationLevel() != 0;
        int listExtraVertSpace = (int) res.getDimension(R.dimen.listExtraVertSpace);
        int fabUnderSpace = haveFab ? (int) res.getDimension(R.dimen.fabUnderSpace) : 0;
        int rsrvSpace = sideBarVisible ? (int) res.getDimension(R.dimen.indicatorBarRsrvPadding) : 0;

        if (isVertical) {
            // When a banner is shown it sits above the list and carries the top inset itself, so
            // the list top drops to the extra space alone. With top 24 and listExtraVertSpace 8,
            // the list gets 32 without a banner and 8 with one; onTransitionChange moves between
            // the two while the banner slides.
            int scrollTop = bannerType > 0 ? 0 : windowRect.top;
            if (isRtl) {
                appBar.setPadding(0, windowRect.top, windowRect.right, windowRect.bottom + rsrvSpace);
                banner.setPadding(windowRect.left, windowRect.top, 0, 0);
                // With bottom 48, fabUnderSpace 56 and listExtraVertSpace 8, the list bottom
                // padding is 48 + 56 + 8 = 112 so the last row can scroll above the button area.
                memberList.setPadding(windowRect.left, scrollTop + listExtraVertSpace, 0, windowRect.bottom + fabUnderSpace + listExtraVertSpace);
            } else {
                appBar.setPadding(windowRect.left, windowRect.top, 0, windowRect.bottom + rsrvSpace);
                banner.setPadding(0, windowRect.top, windowRect.right, 0);
                memberList.setPadding(0, scrollTop + listExtraVertSpace, windowRect.right, windowRect.bottom + fabUnderSpace + listExtraVertSpace);
            }
        } else {
            // In the horizontal layout the app bar keeps no bottom inset, only the reserved space
            // for the side bar.
            appBar.setPadding(windowRect.left, windowRect.top, windowRect.right, rsrvSpace);
            banner.setPadding(windowRect.left, 0, windowRect.right, 0);
            memberList.setPadding(windowRect.left, listExtraVertSpace, windowRect.right, windowRect.bottom + fabUnderSpace + listExtraVertSpace);
        }
    }

    /**
     * Turns the user list from the view model into adapter items. The list is cast to UserItem
     * without a check, so any other element type fails at the loop; a null list is ignored, and
     * channelInfo must already be set.
     */
    void setUsers(List item) {
        if (item == null) {
            return;
        }

        ArrayList<Object> users = new ArrayList<>();
        // A forced refresh asks for the current user's row to be found and scrolled into view once
        // this list is submitted.
        if (channelInfo.forceRefresh) {
            pendingScrollPos = -1;
        }

        // Without the activity nothing is submitted, and a -1 set above stays for the next call.
        if (ActivityMain.getInstance() == null) {
            return;
        }

        if (channelInfo.activeUserId < 0) {
            channelInfo.selectActiveUser();
        }

        if (item.size() > 0) {
            for (SttViewModel.UserItem user : (List<SttViewModel.UserItem>) item) {
                // Records the index of the first current user while copying. For users A, B
                // (current), C with a pending value of -1, the value becomes 1.
                if (pendingScrollPos == -1 && user.isCurrentUser) {
                    pendingScrollPos = users.size();
                }

                users.add(user);
            }
        } else {
            // An empty list is replaced by one label row with item id -200, so the list shows a
            // message instead of being blank.
            users.add(new SttViewModel.LabelItem(-200, MyApp.getAppResources().getString(R.string.txt_no_users_in_group)));
        }

        if (memberList != null) {
            // The scrollbar stays hidden while content changes; onScrollStateChanged shows it
            // again once the user starts scrolling.
            memberList.setVerticalScrollBarEnabled(false);
        }
        adapter.submitList(users);
        // The scroll happens now only if the adapter reports no pending update; otherwise the
        // position stays for bindViews to apply.
        if (pendingScrollPos >= 0 && memberList != null && !adapter.isPending()) {
            memberList.ensureVisible(pendingScrollPos, true);
            pendingScrollPos = -2;
        }

        FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
        if (fragmentMain != null) {
            fragmentMain.updateFab(2);
        }
    }

    /**
     * Redraws the header, menu, backgrounds, list state and padding from channelInfo. Text and
     * menu are rebuilt only when the channel's contentHash or compact mode changed since the last
     * draw, while background, scroll restore and padding run on every call; errors are logged and
     * leave the header partly drawn.
     */
    protected void updateHeader(boolean forceIt) {
        try {
            if (appBar == null) {
                return;
            }

            SttViewModel viewModel = SttViewModel.getInstance();
            FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
            ActivityMain activity = (ActivityMain) getActivity();

            if (activity == null || viewModel == null || fragmentMain == null) {
                return;
            }
            Resources res = activity.getResources();

            int layoutDirection = res.getConfiguration().getLayoutDirection();
            boolean isLtr = layoutDirection == View.LAYOUT_DIRECTION_LTR;

            // HTML entity for a left-to-right or right-to-left mark matching the layout direction,
            // placed before the name and the admin tag so they keep their order in bidirectional
            // text.
            String l2 = isLtr ? "&lrm;" : "&rlm;";
            boolean isVert = res.getBoolean(R.bool.channelAppBarOnSide);
            int screenW = res.getConfiguration().screenWidthDp;

            // Compact mode only applies below Android O when the activity is in dual mode; it
            // hides most menu items below.
            boolean compact = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && activity.isDualMode());
            // When the custom title view is hidden, the toolbar's own title and subtitle are used
            // instead.
            boolean titleVisible = titleView.getVisibility() == View.VISIBLE;

            String userInfo;
            if (forceIt) {
                // Forcing evaluates the banner first, so a banner chosen here is already in place
                // when padding is applied at the end.
                updateBanner(true);
            }

            // colorIndex is used as an index into colorChannels, so it must stay within that
            // array; index 0 is used when there is no channel.
            int bgr_color = res.getColor(MyApp.colorChannels[channelInfo != null ? channelInfo.colorIndex : 0]);
            // The tint is reapplied on every call, even when the header text is not redrawn.
            appBar.setBackground(BackgroundTinter.appBarBackground(activity, bgr_color));
            motionLayout.setBackground(BackgroundTinter.contentBackground(activity, bgr_color));

            if (channelInfo != null && (channelInfo.contentHash != lastSourceId || compact != lastCompact)) {
                lastSourceId = channelInfo.contentHash;
                lastCompact = compact;

                if (titleVisible) {

                    // A channel that is not operational gets the disabled colour for all three
                    // text views; the same colour tints the status icons below.
                    int txtColor = res.getColor(channelInfo.operational ? R.color.colorTextSecondary : R.color.colorTitleTextDisabled);
                    int txtColor2 = res.getColor(channelInfo.operational ? R.color.colorTitleTextPrimary : R.color.colorTitleTextDisabled);

                    userView.setTextColor(txtColor);
                    statusView.setTextColor(txtColor);
                    titleView.setTextColor(txtColor2);

                    String grp_name;
                    String admin;
                    if (channelInfo.label != null) {
                        // The code is shown as the name; secured channels get an admin tag, as
                        // small italic HTML for the visible user line and as plain text for the
                        // spoken description.
                        grp_name = channelInfo.code;

                        if (channelInfo.secured) {
                            String a_tag = l2 + res.getString(R.string.str_admin);

                            admin = l2 + grp_name + " <i><small>" + a_tag + "</small></i>";
                            grp_name += " " + res.getString(R.string.str_admin);
                        } else {
                            admin = grp_name;
                        }
                        // Counts the status icons shown, so the delimiter appears only when at
                        // least one of them is visible; with a premium group and auto close on,
                        // cnt is 2 and the delimiter shows.
                        int cnt = 0;
                        if (channelInfo.premiumGroup) {
                            cnt++;
                            premiumIcon.setImageDrawable(activity.getTintedDrawable(R.drawable.ic_crown, txtColor));
                            premiumIcon.setVisibility(View.VISIBLE);
                        } else {
                            premiumIcon.setVisibility(View.GONE);
                        }

                        if (!viewModel.isCanRecord()) {
                            cnt++;
                            noServerIcon.setImageDrawable(activity.getTintedDrawable(R.drawable.ic_cloud_off, txtColor));
                            noServerIcon.setVisibility(View.VISIBLE);
                        } else {
                            noServerIcon.setVisibility(View.GONE);
                        }

                        if (channelInfo.outOfHome) {
                            cnt++;
                            homeIcon.setImageDrawable(activity.getTintedDrawable(R.drawable.ic_home_off, txtColor));
                            homeIcon.setVisibility(View.VISIBLE);
                        } else {
                            homeIcon.setVisibility(View.GONE);
                        }

                        if (viewModel.isAutoClose()) {
                            cnt++;
                            headsetIcon.setImageDrawable(activity.getTintedDrawable(R.drawable.ic_headset, txtColor));
                            headsetIcon.setVisibility(View.VISIBLE);
                        } else {
                            headsetIcon.setVisibility(View.GONE);
                        }

                        if (viewModel.getOptionBool("ParamPttBtReady")) {
                            cnt++;
                            pttIcon.setImageDrawable(activity.getTintedDrawable(R.drawable.ic_bluetooth_connect, txtColor));
                            pttIcon.setVisibility(View.VISIBLE);
                        } else {
                            pttIcon.setVisibility(View.GONE);
                        }

                        iconDelim.setBackgroundColor(txtColor);
                        iconDelim.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);

                        userInfo = admin;

                    } else {
                        premiumIcon.setVisibility(View.GONE);
                        homeIcon.setVisibility(View.GONE);
                        headsetIcon.setVisibility(View.GONE);
                        iconDelim.setVisibility(View.GONE);

                        grp_name = "";
                        userInfo = "";
                    }

                    //force layout after updating icons
                    motionLayout.requestLayout();

                    String status = buildStatusText();

                    // The full header is read out through the app bar's content description built
                    // from tag, name and status.
                    String text = res.getString(R.string.vox_group_header, channelInfo.tag, grp_name, status);

                    titleView.setText(channelInfo.tag);
                    userView.setText(Html.fromHtml(userInfo));
                    statusView.setText(status);
                    appBar.setContentDescription(text);
                } else {
                    toolbar.setTitle(channelInfo.tag);
                    String status = buildStatusText();
                    toolbar.setSubtitle(status);
                }

                // The menu is only updated once the channel has a label, so menu items keep their
                // inflated state while it is loading.
                if (menu != null && channelInfo.label != null) {
                    Drawable enableIcon;
                    Drawable speakerIcon;
                    int enableTextId;
                    int speakerTextId;

                    // enabledMode 2 and 1 get their own icon and title, and any other value,
                    // including 0, shows the disabled state; speakerMode below follows the same
                    // pattern.
                    if (channelInfo.enabledMode == 2) {
                        enableIcon = activity.getCachedDrawable(R.drawable.ic_power_home, R.color.colorControlNormal);
                        enableTextId = R.string.mnu_group_enabled_home;
                    } else if (channelInfo.enabledMode == 1) {
                        enableIcon = activity.getCachedDrawable(R.drawable.ic_power, R.color.colorControlNormal);
                        enableTextId = R.string.mnu_group_enabled_always;
                    } else {
                        enableIcon = activity.getCachedDrawable(R.drawable.ic_power_off, R.color.colorControlNormal);
                        enableTextId = R.string.mnu_group_disabled;
                    }

                    MenuItem item = menu.findItem(R.id.action_channel_enable);
                    if (item != null) {
                        item.setIcon(enableIcon);
                        item.setVisible(!compact);
                        item.setTitle(enableTextId);
                    }

                    if (channelInfo.speakerMode == 2) {
                        speakerIcon = activity.getCachedDrawable(R.drawable.ic_home_volume, R.color.colorControlNormal);
                        speakerTextId = R.string.mnu_group_speaker_home;
                    } else if (channelInfo.speakerMode == 1) {
                        speakerIcon = activity.getCachedDrawable(R.drawable.ic_volume_high, R.color.colorControlNormal);
                        speakerTextId = R.string.mnu_group_speaker_always;
                    } else {
                        speakerIcon = activity.getCachedDrawable(R.drawable.ic_volume_mute, R.color.colorControlNormal);
                        speakerTextId = R.string.mnu_group_speaker_off;
                    }

                    item = menu.findItem(R.id.action_channel_speaker);
                    if (item != null) {
                        item.setIcon(speakerIcon);
                        item.setVisible(true);
                        item.setTitle(speakerTextId);
                    }

                    item = menu.findItem(R.id.action_channel_primary);
                    // The primary star appears only when the view model reports an enabled button;
                    // otherwise the item is hidden.
                    if (viewModel.hasAnyButtonEnabled()) {
                        Drawable starIcon;
                        int starTextId;

                        if (channelInfo.primary) {
                            starIcon = activity.getCachedDrawable(R.drawable.ic_star, R.color.colorControlNormal);
                            starTextId = R.string.mnu_group_primary;
                        } else {
                            starIcon = activity.getCachedDrawable(R.drawable.ic_star_outline, R.color.colorControlNormal);
                            starTextId = R.string.mnu_group_non_primary;
                        }
                        if (item != null) {
                            item.setIcon(starIcon);
                            item.setVisible(true);
                            item.setTitle(starTextId);
                        }
                    } else if (item != null) {
                        item.setVisible(false);
                    }

                    item = menu.findItem(R.id.action_channel_history);
                    if (item != null) {
                        // History sits on the bar only with the custom title, more than 300 dp of
                        // width and, for a side app bar, more than 620 dp. At 480 dp it stays on
                        // the bar in the horizontal layout but moves to the overflow menu in the
                        // side layout.
                        boolean hasSpace = titleVisible && screenW > 300 && (!isVert || screenW > 620);
                        item.setVisible(!compact);
                        item.setShowAsAction(hasSpace ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                    }

                    item = menu.findItem(R.id.action_invite);
                    if (item != null) {
                        // Invite shows only for secured, selected channels outside compact mode.
                        boolean visible = !compact && channelInfo.secured && channelInfo.selectedFlag;
                        item.setVisible(visible);
                    }

                    item = menu.findItem(R.id.action_channel_settings);
                    if (item != null) {
                        item.setVisible(!compact);
                    }

                    item = menu.findItem(R.id.action_channel_remove);
                    if (item != null) {
                        item.setVisible(!compact);
                    }

                    item = menu.findItem(R.id.action_channel_create);
                    if (item != null) {
                        item.setVisible(!compact);
                    }

                    item = menu.findItem(R.id.action_joining);
                    if (item != null) {
                        item.setVisible(!compact);
                    }

                    item = menu.findItem(R.id.action_general_settings);
                    if (item != null) {
                        item.setVisible(!compact);
                    }

                    item = menu.findItem(R.id.action_about);
                    if (item != null) {
                        item.setVisible(!compact);
                    }
                }
            }


            // The channel's saved state is restored only when it is a different object from
            // listState; recording it afterwards keeps the same state from being restored on the
            // next call.
            if (channelInfo != null && channelInfo.scrollState != null && listState != channelInfo.scrollState) {
                if (memberList != null) {

                    RecyclerView.LayoutManager lm = memberList.getLayoutManager();
                    if (lm != null) {
                        lm.onRestoreInstanceState(channelInfo.scrollState);
                        // Rebuilding the scene makes the MotionLayout take the restored list
                        // position into account.
                        motionLayout.rebuildScene();
                    }

                    listState = channelInfo.scrollState;
                }
            }
            // Runs on every call, whether or not the header text changed.
            fragmentMain.updateFab(1);
            applyPadding(null);
        } catch (Exception e) {
            MyApp.logError("SttFrChannel", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle wins over the arguments, since it reflects the fragment as it was before
        // being recreated.
        Bundle args = this.getArguments();
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getInt("CHANNEL_ID", 0);
        } else if (args != null) {
            channelId = args.getInt("CHANNEL_ID");
        }

        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel != null) {
            channelInfo = viewModel.getChannel(channelId);
            // The adapter is created only when the view model exists; bindViews, setUsers and
            // findViewForPosition use it as set here.
            adapter = new MyRecyclerView.ItemAdapter();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views;

        // inflated is already true when inflateStub ran before the view was created, so the full
        // layout is built and bound at once; otherwise a light placeholder is inflated and the
        // real layout is set on its stub for later.
        if (inflated) {
            views = inflater.inflate(R.layout.fragment_channel,
                    container, false);
            bindViews(views);
        } else {
            views = inflater.inflate(R.layout.fragment_channel_stub,
                    container, false);
            stub = views.findViewById(R.id.fragmentStub);
            stub.setLayoutResource(R.layout.fragment_channel);
        }

        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel != null) {
            // Observers are registered for both layouts and tied to the view lifecycle; while only
            // the stub exists, the methods they call return early on missing views.
            viewModel.getChannelsLive().observe(getViewLifecycleOwner(), new ConnectionObserver());
            viewModel.getChannelLive(channelId).observe(getViewLifecycleOwner(), new ChannelObserver());
            viewModel.getUsersLive(channelId).observe(getViewLifecycleOwner(), new UsersObserver());
            viewModel.getStateLive().observe(getViewLifecycleOwner(), new StatusObserver());
            viewModel.getBannersLive().observe(getViewLifecycleOwner(), new BannerObserver());
        }

        return views;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView starts again from the stub unless inflateStub runs first.
        inflated = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate before the arguments are consulted.
        outState.putInt("CHANNEL_ID", channelId);
        super.onSaveInstanceState(outState);
    }

    class ConnectionObserver implements Observer<List>
    {
        @Override
        public void onChanged(List s) {
            SttViewModel viewModel = SttViewModel.getInstance();
            if (viewModel == null) {
                return;
            }

            // Padding is reapplied only when the side bar's visibility differs from the value last
            // used by applyPadding.
            boolean visible = viewModel.hasMultipleChannels();
            if (visible != sideBarVisible) {
                applyPadding(null);
            }
        }
    }

    class ChannelObserver implements Observer<ChannelItem>
    {
        @Override
        public void onChanged(ChannelItem channel) {

            // The latest channel object replaces the old one before the header reads it.
            channelInfo = channel;
            updateHeader(false);
        }
    }

    class UsersObserver implements Observer<List>
    {
        @Override
        public void onChanged(List u) {

            // The header is redrawn after the users because its status and counts depend on the
            // same update.
            setUsers(u);
            updateHeader(false);
        }
    }

    /**
     * A non-idle state only hides the scrollbar; reaching idle re-evaluates the banner, which is
     * skipped while scrolling.
     */
    void onScrollIdleChanged(int next) {
        if (next != 0) {
            if (memberList != null) {
                memberList.setVerticalScrollBarEnabled(false);
            }
            return;
        }

        updateBanner(false);
    }

    class ScrollCallback extends MyRecyclerView.ScrollCallback {

        @Override
        boolean canScrollMore() {
            SttViewModel viewModel = SttViewModel.getInstance();
            FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
            // Extra scrolling is allowed only for the channel page FragmentMain shows, when the
            // view model's wasAttached is false and accessibilityReady was set by
            // scheduleAccessibilityFocus.
            return fragmentMain != null && viewModel != null && motionLayout != null
                    && fragmentMain.getChannelFragment() == FragmentChannel.this && !viewModel.wasAttached && accessibilityReady;
        }

        @Override
        void onLayoutCompleted() {
            FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
            // Only the page FragmentMain reports as current updates the talk highlight, so pages
            // laid out in the background do not.
            if (fragmentMain != null && fragmentMain.getChannelFragment() == FragmentChannel.this) {
                fragmentMain.updateTalkHighlight(5);

            }
        }

        @Override
        public void onTouchReleased() {
            if (channelInfo != null) {
                channelInfo.setActiveUser(0, false);
            }
        }

        @Override
        public void onScrollStateChanged(int index) {
            scrollState = index;
            if (channelInfo != null && memberList != null) {
                // Once the user scrolls, a forced refresh no longer pulls the list back to the
                // current user.
                channelInfo.forceRefresh = false;
                if (index == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager lm = memberList.getLayoutManager();
                    if (lm != null) {
                        // The saved state is stored both in the channel and in listState as the
                        // same object, so updateHeader sees no difference and does not restore it
                        // again.
                        listState = lm.onSaveInstanceState();
                        channelInfo.setScrollState(listState);
                    }
                } else {
                    memberList.setVerticalScrollBarEnabled(true);
                }
            }

            // onTransitionCompleted also calls this with 0, which gives a banner that was waiting
            // for the hide to finish its turn.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                updateBanner(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (toolbar != null) {
            toolbar.hideOverflowMenu();
        }
        // Returning false lets onMenuItemClick pass every item on to the activity after the
        // overflow menu is closed.
        return false;
    }

    private MyRecyclerView.ItemAdapter adapter = null;
    /**
     * One callback per fragment, reused by each member list that bindViews sets up.
     */
    private ScrollCallback scrollCallback = new ScrollCallback();

    class StatusObserver implements Observer<Integer>
    {
        @Override
        public void onChanged(Integer state) {
            if (state == null) {
                return;
            }

            // Setting lastSourceId to 0 makes updateHeader redraw the text for any channel whose
            // contentHash is not 0.
            lastSourceId = 0;
            updateHeader(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ActivityMain activity = ActivityMain.getInstance();
        // onOptionsItemSelected here always returns false, so the result comes from the activity,
        // or is false without one.
        return onOptionsItemSelected(item) || (activity != null && activity.onOptionsItemSelected(item));
    }

    /**
     * Looks up a member row by item id for a transition. It returns the row's transition view only
     * when the row is fully visible; otherwise it starts a smooth scroll towards it and returns
     * null, so the caller needs to ask again later. An id not in the adapter also gives null.
     */
    View findViewForPosition(int id) {
        int pos = adapter.indexOfItemId(id);
        if (pos >= 0) {
            View view = null;
            if (memberList.isPositionCompletelyVisible(pos)) {
                MyRecyclerView.UserViewHolder holder = (MyRecyclerView.UserViewHolder) memberList.findViewHolderForItemId(id);
                if (holder != null) {
                    view = holder.getTransitionView();
                }
            } else {
                memberList.smoothScrollToPosition(pos);
            }
            return view;
        }

        return null;
    }

    /**
     * MyViewPager made this the page shown. Its content replaces the stub now, and shows the
     * banner that arrived while only the stub existed. Before the view exists, inflateStub only
     * marks the fragment, and onCreateView then builds the full layout at once.
     */
    void onBecamePrimary() {
        if (inflateStub() != null)
            updateBanner(false);
    }

    /**
     * The stub field is read once; a null stub means the real layout already exists or the view
     * has not been created, and then only inflated is set and null is returned. The stub field is
     * cleared after inflating so a second call does not inflate again.
     */
    View inflateStub() {
        ViewStub pendingStub = this.stub;
        View views = null;
        if (pendingStub != null) {
            views = this.stub.inflate();
            this.stub = null;
            bindViews(views);
        }
        inflated = true;
        return views;
    }

    /**
     * Only the side app bar layout moves the list's top padding with the transition. With a top
     * inset of 24 and progress 0.25, the offset is (1 - 0.25) * 24 = 18, so the list top is 18
     * plus the extra space; at progress 1 it matches what applyPadding sets for a shown banner.
     */
    @Override
    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
        AppCompatActivity activity = ActivityMain.getInstance();
        SttViewModel viewModel = SttViewModel.getInstance();
        if (activity == null || viewModel == null) {
            return;
        }

        Resources res = activity.getResources();
        boolean m = res.getBoolean(R.bool.channelAppBarOnSide);

        if (!m) {
            return;
        }

        Rect windowRect = (Rect) viewModel.getRectLive().getValue();
        if (windowRect == null) {
            return;
        }

        int m_offset = (int) ((1 - progress) * windowRect.top);
        int listExtraVertSpace = (int) res.getDimension(R.dimen.listExtraVertSpace);

        memberList.setPadding(memberList.getPaddingLeft(), m_offset + listExtraVertSpace,
                memberList.getPaddingRight(), memberList.getPaddingBottom());
    }

    /**
     * Marks pending for every transition, including those started by transitionToEnd and
     * transitionToStart in updateBanner.
     */
    @Override
    public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
        bannerPending = true;
    }

    @Override
    public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
        // The channel scene has no trigger keys.
    }

    boolean isBannerPending() {
        return bannerPending;
    }

    /**
     * Ends a banner change: clears the pending flag, resets the banner content when it reached the
     * hidden state, and reapplies padding for the final layout.
     */
    @Override
    public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
        bannerPending = false;

        if (currentId == R.id.banner_hidden) {
            // Filling the banner with id 0 clears its message and buttons once it is out of sight.
            showBanner(0);
        }

        applyPadding(null);

        SttViewModel viewModel = SttViewModel.getInstance();
        FragmentMain fragmentMain = FragmentMain.getCurrentInstance();
        if (viewModel != null && fragmentMain != null && equals(fragmentMain.getChannelFragment())) {
            // For the current page, simulating an idle scroll saves the list state and calls
            // updateBanner again, so a banner that had to wait for this hide is shown now.
            scrollCallback.onScrollStateChanged(0);
            fragmentMain.updateTalkHighlight(8);
        }
    }

    /**
     * Picks the banner for this channel from the view model's SparseArray. Each key carries a
     * channel id in its upper bits and a priority in its low 12 bits; keys for other channels are
     * skipped, while channel id 0 applies to every channel. The lowest priority wins: with two
     * keys for this channel at 2099 and 1282, the key with 1282 is returned. With no candidate the
     * result is 0.
     */
    int findPrimaryBannerType() {
        int bannerId = 0, priority = 0;
        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel == null) {
            return 0;
        }

        SparseArray<Object> items = (SparseArray<Object>) viewModel.getBannersLive().getValue();
        if (items != null) {
            for (int a = 0; a < items.size(); a++) {
                int messageId = items.keyAt(a);
                int prio = MyApp.getLowBits12(messageId);
                int channelId = MyApp.getUpperBits(messageId);
                if ((channelId > 0 && channelId != this.channelId)) {
                    continue;
                }

                // The first candidate is taken while priority is still 0, and after that only a
                // strictly smaller value replaces it, so ties keep the earlier key.
                if (priority == 0 || prio < priority) {
                    priority = prio;
                    bannerId = messageId;
                }
            }
        }
        return bannerId;
    }
}
