/*
 * Shows the invitation screen for one channel: a QR code, the invitation link, the group password,
 * and buttons that copy or share the link or the password. The channel id comes in through the
 * newInstance arguments. The two links are fetched once from the channel item in onCreateView,
 * then carried across recreation by onSaveInstanceState and onCreate. onCreateView wires the
 * buttons to onClick and subscribes two view-model observers: one pads the layout for window
 * insets, and the other repaints colors and the action bar through onTick when this fragment is
 * the current one.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

/**
 * Serves as its own click listener for all four buttons and as a MyApp.StateHooks, whose onTick is
 * also reused here as the repaint step for theme changes.
 */
public class FragmentInvite extends Fragment implements View.OnClickListener, MyApp.StateHooks {

    //////////////////////////////////////////////////
    // DATA

    View rootView = null, sheetView = null;
    /**
     * Stays -1 until onCreate reads CHANNEL_ID from saved state or from the arguments.
     */
    int channelId = -1;
    /**
     * link is the text that is shown, copied and shared; link2 comes from getInvitationLink(true)
     * and is used only for the QR image. Both are null until the first onCreateView fills them,
     * and they are saved with the instance state so a rebuilt view reuses them.
     */
    String link = null, link2 = null;

    //////////////////////////////////////////////////
    // LIFECYCLE

