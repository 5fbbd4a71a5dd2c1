/*
 * Binds one preference row whose behavior is chosen entirely by its key. Each bind stores the
 * row's root and summary views and calls updateLayout, which switches on the key to show or hide
 * permission prompts, rebuild network or Bluetooth device lists, or show the linked account. List
 * rows come from the view model's status bundle, its Bluetooth device list and the HomeNets set in
 * the preference data store, with one NetItem or BtDeviceItem per row binding its views and
 * handling its own button. Row buttons go to onClick, which either creates a channel from the
 * stored values or passes the button id to the activity. Two keys also load a check animation
 * whose start and end toggle the animating flag that updatePttCheck reads.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttParcelables;
import com.sysaren.android.app.core.SttParcelables.LinkedAcc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance serves one preference key, acting as click listener for its row buttons and as
 * listener for its own check animation; the key decides which branch of the constructor,
 * updateLayout and onBindViewHolder applies.
 */
public class MyPreference
    extends
        Preference
    implements
        View.OnClickListener,
        Animation.AnimationListener {
    /**
     * Root of the most recently bound row; null until the first bind, and updateLayout returns at
     * once while it is null.
     */
    private View            rootView        = null;
    /**
     * Summary text of the last bound row, kept so setSummaryColor can recolor it without waiting
     * for a rebind.
     */
    private TextView        summaryView     = null;
    /**
     * Label that reports a detected button press; assigned only for the two check keys in
     * onBindViewHolder.
     */
    private TextView        pttCheckView    = null;
    /**
     * Loaded only for the two check keys; setPttButtonLabel stops early when it is null, so other
     * keys never animate.
     */
    private Animation       checkAnimation  = null;
    /**
     * True from onAnimationStart until onAnimationEnd; while set, updatePttCheck leaves the label
     * alone so a label set by setPttButtonLabel can finish its animation.
     */
    private boolean         animating       = false;
    /**
     * One row of a network list. A non-empty ssid shows the network by name, while an empty or
     * null ssid falls back to a label and icon chosen from netType; adding and selected together
     * decide whether the row gets an add button, a delete button or none.
     */
    class NetItem implements View.OnClickListener {
        int             netType;
        String          ssid;
        String          label;
        /**
         * Set when the ssid is among the stored home networks; switches the ssid icons to their
         * home variants.
         */
        boolean         selected    = false;
        /**
         * True in the current networks list, where the button adds the network; false in the home
         * list, where it asks to delete.
         */
        boolean         adding      = false;
        int             iconRes     = 0;
        /**
         * Must be inflated by the caller before bindNetItem runs, because binding looks up the
         * name, icon and btn children inside it.
         */
        View            itemView    = null;

        NetItem(
            int             type,
            String          ssid
        ) {
            this.netType    = type;
            this.ssid       = ssid;
        }

        /**
         * Fills label and iconRes from the ssid or, without one, from netType; returns without
         * changing them when no activity exists.
         */
        void bindLabelAndIcon() {
            ActivityMain activity = ActivityMain.getInstance();

            if(activity == null) {
                return;
            }

            Resources res = activity.getResources();

            // Each tethering marker gets its own icon pair; every other ssid, including ones with
            // the direct marker prefix, uses the Wi-Fi pair, and each pair swaps to the home icon
            // when selected.
            if(ssid != null && !ssid.isEmpty()) {
                label = resolveNetName(ssid);

                if(ssid.equals("_<STT%HOTSPOT%BT>_")) {
                    iconRes =
                        selected
                            ? R.drawable.ic_bluetooth_home :
                                R.drawable.ic_bluetooth3;
                } else
                if(ssid.equals("_<STT%HOTSPOT%USB>_")) {
                    iconRes =
                        selected
                            ? R.drawable.ic_usb_home :
                                R.drawable.ic_usb3;
                } else
                if(ssid.equals("_<STT%HOTSPOT>_")) {
                    iconRes =
                        selected
                            ? R.drawable.ic_wifi_home :
                                R.drawable.ic_wifi3;
                } else
                if(ssid.startsWith("_<STT%HOTSPOT%DIRECT>_")) {
                    iconRes =
                        selected
                            ? R.drawable.ic_wifi_home :
                                R.drawable.ic_wifi3;
                } else {
                    iconRes =
                        selected
                            ? R.drawable.ic_wifi_home :
                                R.drawable.ic_wifi3;
                }
            } else {
                // netType is a bit set of connection kinds
                if((netType & 0x2) != 0) {
                    label = res.getString(R.string.str_net_eth);
                    iconRes = R.drawable.ic_ethernet3;
                } else
                if((netType & 0x1000) != 0) {
                    label = res.getString(R.string.str_net_vpn);
                    iconRes = R.drawable.ic_key3;
                } else
                if((netType & 0x1) != 0) {
                    label = res.getString(R.string.str_net_cellular);
                    iconRes = R.drawable.ic_cellular3;
                } else
                if((netType & 0x4) != 0) {
                    label = res.getString(R.string.str_net_unknown_wifi);
                    iconRes = R.drawable.ic_wifi3;
                } else
                if((netType & 0x100) != 0) {
                    label = res.getString(R.string.str_net_unknown_wifi_p2p);
                    iconRes = R.drawable.ic_wifi3;
                } else {
                    // netType 0, or any value with none of the tested bits, gives the unknown
                    // label and the help icon.
                    label = res.getString(R.string.str_net_unknown);
                    iconRes = R.drawable.ic_help_box3;
                }
            }
        }

        /**
         * Runs bindLabelAndIcon first, then fills the row; the button appears only for rows with
         * an ssid, and is hidden for a network in the current list that is already stored as home.
         */
        void bindNetItem() {
            boolean             selectOnly;
            ActivityMain        activity = ActivityMain.getInstance();

            if(activity == null) {
                return;
            }

            bindLabelAndIcon();

            Resources res   = activity.getResources();

            // Example: a current-list row for "Cafe" that is in HomeNets is adding and selected,
            // so it has no button; if "Cafe" is not stored it gets the plus button; in the home
            // list adding is false, so every named row gets the delete button.
            if(adding && selected) {
                selectOnly  = false;
            } else if(ssid != null && !ssid.isEmpty()) {
                selectOnly  = true;
            } else {
                selectOnly  = false;
            }

            // No null checks on these lookups, so the inflated layout must contain the name, icon
            // and btn views.
            TextView text   = itemView.findViewById(R.id.name);
            text.setText(label);

            ImageView icon  = itemView.findViewById(R.id.icon);
            icon.setImageResource(iconRes);

            ImageButton btnItem = itemView.findViewById(R.id.btn);

            if(selectOnly) {
                btnItem.setImageResource(adding ? R.drawable.ic_menu_plus : R.drawable.ic_menu_delete);
                btnItem.setColorFilter(res.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

                CharSequence tipText =
                    res.getText(adding ? R.string.tip_home_net_add : R.string.tip_home_net_remove);

                TooltipCompat.setTooltipText(btnItem, tipText);
                btnItem.setContentDescription(tipText);
                btnItem.setVisibility(View.VISIBLE);
                btnItem.setOnClickListener(this);
            } else {
                btnItem.setVisibility(View.GONE);
            }
        }

        /**
         * Works on the channel whose id is stored under "Id" in the outer preference's data store;
         * a missing entry reads as 0.
         */
        @Override
        public void onClick(View view) {
            ActivityMain        activity = ActivityMain.getInstance();
            SttViewModel        model   = SttViewModel.getInstance();
            PreferenceDataStore prefs   = getPreferenceDataStore();

            if(activity == null || model == null || prefs == null) {
                return;
            }

            int id = prefs.getInt("Id", 0);

            // Adding writes the ssid straight to the channel and does nothing when no channel has
            // that id; removing opens a confirmation dialog that receives the ssid and channel id.
            if(adding) {
                SttViewModel.ChannelItem channel = model.getChannel(id);

                if(channel != null) {
                    channel.addHomeNet(ssid);
                }
            } else {
                Bundle args = new Bundle();
                args.putString("PARAM1", ssid);
                args.putInt("CHANNEL_ID", id);
                activity.navigateWithBundle("DlgDeleteHomeNet", args);
            }
        }
    }
    /**
     * One row of a Bluetooth device list; the device's flags decide the icon, whether a button
     * shows, and its tooltip.
     */
    class BtDeviceItem implements View.OnClickListener {
        SttParcelables.BtDevice     device;
        /**
         * True for the nearby list, where the button sends the device to the model; false for the
         * selected list, where the button asks to delete it.
         */
        boolean                     adding;
        /**
         * Set when Bluetooth buttons are turned off; it only greys the name and icon, and the
         * button stays active.
         */
        boolean                     disabled;
        View                        itemView    = null;

        BtDeviceItem(
            SttParcelables.BtDevice          device,
            boolean                         adding,
            boolean                         disabled
        ) {
            this.device     = device;
            this.adding     = adding;
            this.disabled   = disabled;
        }

        /**
         * Reads connected, selected and warning states from device.flags, then colors the name and
         * icon by disabled.
         */
        void bindDeviceItem() {
            boolean         selectOnly;
            ActivityMain    activity = ActivityMain.getInstance();

            if(activity == null) {
                return;
            }

            boolean connected   = (device.flags & 0x20) != 0;

            boolean selected    = (device.flags & 0x100) != 0;

            // any of the warning bits shows the alert icon
            boolean ptt         =
                (device.flags & 0x280) != 0;

            Resources res       = activity.getResources();

            // Only a nearby device that is already selected loses its button. Example: flags 0x130
            // in the nearby list is connected and selected, so no button shows; flags 0x20 shows
            // the plus button.
            if(adding && selected) {
                selectOnly  = false;
            } else {
                selectOnly  = true;
            }

            TextView nameView = itemView.findViewById(R.id.name);

            // Falls back to the address when the name is null or empty.
            nameView.setText(
                !TextUtils.isEmpty(device.name) ? device.name : device.address
            );

            nameView.setTextColor(res.getColor(
                !disabled ?
                    R.color.colorListTextPrimary :
                    R.color.colorListTextPrimaryDisabled
            ));

            ImageView iconView = itemView.findViewById(R.id.icon);

            // A disconnected device always gets the plain icon; the warning bits only split
            // connected devices, so flags 0x80 alone still shows the plain icon.
            iconView.setImageResource(
                !connected  ? R.drawable.ic_bluetooth :
                    (ptt    ?   R.drawable.ic_bluetooth_alert :
                                R.drawable.ic_bluetooth_connect)
            );

            iconView.setColorFilter(
                res.getColor(
                    disabled ?
                        R.color.colorListTextPrimaryDisabled :
                        R.color.colorListTextPrimary
                ),
                PorterDuff.Mode.SRC_IN
            );

            ImageButton btnItem = itemView.findViewById(R.id.btn);

            if(selectOnly) {
                btnItem.setImageResource(adding ? R.drawable.ic_menu_plus : R.drawable.ic_menu_delete);
                btnItem.setColorFilter(res.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

                // The tooltip follows selected while the image follows adding; they agree in both
                // lists, since nearby rows that reach here are not selected and every row in the
                // selected list has the selected bit.
                CharSequence tipText =
                    res.getText(
                        selected ?
                            R.string.tip_bt_dev_remove :
                            R.string.tip_bt_dev_add
                    );

                TooltipCompat.setTooltipText(btnItem, tipText);
                btnItem.setContentDescription(tipText);
                btnItem.setVisibility(View.VISIBLE);
                btnItem.setOnClickListener(this);
            } else {
                btnItem.setVisibility(View.GONE);
            }
        }

        /**
         * Adding hands the device's address, name and flags to the model; deleting opens a dialog
         * that receives the name and address.
         */
        @Override
        public void onClick(View view) {
            ActivityMain    activity = ActivityMain.getInstance();
            SttViewModel    model   = SttViewModel.getInstance();

            if(activity == null || model == null) {
                return;
            }

            if(adding) {
                model.sendMessage(
                    device.address, device.name, device.flags
                );
            } else {
                Bundle args = new Bundle();
                args.putString("PARAM1", device.name);
                args.putString("PARAM2", device.address);
                activity.navigateWithBundle("DlgDeleteBtDevice", args);
            }
        }
    }

    /**
     * Each shorter constructor forwards to the next, so all setup happens in the four-argument
     * one.
     */
    public
    MyPreference(@NonNull Context context) {
        this(context, null);
    }

    public
    MyPreference(
        @NonNull Context context, @Nullable AttributeSet attrs
    ) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public
    MyPreference(
        @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr
    ) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public
    MyPreference(
        @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Default summary color, reapplied on every updateLayout until setSummaryColor replaces
        // it.
        textColor = context.getResources().getColor(R.color.colorListTextSecondary);

        // The key must already be set from the attributes here, because a switch on a null string
        // throws NullPointerException; only the two check keys load the animation, with this
        // object as listener so animating tracks its run.
        switch(getKey()) {
            case "OptBuiltinButtonsDescr2" :
            case "OptBluetoothButtonsDescr3" :
                checkAnimation =
                    AnimationUtils.loadAnimation(
                        MyApp.getInstance(),
                        R.anim.pref_btn_check
                    );

                checkAnimation.setAnimationListener(this);
                break;

            default :
                break;
        }
    }

    /**
     * Current summary color, reapplied by updateLayout so it carries over to each newly bound
     * summary view.
     */
    private int     textColor;

    /**
     * Turns a stored ssid into display text using app resources, so it needs no activity. Null or
     * empty gives "", the three tethering markers map to fixed strings, and plain ssids come back
     * unchanged. Example: "_<STT%HOTSPOT%DIRECT>_Phone" loses the marker and "Phone" is formatted
     * into the Wi-Fi P2P string.
     */
    static String resolveNetName(
        String      ssid
    ) {
        if(ssid == null || ssid.isEmpty()) {
            return "";
        }

        Resources res = MyApp.getAppResources();

        if(ssid.equals("_<STT%HOTSPOT%BT>_")) {
            return res.getString(R.string.str_net_bt_tet);
        } else
        if(ssid.equals("_<STT%HOTSPOT%USB>_")) {
            return res.getString(R.string.str_net_usb_tet);
        } else
        if(ssid.equals("_<STT%HOTSPOT>_")) {
            return res.getString(R.string.str_net_wifi_tet);
        } else
        if(ssid.startsWith("_<STT%HOTSPOT%DIRECT>_")) {
            // replaceAll removes every occurrence of the marker from the ssid before formatting.
            return res.getString(R.string.str_net_wifi_p2p, ssid.replaceAll("_<STT%HOTSPOT%DIRECT>_", ""));
        } else {
            return ssid;
        }
    }

    /**
     * Shows a label for a scan event and plays the check animation once. updatePttCheck runs
     * first, so a held PTT can set its own text; values 3, 4 and 5 then pick the SOS, next-channel
     * and previous-channel labels, and any other value keeps the current text.
     */
    void setPttButtonLabel(
        int                     what
    ) {
        updatePttCheck();

        if(pttCheckView == null || checkAnimation == null) {
            return;
        }

        switch(what) {
            case 3 :
                pttCheckView.setText(R.string.str_bt_btn_sos);
                break;

            case 4 :
                pttCheckView.setText(R.string.str_bt_btn_next_ch);
                break;

            case 5 :
                pttCheckView.setText(R.string.str_bt_btn_prev_ch);
                break;
        }

        // Clearing first restarts an animation that is already running, and alpha goes back to 1
        // because updatePttCheck may have hidden the label with alpha 0.
        pttCheckView.clearAnimation();
        pttCheckView.setAlpha(1.0f);
        pttCheckView.startAnimation(checkAnimation);
    }

    void setSummaryColor(
        int                 color
    ) {
        // Stored as well as applied, so later binds use the same color.
        textColor = color;

        if(summaryView != null) {
            summaryView.setTextColor(color);
        }
    }

    /**
     * Reads the scan flags option belonging to whichever check key this is; other keys leave flags
     * at 0, which hides the label. Does nothing until the label view is bound.
     */
    void updatePttCheck() {
        SttViewModel model = SttViewModel.getInstance();

        if(model == null) {
            return;
        }

        int flags = 0;

        if(pttCheckView != null) {
            switch(getKey()) {
                case "OptBuiltinButtonsDescr2" :
                    flags =
                        model.loadOptionInt("ParamPttBuiltinScanFlags", true);
                    break;

                case "OptBluetoothButtonsDescr3" :
                    flags =
                        model.loadOptionInt("ParamPttBtScanFlags", true);
                    break;
            }

            if(!animating) {
                // 0x100: the PTT button is currently held
                if((flags & 0x100) != 0) {
                    pttCheckView.setText(R.string.str_bt_btn_ptt);
                    pttCheckView.clearAnimation();
                    pttCheckView.setAlpha(1.0f);
                } else {
                    // Hidden by alpha rather than visibility, so the label keeps its space in the
                    // layout and the next animation can show it in place.
                    pttCheckView.setAlpha(0.0f);
                }
            }
        }
    }

    /**
     * Refreshes the bound row for its key. Returns at once before the first bind or when the
     * activity or view model is missing. Every list branch removes all child rows before adding
     * new ones, so repeated calls rebuild the list rather than append to it.
     */
    void updateLayout() {
        if(rootView == null) {
            return;
        }

        ActivityMain    activity    = ActivityMain.getInstance();
        SttViewModel model = SttViewModel.getInstance();

        if(activity == null || model == null) {
            return;
        }

        Resources res   = activity.getResources();

        res.getConfiguration().getLayoutDirection();

        // Reapplied here because the summary view can change with each bind.
        setSummaryColor(textColor);

        switch(this.getKey()) {
            case ("GroupActionBtn") :
            {
                Button btnGroupAction =
                    rootView.findViewById(R.id.btn_group_action);

                if(btnGroupAction != null) {
                    PreferenceDataStore prefs = getPreferenceDataStore();
                    if(prefs != null) {
                        // A stored checksum of 0, or a stored password, enables the button; a
                        // non-zero checksum with no password disables it.
                        int crc =
                            prefs.getInt("PasswordCrc", 0);

                        String password =
                            prefs.getString("Password", null);

                        if(crc != 0 && password == null) {
                            btnGroupAction.setEnabled(false);
                        } else {
                            btnGroupAction.setEnabled(true);
                        }
                    }
                }

                View permGroup =
                    rootView.findViewById(R.id.group_perm);

                if(permGroup != null) {
                    // The permission group shows only while the app cannot draw overlays.
                    permGroup.setVisibility(
                        Settings.canDrawOverlays(activity)
                            ?   View.GONE : View.VISIBLE
                    );
                }
            }
            break;

            case ("CurrentNetworksList") :
            {
                LinearLayout listAll =
                    rootView.findViewById(R.id.list);

                if(listAll != null) {
                    LayoutInflater  inflater    =
                        activity.getLayoutInflater();

                    PreferenceDataStore prefs   =
                        getPreferenceDataStore();

                    Set<String>     homeNets    = null;

                    if(prefs != null) {
                        // Stays null when the row has no data store, and then no current network
                        // is marked selected.
                        homeNets    = prefs.getStringSet("HomeNets", new HashSet<>());
                    }

                    listAll.removeAllViews();

                    ArrayList<NetItem> networks = new ArrayList<>();

                    Bundle bundle = model.getStatusBundle();

                    if(bundle != null) {
                        // Parallel lists: entry i of each describes one network, so ssids must
                        // hold at least as many entries as types. Example: types [4, 2] with ssids
                        // ["Cafe", ""] gives a Wi-Fi row named Cafe and an Ethernet row.
                        ArrayList<Integer>  types   = bundle.getIntegerArrayList("NET_TYPES");
                        ArrayList<String>   ssids   = bundle.getStringArrayList("NET_SSIDS");

                        if(types != null && !types.isEmpty() && ssids != null && !ssids.isEmpty()) {
                            for(int i = 0; i < types.size(); i++) {
                                NetItem item = new NetItem(types.get(i), ssids.get(i));

                                // Every current network starts as addable; bindNetItem hides the
                                // button for those already stored as home.
                                item.adding = true;

                                if(!TextUtils.isEmpty(item.ssid) && homeNets != null && !homeNets.isEmpty() && homeNets.contains(item.ssid)) {
                                    item.selected = true;
                                }

                                networks.add(item);
                            }
                        }
                    }

                    // No bundle, or either list missing or empty, leaves this empty and gives the
                    // single no-connection text row.
                    if(networks.isEmpty())
                    {
                        View itemView   =
                            inflater.inflate(
                                R.layout.pref_list_text,
                                listAll,
                                false
                            );

                        TextView text   =
                            itemView.findViewById(R.id.text);

                        if(text != null) {
                            text.setText(R.string.txt_no_connection);
                        }

                        listAll.addView(itemView);
                    } else {
                        for(NetItem item : networks) {
                            item.itemView =
                                inflater.inflate(
                                    R.layout.pref_list_item,
                                    listAll,
                                    false
                                );

                            item.bindNetItem();

                            listAll.addView(item.itemView);
                        }
                    }
                }
            }
            break;

            case ("HomenetsDescr") :
            {
                // Status bits are tested in order and the first match picks the message; only the
                // first and third cases show the location permission button. Example: 0x30
                // contains 0x10, so the first message and its button win.
                int error = model.getStatusCode();

                View viewPerm =
                    rootView.findViewById(R.id.no_perm);

                TextView textPerm =
                    rootView.findViewById(R.id.no_perm_text);

                // viewPerm is used in the branches below without its own check, so the layout must
                // include no_perm whenever btn_perm_geo and no_perm_text are present.
                View btnPerm =
                    (Button) rootView.findViewById(R.id.btn_perm_geo);

                if(btnPerm != null && textPerm != null) {
                    if((error & 0x10) != 0) {
                        textPerm.setText(R.string.plt_homenets_no_perm1);
                        viewPerm.setVisibility(View.VISIBLE);
                        btnPerm.setVisibility(View.VISIBLE);
                    } else
                    if((error & 0x100) != 0) {
                        textPerm.setText(R.string.plt_homenets_no_perm2);
                        viewPerm.setVisibility(View.VISIBLE);
                        btnPerm.setVisibility(View.GONE);
                    } else
                    if((error & 0x20) != 0) {
                        textPerm.setText(R.string.plt_homenets_no_perm3);
                        viewPerm.setVisibility(View.VISIBLE);
                        btnPerm.setVisibility(View.VISIBLE);
                    } else {
                        viewPerm.setVisibility(View.GONE);
                        btnPerm.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case ("HomenetsList") :
            {
                LinearLayout listAll =
                    rootView.findViewById(R.id.list);

                if(listAll != null) {
                    LayoutInflater  inflater    =
                        activity.getLayoutInflater();

                    PreferenceDataStore prefs   =
                        getPreferenceDataStore();

                    Set<String>         homeNets  = null;

                    if(prefs != null) {
                        homeNets    = prefs.getStringSet("HomeNets", new HashSet<>());
                    }

                    listAll.removeAllViews();

                    // Sorted copy because the set has no defined order; "Alpha" and "beta" come
                    // out in that order whatever their case.
                    if(homeNets != null && homeNets.size() > 0) {
                        ArrayList<String> homeNetsAL =
                            new ArrayList<String>(homeNets);

                        Collections.sort(
                            homeNetsAL, String.CASE_INSENSITIVE_ORDER
                        );

                        for(String ssid : homeNetsAL) {
                            // netType 0 because only the ssid is stored; selected with adding
                            // false gives each named row the delete button.
                            NetItem item = new NetItem(0, ssid);

                            item.selected = true;

                            item.itemView =
                                inflater.inflate(
                                    R.layout.pref_list_item,
                                    listAll,
                                    false
                                );

                            item.bindNetItem();

                            listAll.addView(item.itemView);
                        }
                    } else {
                        View itemView   =
                            inflater.inflate(
                                R.layout.pref_list_text,
                                listAll,
                                false
                            );

                        TextView text   =
                            itemView.findViewById(R.id.text);

                        if(text != null) {
                            text.setText(R.string.err_nets_empty);
                        }

                        listAll.addView(itemView);
                    }
                }
            }
            break;

            case ("OptBgProcessBattery") :
            {
                // When battery use is unrestricted the note shows and the battery button hides;
                // otherwise the button shows so the user can change the setting.
                boolean isIgnoring =
                    MyApp.isBatteryUnrestricted();

                View btnWarning =
                    rootView.findViewById(R.id.text_disabled);

                if(btnWarning != null) {
                    btnWarning.setVisibility(
                        isIgnoring ? View.VISIBLE : View.GONE
                    );
                }

                View btnBattery =
                    rootView.findViewById(R.id.btn_battery);

                if(btnBattery != null) {
                    btnBattery.setVisibility(
                        isIgnoring ? View.GONE : View.VISIBLE
                    );
                }
            }
            break;

            case ("OptOnTopDescr") :
            {
                View permGroup =
                    rootView.findViewById(R.id.group_perm);

                if(permGroup != null) {
                    permGroup.setVisibility(
                        Settings.canDrawOverlays(activity)
                            ?   View.GONE : View.VISIBLE
                    );
                }
            }
            break;

            case ("OptBluetoothButtonsDescr3") :
            {
                // The check group needs both the option on and the connected flag, while descr
                // follows the option alone; updatePttCheck then refreshes the label's state.
                boolean enabled =
                    model.loadOptionBool("OptBluetoothButtonsEnabled", true);

                View pttCheckGroup =
                    rootView.findViewById(R.id.group_ptt_check);

                if(pttCheckGroup != null) {
                    pttCheckGroup.setVisibility(
                        enabled && model.getOptionBool("ParamPttBtConnected")
                            ? View.VISIBLE : View.GONE
                    );
                }

                TextView descr =
                    rootView.findViewById(R.id.descr);

                if(descr != null) {
                    descr.setVisibility(
                        enabled ? View.VISIBLE : View.GONE
                    );
                }

                updatePttCheck();
            }
            break;

            case ("OptHardwareButtonsDescr") :
            {
                View perm =
                    rootView.findViewById(R.id.group_perm);

                if(perm != null) {
                    // The result of requestMicPermission with false decides the prompt: true hides
                    // the permission group.
                    perm.setVisibility(
                        activity.requestMicPermission(false)
                            ? View.GONE : View.VISIBLE
                    );
                }
            }
            break;

            case ("OptBuiltinButtonsDescr2") :
            {
                updatePttCheck();
            }
            break;

            case ("OptBluetoothButtonsDescr") :
            {
                boolean enabled =
                    model.loadOptionBool("OptBluetoothButtonsEnabled", true);

                boolean adapterEnabled =
                    activity.isBluetoothEnabled();

                // Below Android 12 (S) only location permission is checked and nearby-devices
                // permission counts as granted; from S on it is the reverse, so on one device only
                // one of these two groups can ever show.
                boolean locationPerm =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                        activity.requestLocationPermission(false) :
                            true;

                boolean nearbyDevicesPerm =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                        true :
                            activity.requestBluetoothPermission(false);

                // The adapter prompt waits until both permissions are granted; for example,
                // Bluetooth off without location permission below S shows only the location group.
                boolean allPerms =
                    locationPerm && nearbyDevicesPerm;

                boolean scanning =
                    model.loadOptionBool("ParamPttBtIsScanning", true);

                // All three prompt buttons go through onClick, which passes their ids to
                // handleMenuAction.
                Button btnPerm =
                    (Button) rootView.findViewById(R.id.btn_bt_adapter);

                if(btnPerm != null) {
                    btnPerm.setOnClickListener(this);
                }

                btnPerm =
                    (Button) rootView.findViewById(R.id.btn_perm_bt);

                if(btnPerm != null) {
                    btnPerm.setOnClickListener(this);
                }

                btnPerm =
                    (Button) rootView.findViewById(R.id.btn_bt_perm_geo);

                if(btnPerm != null) {
                    btnPerm.setOnClickListener(this);
                }

                View permGroup =
                    rootView.findViewById(R.id.group_perm_bt);

                if(permGroup != null) {
                    permGroup.setVisibility(
                        enabled && !nearbyDevicesPerm
                            ? View.VISIBLE : View.GONE
                    );
                }

                permGroup =
                    rootView.findViewById(R.id.group_bt_perm_geo);

                if(permGroup != null) {
                    permGroup.setVisibility(
                        enabled && !locationPerm
                            ? View.VISIBLE : View.GONE
                    );
                }

                permGroup =
                    rootView.findViewById(R.id.group_bt_adapter);

                if(permGroup != null) {
                    permGroup.setVisibility(
                        enabled && allPerms && !adapterEnabled ? View.VISIBLE : View.GONE
                    );
                }

                TextView descr =
                    rootView.findViewById(R.id.descr);

                if(descr != null) {
                    // The description text changes with the option, while descr4 and descr5 are
                    // hidden when the option is off.
                    descr.setText(
                        enabled ? R.string.txt_bt_buttons_descr : R.string.txt_bt_buttons_descr_off
                    );
                }

                descr =
                    rootView.findViewById(R.id.descr4);

                if(descr != null) {
                    descr.setVisibility(
                        enabled ? View.VISIBLE : View.GONE
                    );
                }

                descr =
                    rootView.findViewById(R.id.descr5);

                // descr5 shows only while the option is on and the scan flag is set.
                if(descr != null) {
                    descr.setVisibility(
                        enabled && scanning ? View.VISIBLE : View.GONE
                    );
                }
            }
            break;

            // Both list keys share this branch: nearbyFlag picks the filter bit, whether rows add
            // or delete, and which empty message shows; each row gets disabled as the inverse of
            // the option.
            case ("BtNearbyDevsList") :
            case ("BtSelectedDevsList") :
            {
                LinearLayout    listAll =
                    rootView.findViewById(R.id.list);

                if(listAll != null) {
                    boolean enabled =
                        model.loadOptionBool("OptBluetoothButtonsEnabled", true);

                    boolean foundDevice = false;

                    boolean nearbyFlag =
                        getKey().equals("BtNearbyDevsList");

                    LayoutInflater inflater =
                        activity.getLayoutInflater();

                    listAll.removeAllViews();

                    // A device carrying both bits appears in both lists.
                    for(SttParcelables.BtDevice device : model.getBluetoothDevices()) {
                        // 0x10 marks nearby devices, 0x100 selected ones
                        if(
                            (nearbyFlag && (device.flags & 0x10) != 0) ||
                               (!nearbyFlag && (device.flags & 0x100) != 0)
                        ) {
                            BtDeviceItem item =
                                new BtDeviceItem(
                                    device, nearbyFlag, !enabled
                                );

                            item.itemView =
                                inflater.inflate(
                                    R.layout.pref_list_item,
                                    listAll,
                                    false
                                );

                            item.bindDeviceItem();

                            listAll.addView(item.itemView);

                            foundDevice = true;
                        }
                    }

                    // The empty message is colored like disabled rows when the option is off.
                    if(!foundDevice) {
                        View itemView   =
                            inflater.inflate(
                                R.layout.pref_list_text,
                                listAll,
                                false
                            );

                        TextView text   =
                            itemView.findViewById(R.id.text);

                        if(text != null) {
                            text.setText(
                                nearbyFlag ?
                                    R.string.str_bt_buttons_not_found :
                                        R.string.str_bt_buttons_no_selected
                            );

                            text.setTextColor(res.getColor(
                                    enabled ?
                                        R.color.colorListTextPrimary :
                                        R.color.colorListTextPrimaryDisabled
                                )
                            );
                        }

                        listAll.addView(itemView);
                    }
                }
            }
            break;

            case ("OptLinkedAccountDescr") :
            {
                // Without an account session nothing here changes, and the row keeps its last
                // state.
                if(activity.accountSession != null) {
                    SttParcelables.LinkedAcc linkedAcc =
                        (SttParcelables.LinkedAcc) model.getLinkedAccLive().getValue();

                    // An account counts as linked when it has an id; the shown name falls back
                    // from display name to email to id.
                    if(linkedAcc != null && linkedAcc.id != null) {
                        View btnView =
                            rootView.findViewById(R.id.btn_signin_placeholder);

                        if(btnView != null) {
                            btnView.setVisibility(View.GONE);
                        }

                        View btnSignInOut =
                            rootView.findViewById(R.id.btn_signout);

                        if(btnSignInOut != null) {
                            btnSignInOut.setVisibility(View.VISIBLE);
                            btnSignInOut.setOnClickListener(this);
                        }

                        TextView textAcc =
                            rootView.findViewById(R.id.text_acc);

                        if(textAcc != null) {
                            String name;

                            if(linkedAcc.displayName != null) {
                                name    = linkedAcc.displayName;
                            } else
                            if(linkedAcc.email != null) {
                                name    = linkedAcc.email;
                            } else {
                                name    = linkedAcc.id;
                            }

                            Resources resources = activity.getResources();

                            // The resource is formatted with the name and then parsed as HTML, so
                            // markup in the string resource is rendered.
                            textAcc.setText(
                                Html.fromHtml(
                                    resources.getString(R.string.txt_account_descr4, name)
                                )
                            );

                            textAcc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        LinearLayout btnView =
                            rootView.findViewById(R.id.btn_signin_placeholder);

                        // A sign-in button is created only into an empty placeholder, so repeated
                        // refreshes keep a single child; a null result leaves the placeholder
                        // empty.
                        if(btnView != null && btnView.getChildCount() == 0) {
                            View signInOut =
                                activity.accountSession.createSignInButton();

                            if(signInOut != null) {
                                btnView.addView(signInOut);
                                btnView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A button made before, hidden while an account was linked, shows again.
                        if(btnView != null && btnView.getChildCount() > 0) {
                            btnView.setVisibility(View.VISIBLE);
                        }

                        View btnSignInOut =
                            rootView.findViewById(R.id.btn_signout);

                        if(btnSignInOut != null) {
                            btnSignInOut.setVisibility(View.GONE);
                        }

                        View textAcc =
                            rootView.findViewById(R.id.text_acc);

                        if(textAcc != null) {
                            textAcc.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * The holder's views can differ from one bind to the next, so root and summary views are
     * stored fresh before updateLayout reads them; afterwards key-specific buttons are wired to
     * onClick.
     */
    @Override
    public void
    onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        rootView    = holder.itemView;
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        updateLayout();

        View button;

        switch(this.getKey()) {
            case ("OptHardwareButtonsDescr") :
                button  = holder.findViewById(R.id.btn_perm_mic);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("GroupActionBtn") :
                Button btnGroupAction =
                    (Button) holder.findViewById(R.id.btn_group_action);

                if(btnGroupAction != null) {
                    PreferenceDataStore prefs = getPreferenceDataStore();
                    if(prefs == null) {
                        // Leaves the switch without setting the label or listener when the row has
                        // no data store.
                        break;
                    }

                    String guid =
                        prefs.getString("Guid", null);

                    // Labeled join when a Guid is stored and create otherwise; onClick calls
                    // createChannelFrom in both cases.
                    btnGroupAction.setText(
                        guid != null ? R.string.act_join : R.string.act_create
                    );

                    btnGroupAction.setOnClickListener(this);
                }
                break;

            case ("OptBgProcessAppLaunch") :
                button  = holder.findViewById(R.id.btn_settings);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("OptUiNtfDescr") :
                button  = holder.findViewById(R.id.btn_ntf);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("HomenetsDescr") :
                button  = holder.findViewById(R.id.btn_perm_geo);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("OptBgProcessBattery") :
                button  = holder.findViewById(R.id.btn_battery);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("OptOnTopDescr") :
                button  = holder.findViewById(R.id.btn_perm_overlay);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("OptBgProcessDescr") :
                button  = holder.findViewById(R.id.action_app_info);
                if(button != null) {
                    button.setOnClickListener(this);
                }
                break;

            case ("OptBuiltinButtonsDescr2") :
            case ("OptBluetoothButtonsDescr3") :
                // Only these two keys get a label view, which updatePttCheck and setPttButtonLabel
                // need before they do anything.
                pttCheckView =
                    (TextView) holder.findViewById(R.id.ptt_check_btn);

                TextView descr =
                    (TextView) holder.findViewById(R.id.descr);

                if(descr != null) {
                    ActivityMain.applyAccentLinks(descr);
                }
                break;
        }
    }

    /**
     * The group action button creates a channel from a copy of the stored values. Every other
     * button id goes to activity.handleMenuAction, so any button wired to this listener needs an id
     * handled there.
     */
    @Override
    public void
    onClick(@NonNull View view) {
        ActivityMain activity   = ActivityMain.getInstance();
        SttViewModel model      = SttViewModel.getInstance();

        if(activity == null || model == null) {
            return;
        }

        int id = view.getId();

        if(id == R.id.btn_group_action) {
            // The data store is cast to BundlePreferenceStore, so a group action row must be given
            // that store type; copyValues hands a copy to createChannelFrom.
            BundlePreferenceStore prefs = (BundlePreferenceStore) getPreferenceDataStore();

            if(prefs != null) {
                int channelId = model.createChannelFrom(prefs.copyValues());
                // A positive result is the new channel id and opens it with colorDisabled cleared;
                // -3 opens the wrong-password dialog; 0 and every other negative show the generic
                // channel error.
                if(channelId > 0) {
                    model.colorDisabled = false;
                    activity.navigateWithIds("Main", channelId, 0, 0);
                } else if(channelId == -3) {
                    activity.navigateTo("DlgWrongPassword");
                } else {
                    activity.showChannelError();
                }
            }
        } else {
            activity.handleMenuAction(id, 0, 0);
        }
    }

    @Override
    public void
    onAnimationStart(
        @NonNull Animation      animation
    ) {
        // Read by updatePttCheck, which stops changing the label while this is set.
        animating = true;
    }

    @Override
    public void
    onAnimationRepeat(
        @NonNull Animation          animation
    ) {
    }

    @Override
    public void
    onAnimationEnd(
        @NonNull Animation          animation
    ) {
        // From here updatePttCheck again shows or hides the label from the scan flags.
        animating = false;
    }
}
