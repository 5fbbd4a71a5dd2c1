/*
 * Shows the screen for joining a group, driven by what is on the clipboard. Each onTick runs from
 * onResume, and from the theme observer while this fragment is current. It repaints the colors and
 * the action bar, then reads the first clipboard item, pulls a deep-link id from it and asks the
 * view model for the matching invite bundle, recording how far it got in joinState and
 * pendingInvite. updateJoinButton turns that state into a hint text and enables the join button
 * only for a named invite. onClick then sends the join press to a dialog or to the join screen,
 * and the other buttons to the QR scanner or to search.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

public class FragmentJoining extends Fragment implements View.OnClickListener, MyApp.StateHooks {

    //////////////////////////////////////////////////
    // DATA

    View rootView = null, sheetView = null;
    /**
     * Records how far the clipboard check got: -1 before the first onTick; 0 when there is no
     * clip; 1 when there is a clip with at least one item; 2 when a deep-link id was found in it;
     * 3 when the view model returned a bundle with a non-empty Name.
     */
    int joinState = -1;
    /**
     * Assigned from getCoreBundle only when a deep-link id is found; onClick reads it for the join
     * button.
     */
    Bundle pendingInvite = null;

    //////////////////////////////////////////////////
    // LIFECYCLE

    static FragmentJoining newInstance() {
        return new FragmentJoining();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen contributes no toolbar menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_joining, container, false);
        sheetView = rootView.findViewById(R.id.sheet);

        SttViewModel vm = SttViewModel.getInstance();
        if (vm != null) {
            vm.getRectLive().observe(getViewLifecycleOwner(), new JoiningInsetsObserver());
            vm.getColorLive().observe(getViewLifecycleOwner(), new JoiningThemeObserver());
        }

        // The scan block is made visible, and btn3 wired, only when the device reports any camera;
        // otherwise the block keeps the visibility set by the layout and btn3 gets no listener.
        View v = rootView.findViewById(R.id.block_scan);
        if (v != null) {
            boolean camera_available = false;
            PackageManager pm = MyApp.getInstance().getPackageManager();
            if (pm != null) {
                camera_available = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            }
            if (camera_available) {
                v.setVisibility(View.VISIBLE);

                v = rootView.findViewById(R.id.btn3);
                if (v != null) v.setOnClickListener(this);
            }
        }

        // The search button is wired whether or not a camera exists.
        v = rootView.findViewById(R.id.btn4);
        if (v != null) v.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    //////////////////////////////////////////////////
    // TOPIC

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onTick() {

        ActivityMain aa = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();
        if (aa == null || vm == null) {
            return;
        }

        int colorIdRoot = vm.getCurrentColor();
        android.content.res.Resources res = aa.getResources();
        int colorRoot = res.getColor(colorIdRoot);
        rootView.setBackground(BackgroundTinter.createBackground(aa, colorRoot));
        // Lowers the alpha byte by 0x34, so opaque 0xFF000000 becomes 0xCB000000 for the captions.
        int colorRootLight = colorRoot - 0x34000000;
        final int[] captionViewIds = new int[]{
                R.id.cap1, R.id.cap2, R.id.cap3, R.id.cap4
        };
        for (int capId : captionViewIds) {
            TextView tv = (TextView) rootView.findViewById(capId);
            if (tv != null) {
                tv.setTextColor(colorRootLight);
            }
        }

        aa.refreshToolbarColor(true);
        ActionBar ab = aa.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.cap_joining);
            ab.setSubtitle(null);
            if (aa.getSupportFragmentManager().getBackStackEntryCount() == 0) ab.setDisplayHomeAsUpEnabled(false);
        }

        // Each tick restarts the check from 0, so a clipboard that changed since the last tick is
        // picked up.
        joinState = 0;
        ClipboardManager clipboard = (ClipboardManager) aa.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                joinState = 1;
                // Any failure in this block, such as a clip item with no text, is swallowed and
                // leaves joinState at the last level reached.
                try {
                    String utext = clip.getItemAt(0).getText().toString();
                    String expectedChannelId = MyApp.extractDeepLinkId(utext);
                    if (expectedChannelId != null) {
                        joinState = 2;
                        pendingInvite = vm.getCoreBundle(expectedChannelId);
                        if (pendingInvite != null) {
                            String validatedChannelName = pendingInvite.getString("Name", "");
                            if (!validatedChannelName.isEmpty()) {
                                joinState = 3;
                            }
                        }
                    }
                } catch (Throwable ex2) {}
            }
        }

        // Runs even when there is no clip, so the hint and the button reflect state 0.
        updateJoinButton();
    }

    @Override
    public void onClick(View view) {

        ActivityMain aa = (ActivityMain) getActivity();
        SttViewModel vm = SttViewModel.getInstance();
        if (vm == null || aa == null) return;

        int vid = view.getId();

        if (vid == R.id.btn22) {

            // With no bundle at all, the user gets the bad-invitation dialog.
            if (pendingInvite == null) {
                aa.navigateTo("DlgInvitationBad");
                return;
            }

            int channelId = pendingInvite.getInt("Id", 0);
            long invitedTs = pendingInvite.getLong("InvitedTs", 0);
            // An InvitedTs of 0 or less skips the age check; otherwise invites older than 48 hours
            // (172,800,000 ms) are rejected.
            if (invitedTs > 0) {
                if (System.currentTimeMillis() - invitedTs > 1000L * 3600L * 48L) {
                    aa.navigateTo("DlgInvitationBad");
                    return;
                }
            }

            // A positive Id refers to a channel. If the view model knows that channel, it is not
            // secured and it accepts the new InvitedTs, the user sees DlgInfoUpdated; otherwise
            // DlgInvitationOld. Both receive the invite Name as PARAM1.
            if (channelId > 0) {

                Bundle args = new Bundle();
                args.putString("PARAM1", pendingInvite.getString("Name", ""));
                SttViewModel.ChannelItem cItem = vm.getChannel(channelId);
                if (cItem == null || cItem.secured || !cItem.setChannelLongOption("InvitedTs", invitedTs)) {
                    aa.navigateWithBundle("DlgInvitationOld", args);
                    return;
                } else {
                    aa.navigateWithBundle("DlgInfoUpdated", args);
                    return;
                }
            } else if (!pendingInvite.getBoolean("Premium", false) &&
                    !vm.loadOptionBool("ParamCanHaveMoreGroups", true)) {
                aa.navigateTo("DlgGroupsLimit");
                return;
            } else {
                // The whole invite bundle is handed on to the Join destination.
                aa.navigateWithBundle("Join", pendingInvite);
            }

        } else if (vid == R.id.btn3) {
            // The scanner opens only when requestCameraPermission returns true.
            if (aa.requestCameraPermission()) {
                aa.navigateTo("ScanQr");
            }

        } else if (vid == R.id.btn4) {
            aa.navigateTo("Search");
        }
    }

    class JoiningInsetsObserver implements Observer {

        @Override
        public void onChanged(Object o) {
            applyInsets((Rect) o);
        }

        /**
         * The left and right insets pad the root view, and the bottom inset is added to the
         * sheet's bottom margin.
         */
        public void applyInsets(Rect insets) {

            if (rootView == null || insets == null) {
                return;
            }

            rootView.setPadding(insets.left, 0, insets.right, 0);

            Resources res = getResources();
            int marginH = (int) res.getDimension(R.dimen.fragmentStartSideMargin);
            // For example, a margin of 24 and a bottom inset of 30 give the sheet a bottom padding
            // of 54.
            sheetView.setPadding(marginH, 0, marginH, insets.bottom + marginH);
        }
    }

    class JoiningThemeObserver implements Observer {

        @Override
        public void onChanged(Object o) {
            onThemeChanged((Integer) o);
        }

        /**
         * The value is not used; a theme change only repaints through onTick when this fragment is
         * current.
         */
        public void onThemeChanged(@SuppressWarnings("unused") Integer colorMapVersion) {

            ActivityMain aa = ActivityMain.getInstance();
            if (aa == null) {
                return;
            }

            if (aa.getCurrentFragment() instanceof FragmentJoining) {
                onTick();
            }
        }
    }

    @Override
    public void onResume() {

        ActivityMain aa = ActivityMain.getInstance();
        if (aa != null) {
            // onTick runs before super.onResume, and only when this fragment is the one
            // ActivityMain reports as current.
            if (aa.getCurrentFragment() instanceof FragmentJoining) {
                onTick();
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No join state is saved; the next onTick rebuilds it from the clipboard.
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies joinState and pendingInvite to the hint text and the join button, and returns early
     * when there is no view or no resources.
     */
    void updateJoinButton() {

        if (rootView == null) {
            return;
        }

        Resources res = MyApp.getAppResources();
        if (res == null) {
            return;
        }

        TextView tv = (TextView) rootView.findViewById(R.id.text22);
        if (tv != null) {
            // State 3 shows the invite Name inside an HTML string, and state 2 shows a fixed text
            // for an id that did not yield a named invite. States -1, 0 and 1 hide the text.
            if (joinState == 3 && pendingInvite != null) {
                tv.setText(Html.fromHtml(res.getString(R.string.txt_joining_descr23, pendingInvite.getString("Name", ""))));
                tv.setVisibility(View.VISIBLE);
            } else
            if (joinState == 2) {
                tv.setText(R.string.txt_joining_descr22);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

            // The button is looked up only when text22 exists. Setting the listener on every call
            // replaces the previous one, and the button is enabled only at state 3.
            Button b = (Button) rootView.findViewById(R.id.btn22);
            if (b != null) {
                b.setEnabled(joinState == 3);
                b.setOnClickListener(this);
            }
        }
    }
}