    static FragmentInvite newInstance(int channel_id) {
        // Putting the id in the arguments bundle, rather than in a field, lets the framework hand
        // it back when it recreates the fragment.
        FragmentInvite ret = new FragmentInvite();
        Bundle args = new Bundle();
        args.putInt("CHANNEL_ID", channel_id);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so links restored from a previous instance are kept; the
        // arguments supply the channel id only on a first creation.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getInt("CHANNEL_ID", -1);
            link = savedInstanceState.getString("LINK", null);
            link2  = savedInstanceState.getString("LINK2", null);
        } else if (getArguments() != null) {
            channelId = getArguments().getInt("CHANNEL_ID", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        sheetView = rootView.findViewById(R.id.sheet);

        SttViewModel vm = SttViewModel.getInstance();
        ActivityMain aa = (ActivityMain) getActivity();
        // Without the activity, the view model or the channel, the inflated layout is returned
        // unfilled, with no listeners and no observers attached.
        if (aa == null || vm == null) {
            return rootView;
        }
        android.content.res.Resources res = aa.getResources();

        SttViewModel.ChannelItem cItem = vm.getChannel(channelId);
        if (cItem == null) {
            return rootView;
        }

        // Links are fetched only when none were restored, so recreation shows the same links as
        // before.
        if (link == null) {
            link = cItem.getInvitationLink(false);
            link2 = cItem.getInvitationLink(true);
        }

        // The QR image is left unset when there is no second link or no bitmap could be made from
        // it.
        if (link2 != null) {
            Bitmap bmp = aa.createQrBitmap(link2);
            if (bmp != null) {
                ImageView iv = (ImageView) rootView.findViewById(R.id.qr);
                if (iv != null) iv.setImageBitmap(bmp);
            }
        }

        String tag = cItem.tag;
        TextView tv = (TextView) rootView.findViewById(R.id.qr_text);
        // The tag is formatted into an HTML string resource and the result is parsed, so the
        // markup is rendered rather than shown as text.
        if (tv != null && tag != null) tv.setText(Html.fromHtml(res.getString(R.string.txt_invite_qr_text, tag)));

        tv = (TextView) rootView.findViewById(R.id.invitation_link);
        if (tv != null) tv.setText(link);

        tv = (TextView) rootView.findViewById(R.id.text_pwd);
        if (tv != null) {
            String pwd = cItem.getStringSetting("Password");
            // A missing Password setting is displayed as empty text.
            if (pwd == null) pwd = "";
            tv.setText(pwd);
        }

        // All four buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        ImageButton b = (ImageButton) rootView.findViewById(R.id.btn_share_link);
        if (b != null) {
            TooltipCompat.setTooltipText(b, res.getString(R.string.tip_share_link));
            b.setOnClickListener(this);
        }
        b = (ImageButton) rootView.findViewById(R.id.btn_copy_link);
        if (b != null) {
            TooltipCompat.setTooltipText(b, res.getString(R.string.tip_copy_link));
            b.setOnClickListener(this);
        }
        b = (ImageButton) rootView.findViewById(R.id.btn_share_pwd);
        if (b != null) {
            TooltipCompat.setTooltipText(b, res.getString(R.string.tip_share_pwd));
            b.setOnClickListener(this);
        }
        b = (ImageButton) rootView.findViewById(R.id.btn_copy_pwd);
        if (b != null) {
            TooltipCompat.setTooltipText(b, res.getString(R.string.tip_copy_pwd));
            b.setOnClickListener(this);
        }

        // A group banner is (group id << 12) | code; 0xa01 is InviteOthers.
        vm.setCoreLevels(channelId << 12 | 0xa01, 2);

        // Both observers are bound to the view lifecycle, so they stop after onDestroyView and
        // each new view registers fresh ones.
        vm.getRectLive().observe(getViewLifecycleOwner(), new InviteInsetsObserver());
        vm.getColorLive().observe(getViewLifecycleOwner(), new InviteThemeObserver());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the detached layout is not held by the fragment.
        rootView = null;
    }

    //////////////////////////////////////////////////
    // TOPIC

    @Override
    public boolean isReady() {
        // Always reports not ready to the StateHooks caller.
        return false;
    }

    @Override
    public void onTick() {

        ActivityMain aa = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();
        if (aa == null || vm == null) {
            return;
        }

        // getCurrentColor yields a color resource id, which is resolved here to an ARGB value.
        int colorIdRoot = vm.getCurrentColor();
        android.content.res.Resources res = getResources();
        int colorRoot = res.getColor(colorIdRoot);
        rootView.setBackground(BackgroundTinter.createBackground(aa, colorRoot));
        // Subtracting 0x34000000 lowers the alpha byte, for example opaque 0xFF2196F3 becomes
        // 0xCB2196F3, so the captions get a translucent shade of the background color.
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
            ab.setTitle(R.string.cap_invite);
            ab.setSubtitle(null);
            // Hides the up arrow when the back stack is empty; this code never turns it on.
            if (aa.getSupportFragmentManager().getBackStackEntryCount() == 0) ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {

        ActivityMain aa = (ActivityMain) getActivity();
        SttViewModel vm = SttViewModel.getInstance();
        if (vm == null || aa == null) {
            return;
        }

        SttViewModel.ChannelItem cItem = vm.getChannel(channelId);
        if (cItem == null) {
            return;
        }

        Resources res = getResources();
        int vid = view.getId();

        // Any failure while copying is logged instead of being thrown from the click, and the
        // toast appears only after setPrimaryClip has returned.
        if (vid == R.id.btn_copy_link) {
            try {
                ClipboardManager clipboard = (ClipboardManager) aa.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(res.getString(R.string.txt_invitation_text), link);
                clipboard.setPrimaryClip(clip);
                aa.showToast(res.getString(R.string.txt_link_copied));
            } catch (Exception ex2) {
                MyApp.logError("SttFrInvite", ex2);
            }

        } else if (vid == R.id.btn_share_link) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, link);
                intent.setType("text/plain");
                // Wrapping the intent in createChooser makes the system show its app picker on
                // every share.
                Intent shareIntent = Intent.createChooser(intent, getString(R.string.txt_share_link_using));
                startActivity(shareIntent);
            } catch (Exception ex2) {
                MyApp.logError("SttFrInvite", ex2);
            }

        } else if (vid == R.id.btn_copy_pwd) {
            try {
                ClipboardManager clipboard = (ClipboardManager) aa.getSystemService(Context.CLIPBOARD_SERVICE);
                // The password is read from the channel at click time, not from the text view, so
                // it reflects the current setting.
                ClipData clip = ClipData.newPlainText(res.getString(R.string.txt_group_pwd_descr), cItem.getStringSetting("Password"));
                clipboard.setPrimaryClip(clip);
                aa.showToast(res.getString(R.string.txt_pwd_copied));
            } catch (Exception ex2) {
                MyApp.logError("SttFrInvite", ex2);
            }

        } else if (vid == R.id.btn_share_pwd) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, cItem.getStringSetting("Password"));
                intent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(intent, getString(R.string.txt_share_pwd_using));
                startActivity(shareIntent);
            } catch (Exception ex2) {
                MyApp.logError("SttFrInvite", ex2);
            }
        }
    }

    /**
     * Receives Rect values from getRectLive: the left and right insets pad the whole layout, while
     * the bottom inset is added to the sheet's own bottom margin.
     */
    class InviteInsetsObserver implements Observer {

        @Override
        public void onChanged(Object o) {
            applyInsets((Rect) o);
        }

        public void applyInsets(Rect insets) {

            if (rootView == null || insets == null) {
                return;
            }

            rootView.setPadding(insets.left, 0, insets.right, 0);

            Resources res = getResources();
            int marginH = (int) res.getDimension(R.dimen.fragmentStartSideMargin);
            // For example, a marginH of 16 and a bottom inset of 48 give sheet padding of 16, 0,
            // 16, 64.
            sheetView.setPadding(marginH, 0, marginH, insets.bottom + marginH);
        }
    }

    class InviteThemeObserver implements Observer {


        @Override
        public void onChanged(Object o) {
            // The Integer value is not used; any change only triggers a repaint.
            onThemeChanged((Integer) o);
        }

        public void onThemeChanged(Integer colorMapVersion) {

            ActivityMain aa = ActivityMain.getInstance();
            if (aa == null) {
                return;
            }

            // Repaints only when ActivityMain reports this fragment as current, so an instance
            // that is not shown does not overwrite the toolbar title.
            if (aa.getCurrentFragment() instanceof FragmentInvite) {
                onTick();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt("CHANNEL_ID", channelId);
        outState.putString("LINK", link);
        outState.putString("LINK2", link2);
        super.onSaveInstanceState(outState);
    }
}
