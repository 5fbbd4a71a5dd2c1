/*
 * Drives one settings screen backed by an in-memory BundlePreferenceStore. The screen can be a
 * group being created or joined, a group's channel settings, the general options, or a nested
 * sub-screen (type -98765) opened from one of these. onCreate fills the store from saved state,
 * arguments, the channel or the view model. onCreatePreferences then picks the XML and wires
 * listeners. Edits arrive in onValueChanged, which either pushes them into the parent screen's
 * store or applies them to the view model. refreshPreferences then rebuilds summaries, titles and
 * colors, and LiveData observers and activity bundle callbacks rerun it while the view exists.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttParcelables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens in three ways: the store's BundleChangeListener reports values after they are saved,
 * OnPreferenceChangeListener can veto a change before it is saved, and BundleListener receives
 * button events from the activity.
 */
public class FragmentSettings extends PreferenceFragmentCompat implements BundlePreferenceStore.BundleChangeListener,
        Preference.OnPreferenceChangeListener, ActivityMain.BundleListener {
    /**
     * Screen kind: a menu id, a string id for create or join, or -98765 for a nested sub-screen.
     * It selects the XML, the action bar title and which keys are handled.
     */
    int type = R.id.action_channel_settings;
    /**
     * Channel whose details fill the store and whose LiveData is observed. 0 means no channel, and
     * only values above 0 trigger the channel lookups in onCreate and onCreateView.
     */
    int channelId = 0;
    /**
     * Key of the row that opened a nested screen; it picks the sub-screen XML, the refresh branch
     * and the options menu. It is set only through arguments or saved state.
     */
    private String prefKey = null;
    private String prefTitle = null;
    /**
     * Set when defaults are written or any value changes, and carried through saved state.
     */
    private boolean updated = false;
    /**
     * A color resource id, not a resolved ARGB value; it tints the background, toolbar and
     * category text, and 0 skips painting.
     */
    int color = 0;
    /**
     * Fragment tag of the screen that opened this one; onValueChanged forwards edits to the
     * fragment with that tag.
     */
    private String parentKey = null;
    int param1 = 0; // bit 0: Bluetooth access requested

    /**
     * Backs every preference on this screen once onCreatePreferences installs it; its values
     * persist only through this object and the saved-state bundle.
     */
    final BundlePreferenceStore settingsStore = new BundlePreferenceStore();

    private Menu optionsMenu = null;
    /**
     * View returned by super.onCreateView. refreshPreferences does nothing while it is null, so
     * refreshes requested before the view exists are dropped.
     */
    View rootView = null;

    /**
     * Finds a preference on whichever screen is the primary navigation fragment, but only when
     * that fragment is a FragmentSettings. Returns null for a null key, without an activity, for
     * another fragment type, or when the lookup throws.
     */
    static Preference findPreferenceByKey(String key) {
        try {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null && key != null) {
                Fragment fragment = main.getSupportFragmentManager().getPrimaryNavigationFragment();
                return fragment instanceof FragmentSettings ? ((FragmentSettings) fragment).findPreference(key) : null;
            }
            return null;
        } catch (Exception e) {
            MyApp.logError("SttFrSettings", e);
            return null;
        }
    }

    /**
     * Builds display text for a set of home networks: each entry is resolved to a name, given a
     * direction mark, sorted regardless of case and joined with the localized delimiter. For {"b",
     * "A"} that resolve to themselves, the result is the marked "A", then the delimiter, then the
     * marked "b". Returns an empty string when the view model or activity is missing or the set is
     * null.
     */
    private String joinNetworkNames(Set<String> networks) {
        SttViewModel vm = SttViewModel.getInstance();
        ActivityMain activity = ActivityMain.getInstance();
        if (vm == null || activity == null) {
            return "";
        }

        Resources resources = activity.getResources();
        boolean isLtr = (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR);

        String joinedString = "";

        if (networks != null) {
            List<String> names = new ArrayList<>();

            for (String net : networks) {
                String networkName = MyPreference.resolveNetName(net);

                // Prefix with a direction mark matching the layout direction
                String formattedName = (isLtr ? "\u200E" : "\u200F") + networkName;
                names.add(formattedName);
            }
            // Sorting after prefixing still orders by name, because every entry got the same mark.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

            joinedString = TextUtils.join(resources.getString(R.string.str_enum_delim), names);
        }

        return joinedString;
    }

    /**
     * Builds a top-level screen. The STORE bundle is added only when one is given; otherwise
     * onCreate fills the store from the channel or the view model.
     */
    static FragmentSettings newInstance(int type, int channel, Bundle store) {
        FragmentSettings fragment = new FragmentSettings();
        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        args.putInt("CHANNEL_ID", channel);
        if (store != null) args.putBundle("STORE", store);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes an already assembled bundle, such as one from buildPrefArgs, so keys like PREF_KEY and
     * PARENT reach onCreate unchanged.
     */
    static FragmentSettings newInstanceFromArgs(Bundle args) {
        FragmentSettings fragment = new FragmentSettings();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the parent screen when a nested screen's onValueChanged forwards an edit. It writes
     * the edit into this store with the type each key is stored as: ints for volumes, booleans for
     * option switches, strings for list values. Unlisted keys are ignored. A value of the wrong
     * type throws ClassCastException, which the caller's catch logs.
     */
    private void applyPreferenceValue(String key, Object value) {
        switch (key) {
            case "FxVolume":
            case "VoiceVolume":
                settingsStore.putInt(key, (Integer) value);
                break;
            case "OptSupportBluetooth":
            case "OptBuiltinButtonsEnabled":
            case "OptAutoplayWoDelay":
            case "OptOpenWithoutUnlock":
            case "OptVolumeKeysEnabled":
            case "OptAutoRecVolumeControl":
            case "OptAllowNoPrimary":
            case "OptAudioReleaseAsap":
            case "OptBluetoothButtonsEnabled":
            case "OptSpeakerAlways":
            case "OptAutoSwitchPrimary":
            case "OptNoQasWhenPtt":
                settingsStore.putBoolean(key, (Boolean) value);
                break;
            case "FxStartIndex":
            case "FxEndIndex":
            case "FxPrivStartIndex":
            case "FxPrivEndIndex":
            case "FxRecStartIndex":
            case "FxRecEndIndex":
            case "OptDayNight":
            case "OptOrientation":
            case "OptTalkButtonBehavior":
            case "OptAutoCloseTimeout":
            case "OptOpenByPtt":
            case "OptPttSendDirection":
                settingsStore.putString(key, (String) value);
                break;
        }
    }

    /**
     * Replaces the default adapter so each row can be adjusted after the library has bound it.
     */
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Preference pref = getItem(position);

                if (pref instanceof PreferenceCategory) {
                    // Category rows have the start padding of their nested layouts removed.
                    applyPaddingRecursive(holder.itemView);
                } else {
                    View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
                    if (iconFrame != null) {
                        Drawable icon = pref.getIcon();
                        // A GONE frame takes no layout space, so rows where getIcon() returns null are
                        // not indented.
                        iconFrame.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Runs from super.onCreate, so onCreate must set type, prefKey and the store first. On a first
     * start of create or join it writes defaults; it then installs the store, inflates the XML
     * chosen by type and prefKey, and reveals screen-specific rows. Any exception is logged and
     * leaves the screen partly built.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        try {
            SttViewModel vm = SttViewModel.getInstance();
            AppCompatActivity activity = ActivityMain.getInstance();
            if (vm == null || activity == null) return;

            Resources res = activity.getResources();
            
            // Defaults for a group being created or joined
            if (savedInstanceState == null) {
                if (type == R.string.act_create || type == R.string.act_join) {
                    if (type == R.string.act_create) {
                        settingsStore.putString("Name", res.getString(R.string.txt_new_group));
                    }
                    settingsStore.putString("User", vm.loadOptionString("ParamDefaultNickname", true));
                    settingsStore.putString("HistoryKeepDays", String.valueOf(604800));
                    // ColorIndex is picked at random from six fixed indices into
                    // MyApp.colorChannels.
                    settingsStore.putString("ColorIndex", String.valueOf(new int[]{0, 2, 4, 6, 7, 10}[new Random().nextInt(6)]));
                    
                    // Quick answer defaults to 1 when the app may draw overlays and to 2
                    // otherwise; refreshPreferences never shows 2 in the error color.
                    int quickAnswer = Settings.canDrawOverlays(activity) ? 1 : 2;
                    settingsStore.putString("QuickAnswer", String.valueOf(quickAnswer));
                    settingsStore.putString("IgnoreSilentMode", String.valueOf(2));
                    settingsStore.putString("IgnoreDnd", String.valueOf(2));
                    
                    // Default FX/Voice volumes
                    settingsStore.putInt("FxVolume", 75);
                    settingsStore.putString("FxStartIndex", String.valueOf(3));
                    settingsStore.putString("FxEndIndex", String.valueOf(11));
                    settingsStore.putString("FxPrivStartIndex", String.valueOf(3));
                    settingsStore.putString("FxPrivEndIndex", String.valueOf(14));
                    settingsStore.putString("FxRecStartIndex", String.valueOf(0));
                    settingsStore.putString("FxRecEndIndex", String.valueOf(1));
                    settingsStore.putInt("VoiceVolume", 75);

                    // Marks the screen as changed even though the user has not edited anything
                    // yet.
                    updated = true;
                }
            }

            // Comes after the defaults, so a ColorIndex written above already sets color.
            loadColorIndex();
            // The store is installed before addPreferencesFromResource, so the inflated
            // preferences read from and write to it.
            getPreferenceManager().setPreferenceDataStore(settingsStore);
            settingsStore.setListener(this);

            // The group XML is the default, covering create, join and channel settings.
            int resId = R.xml.prefs_group;
            if (type == R.id.action_general_settings) {
                resId = R.xml.prefs_gnrl;
            } else if (type == -98765) {
                switch (prefKey) {
                    case "HomeNets": resId = R.xml.prefs_group_homenets; break;
                    case "Audio": resId = R.xml.prefs_group_audio; break;
                    case "OptLinkedAccount": resId = R.xml.prefs_gnrl_linked_account; break;
                    case "OptBuiltinButtons": resId = R.xml.prefs_gnrl_builtin_buttons; break;
                    case "OptHardwareButtons": resId = R.xml.prefs_gnrl_hw_buttons; break;
                    case "OptAudioSettings": resId = R.xml.prefs_gnrl_audio; break;
                    case "OptBluetoothButtons": resId = R.xml.prefs_gnrl_bt_buttons; break;
                    case "OptUserInterface": resId = R.xml.prefs_gnrl_ui; break;
                    case "OptVolumeKeys": resId = R.xml.prefs_gnrl_volume_keys; break;
                    // Building the background-process screen also pushes core levels to the view
                    // model.
                    case "OptBgProcess": resId = R.xml.prefs_gnrl_bg;
                        vm.setCoreLevels(2832, 3);
                        break;
                }
            }
            addPreferencesFromResource(resId);

            // Register listeners
            final String[] listenedKeys = {
                    "Hidden", "ColorIndex", "FxStartIndex", "FxEndIndex", "FxPrivStartIndex", "FxPrivEndIndex",
                    "FxRecStartIndex", "FxRecEndIndex", "SyncEnabled", "OptDayNight", "OptOrientation",
                    "OptTalkButtonBehavior", "OptVolumeKeysEnabled", "OptBluetoothButtonsEnabled",
                    "OptBuiltinButtonsEnabled", "OptPttSendDirection", "OptOpenByPtt", "OptNoQasWhenPtt"
            };
            // Keys absent from the chosen XML are skipped, since findPreference returns null for
            // them.
            for (String key : listenedKeys) {
                Preference p = findPreference(key);
                if (p != null) p.setOnPreferenceChangeListener(this);
            }

            // On channel settings, rows that concern existing groups are made visible; create and
            // join leave them as the XML sets them.
            if (type == R.id.action_channel_settings) {
                String[] hiddenKeysForChannel = {
                    "PrefCategory1", "PrefCategory2", "HomeNets",
                    "QuickAnswer", "IgnoreSilentMode", "HistoryKeepDays", "Audio"
                };
                for (String k : hiddenKeysForChannel) {
                    Preference p = findPreference(k);
                    if (p != null) p.setVisible(true);
                }
                Preference pIgnDnd = findPreference("IgnoreDnd");
                if (pIgnDnd != null) pIgnDnd.setVisible(true); 
            }
            
            if (type == R.id.action_general_settings) {
                Preference p = findPreference("OptBgProcess");
                if (p != null) p.setVisible(true);
            }

            if (type == -98765) {
                switch (prefKey) {
                    case "Audio": {
                        // The 0..100 range and default of 75 match the volumes written for new
                        // groups, and each bar also reports to onPreferenceChange.
                        SeekBarPreference pFxVol = (SeekBarPreference) findPreference("FxVolume");
                        if (pFxVol != null) {
                            pFxVol.setOnPreferenceChangeListener(this);
                            pFxVol.setMin(0);
                            pFxVol.setMax(100);
                            pFxVol.setDefaultValue(75);
                        }
                        SeekBarPreference pVoiceVol = (SeekBarPreference) findPreference("VoiceVolume");
                        if (pVoiceVol != null) {
                            pVoiceVol.setOnPreferenceChangeListener(this);
                            pVoiceVol.setMin(0);
                            pVoiceVol.setMax(100);
                            pVoiceVol.setDefaultValue(75);
                        }
                        break;
                    }
                    case "OptBgProcess":
                        // Extra hint rows appear only when the manufacturer string contains
                        // "huawei" in any letter case.
                        if (StringUtils.containsIgnoreCase(Build.MANUFACTURER, "huawei")) {
                            Preference pHints = findPreference("PrefCategory2");
                            if (pHints != null) pHints.setVisible(true);
                            pHints = findPreference("OptBgProcessAppLaunch");
                            if (pHints != null) pHints.setVisible(true);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttFrSettings", e);
        }
    }

    /**
     * Store callback after a value is saved. A nested screen with a parent forwards the edit to
     * the parent's store only. Other screens apply it at once to the view model or the channel.
     * Both paths end in refreshPreferences, and a parse or cast failure is logged together with
     * the key.
     */
    @Override
    public void onValueChanged(String key, Object value) {
        try {
            ActivityMain main = ActivityMain.getInstance();
            SttViewModel vm = SttViewModel.getInstance();
            if (main == null || vm == null) return;
            updated = true;

            // A nested screen without a parent key falls through to the direct branch.
            if (type == -98765 && parentKey != null) {
                // The parent is found by the tag that buildPrefArgs stored as PARENT.
                FragmentSettings fr = (FragmentSettings) main.getSupportFragmentManager().findFragmentByTag(parentKey);
                if (fr != null) {
                    fr.applyPreferenceValue(key, value);
                }
            } else {
                switch (key) {
                    case "ColorIndex":
                        // The stored string is an index into MyApp.colorChannels; for example, "4"
                        // selects colorChannels[4].
                        int colorNo = Integer.parseInt(value.toString());
                        applyThemeColor(MyApp.colorChannels[colorNo]);
                        break;
                    case "FxStartIndex":
                    case "FxEndIndex":
                    case "FxPrivStartIndex":
                    case "FxPrivEndIndex":
                    case "FxRecStartIndex":
                    case "FxRecEndIndex": {
                        // The new index is sent with the channel's FxVolume level, or with 75 when
                        // there is no channel.
                        int vol = 75;
                        SttViewModel.ChannelItem chItem = vm.getChannel(channelId);
                        int fxIdx = Integer.parseInt(value.toString());
                        if (chItem != null) {
                            vol = chItem.getPermissionLevel("FxVolume");
                        }
                        vm.setCoreParam(fxIdx, vol);
                        break;
                    }
                    case "FxVolume": {
                        int channelOption = Integer.parseInt(value.toString());
                        // The fallback of 3 matches the default FxStartIndex, and a negative level
                        // from the channel is also replaced by 3. Nothing is sent when there is no
                        // channel.
                        int fxIdx = 3;
                        SttViewModel.ChannelItem chItem = vm.getChannel(channelId);
                        if (chItem != null) {
                            fxIdx = chItem.getPermissionLevel("FxStartIndex");
                            if (fxIdx < 0) fxIdx = 3;
                            vm.setCoreParam(fxIdx, channelOption);
                            chItem.setChannelIntOption(key, channelOption);
                        }
                        break;
                    }
                    case "VoiceVolume": {
                        int voiceVol = Integer.parseInt(value.toString());
                        vm.setCoreParam(22, voiceVol);
                        SttViewModel.ChannelItem chItem = vm.getChannel(channelId);
                        if (chItem != null) chItem.setChannelIntOption(key, voiceVol);
                        break;
                    }
                    case "SyncEnabled":
                    case "Hidden": {
                        boolean b = Boolean.parseBoolean(value.toString());
                        SttViewModel.ChannelItem chItem = vm.getChannel(channelId);
                        if (chItem != null) {
                            chItem.setChannelOption(key, (b));
                        }
                        break;
                    }
                    case "OptDayNight":
                        // The mode is stored in the view model first, then the activity is asked
                        // to re-apply it.
                        vm.setDayNightMode(Integer.parseInt(value.toString()));
                        main.applyNightMode();
                        break;
                    case "OptOrientation": {
                        int orientation = Integer.parseInt(value.toString());
                        vm.setOrientationMode(orientation);
                        main.applyRequestedOrientation();
                        break;
                    }
                    case "OptBluetoothButtonsEnabled": {
                        // Enabling asks for Bluetooth permission and sets bit 0 when the request
                        // call returns true. Disabling clears the bit, so onResume on the
                        // Bluetooth buttons screen asks again.
                        boolean cv = (Boolean) value;
                        vm.setCoreBoolean(key, cv);
                        if (cv) {
                            if (main.requestBluetoothPermission(true)) param1 |= 1;
                        } else {
                            param1 &= ~1;
                        }
                        break;
                    }
                    case "OptVolumeKeysEnabled":
                    case "OptBuiltinButtonsEnabled":
                    case "OptSupportBluetooth":
                    case "OptAutoRecVolumeControl":
                    case "OptSpeakerAlways":
                    case "OptAutoplayWoDelay":
                    case "OptAudioReleaseAsap":
                    case "OptAutoSwitchPrimary":
                    case "OptAllowNoPrimary":
                    case "OptNoQasWhenPtt":
                    case "OptOpenWithoutUnlock":
                        vm.setCoreBoolean(key, (Boolean) value);
                        break;
                    case "OptOpenByPtt":
                    case "OptPttSendDirection":
                        // These list values are stored as strings and parsed to int for the view
                        // model.
                        vm.setCoreOption(key, Integer.parseInt(value.toString()));
                        break;
                    case "OptAutoCloseTimeout":
                        vm.setCoreLong(key, Long.parseLong(value.toString()));
                        break;
                    case "OptTalkButtonBehavior":
                        vm.setTalkButtonBehavior(Integer.parseInt(value.toString()));
                        break;
                }
            }
            // Runs after either branch, so summaries reflect the new value.
            refreshPreferences();
        } catch (Exception e) {
            MyApp.logDebug("SttFrSettings", "KEY: " + key + "\n");
            MyApp.logError("SttFrSettings", e);
        }
    }

    // Arguments for a nested settings screen opened from this one
    Bundle buildPrefArgs(String parentKey, Preference preference) {
        // The child store is seeded from copyValues() of this one, and TYPE -98765 marks the child
        // as nested. The child's edits come back through the PARENT tag, which onValueChanged
        // looks up with findFragmentByTag.
        Bundle b = new Bundle();
        b.putInt("TYPE", -98765);
        b.putInt("CHANNEL_ID", channelId);
        b.putString("PREF_KEY", preference.getKey());
        b.putString("PREF_TITLE", preference.getTitle().toString());
        b.putString("PARENT", parentKey);
        b.putBundle("STORE", settingsStore.copyValues());

        return b;
    }

    /**
     * Walks the view tree depth first and sets the start padding of each ViewGroup with at least
     * one child to 0, keeping top, end and bottom. Leaf views and empty groups keep their padding.
     * The reset repeats once per child with the same result.
     */
    void applyPaddingRecursive(View v) {
        if (!(v instanceof ViewGroup)) return;

        ViewGroup group = (ViewGroup) v;
        int count = group.getChildCount();

        for (int i = 0; i < count; i++) {
            applyPaddingRecursive(group.getChildAt(i));

            int top = group.getPaddingTop();
            int end = group.getPaddingEnd();
            int bottom = group.getPaddingBottom();

            group.setPaddingRelative(0, top, end, bottom);
        }
    }

    /**
     * Takes a color resource id and stores it even when painting is skipped. When it is non-zero,
     * the id is resolved to tint the root background and the toolbar. Failures are logged.
     */
    void applyThemeColor(int color) {
        try {
            this.color = color;
            ActivityMain main = ActivityMain.getInstance();
            if (main != null && color != 0) {
                int actual = main.getResources().getColor(color);
                rootView.setBackground(BackgroundTinter.createBackground(main, actual));
                main.setToolbarColor(true, actual);
            }
        } catch (Exception e) {
            MyApp.logError("SttFrSettings", e);
        }
    }

    /**
     * Maps the stored ColorIndex string to a resource id through MyApp.colorChannels; an absent or
     * empty value leaves color as it was.
     */
    void loadColorIndex() {
        String colorIndex = settingsStore.getString("ColorIndex", null);
        if (!TextUtils.isEmpty(colorIndex)) {
            int colorNo = Integer.parseInt(colorIndex);
            this.color = MyApp.colorChannels[colorNo];
        }
    }

    /**
     * Rebuilds summaries, titles, colors and visibility from the store and the view model. It
     * returns early without a view, a view model, an activity, or with an empty store, so calls
     * made too early change nothing. It is called after each edit, from onResume and
     * onCreateOptionsMenu, and from the LiveData observers.
     */
    void refreshPreferences() {
        if (rootView == null) return;
        SttViewModel vm = SttViewModel.getInstance();
        ActivityMain main = ActivityMain.getInstance();
        if (vm == null) {
            return;
        }
        if (main == null) {
            return;
        }
        if (settingsStore.valueCount() <= 0) {
            return;
        }

        Resources res = main.getResources();

        // Only the screen that the view model marks as current sets the action bar title, so a
        // fragment lower in the stack does not overwrite it.
        if (TextUtils.equals(getTag(), vm.currentScreen)) {
            ActionBar actionBar = main.getSupportActionBar();
            if (actionBar != null) {
                if (type == R.string.act_create) {
                    actionBar.setTitle(R.string.cap_create_group);
                } else if (type == R.id.action_channel_settings) {
                    actionBar.setTitle(R.string.cap_group_settings);
                } else if (type == R.string.act_join) {
                    actionBar.setTitle(R.string.cap_join_the_group);
                } else if (type == R.id.action_general_settings) {
                    actionBar.setTitle(R.string.cap_general_settings);
                } else if (type == -98765) {
                    actionBar.setTitle(prefTitle);
                }
                actionBar.setSubtitle(null);
            }
        }

        // Overlay permission is read once and reused for QuickAnswer and the volume keys row.
        boolean checkQUICK_ANSWER = (Settings.canDrawOverlays(main));
        int colorActual = 0;

        // color is a resource id here; getColor resolves it for the category text.
        applyThemeColor(color);
        colorActual = res.getColor(color);

        for (String objId : new String[]{"PrefCategory1", "PrefCategory2", "PrefCategory3"}) {
            MyPreferenceCategory pCat = (MyPreferenceCategory) findPreference(objId);
            if (pCat != null) pCat.applyTextColor(colorActual);
        }

        if (type == R.string.act_create || type == R.string.act_join
                || type == R.id.action_channel_settings) {
            // Admin defaults to true only when creating, so the name of a new group stays
            // editable.
            boolean isAdmin = settingsStore.getBoolean("Admin", type == R.string.act_create);
            Set<String> homeNets = settingsStore.getStringSet("HomeNets", new HashSet<>());
            boolean hasNet = (homeNets != null && homeNets.size() > 0);


            Preference pName = (MyDialogPreference) findPreference("Name");
            if (pName != null) {
                pName.setEnabled(isAdmin);
                pName.setVisible(true);
                CharSequence pref1 = settingsStore.getString("Name", "");
                // A blank or whitespace-only name shows the required-field message in the error
                // color.
                pName.setSummary(pref1 == null || pref1.toString().trim().isEmpty() ?
                        MyApp.colorize(res.getString(R.string.err_must_be_specified), res.getColor(R.color.colorErrorText)) :
                        pref1);
            }

            Preference pPassword = (MyDialogPreference) findPreference("Password");
            if (pPassword != null) {
                // The password row is shown when a nonzero PasswordCrc is stored; otherwise it
                // keeps its XML visibility.
                if (settingsStore.getInt("PasswordCrc", 0) != 0) {
                    pPassword.setVisible(true);
                }
                String str = settingsStore.getString("Password", "");
                pPassword.setSummary(TextUtils.isEmpty(str) ?
                        MyApp.colorize(res.getString(R.string.dlg_group_password), res.getColor(R.color.colorErrorText)) :
                        "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
            }

            Preference pNickname = (MyDialogPreference) findPreference("User");
            if (pNickname != null) {
                CharSequence str = settingsStore.getString("User", "");
                pNickname.setSummary(str == null || str.toString().trim().isEmpty() ?
                        MyApp.colorize(res.getString(R.string.err_must_be_specified), res.getColor(R.color.colorErrorText)) :
                        str);
            }

            MyDialogPreference pColor = (MyDialogPreference) findPreference("ColorIndex");
            if (pColor != null) {
                String str = settingsStore.getString("ColorIndex", "");
                if (!TextUtils.isEmpty(str)) pColor.setValue(str);
            }

            CheckBoxPreference pHidden = (CheckBoxPreference) findPreference("Hidden");
            if (pHidden != null) {
                pHidden.setChecked(settingsStore.getBoolean("Hidden", false));
                pHidden.setVisible(type == R.id.action_channel_settings);
                pHidden.setEnabled(isAdmin);
            }

            if (type == R.string.act_create || type == R.string.act_join) {
                MyPreference act = (MyPreference) findPreference("GroupActionBtn");
                if (act != null) {
                    act.updateLayout();
                    act.setVisible(true);
                }
            }

            if (type == R.id.action_channel_settings) {
                MyPreference pHomeNets = (MyPreference) findPreference("HomeNets");
                if (pHomeNets != null) {
                    int wcs = vm.getStatusCode();
                    // With networks stored, the joined names are shown, in the error color when
                    // bit 0 of the status code is clear. With no networks, the empty-list message
                    // is shown uncolored.
                    CharSequence summary = hasNet ? joinNetworkNames(homeNets) : res.getString(R.string.err_nets_empty);
                    boolean isError = hasNet && (wcs & 0x01) == 0;
                    pHomeNets.setSummary(isError ? MyApp.colorize(summary, res.getColor(R.color.colorErrorText)) : summary);
                }

                MyListPreference pQuickAnswer = (MyListPreference) findPreference("QuickAnswer");
                if (pQuickAnswer != null) {
                    String overlay = settingsStore.getString("QuickAnswer", String.valueOf(1));
                    int selIdx = pQuickAnswer.findIndexOfValue(overlay);
                    // An unknown stored value falls back to the first entry.
                    if (selIdx < 0) selIdx = 0;
                    pQuickAnswer.setSummary(pQuickAnswer.getEntries()[selIdx]);
                    
                    int selectedValue = (overlay != null) ? Integer.parseInt(overlay) : 1;
                    // The error color is used only when the value is not 2 and overlays are not
                    // allowed: "1" without overlay permission is flagged, "2" never is.
                    int summaryColor = (selectedValue == 2 || checkQUICK_ANSWER) ? 
                                       R.color.colorListTextSecondary : R.color.colorErrorText;
                    pQuickAnswer.setSummaryColor(res.getColor(summaryColor));
                }

                // The sync switch appears only while an account session exists.
                if (main.accountSession != null) {
                    MySwitchPreference pSyncEnabled = (MySwitchPreference) findPreference("SyncEnabled");
                    if (pSyncEnabled != null) {
                        pSyncEnabled.setChecked(settingsStore.getBoolean("SyncEnabled", false));
                        pSyncEnabled.setVisible(true);
                    }
                }
            }
        }

        if (type == R.id.action_general_settings) {
            if (main.accountSession != null) {
                MyPreference pLAcc = (MyPreference) findPreference("OptLinkedAccount");
                if (pLAcc != null) {
                    SttParcelables.LinkedAcc acc = (SttParcelables.LinkedAcc) vm.getLinkedAccLive().getValue();
                    pLAcc.setVisible(true);
                    // Without a linked account or a display name, the summary is cleared.
                    pLAcc.setSummary(acc == null || (acc.displayName == null) ? null : acc.displayName);
                }
            }
        }

        if (type == -98765) {
            switch (prefKey) {
                case "Audio": {
                    SeekBarPreference pFxVol = (SeekBarPreference) findPreference("FxVolume");
                    if (pFxVol != null) pFxVol.setValue(settingsStore.getInt("FxVolume", 75));
                    SeekBarPreference pVoiceVol = (SeekBarPreference) findPreference("VoiceVolume");
                    if (pVoiceVol != null) pVoiceVol.setValue(settingsStore.getInt("VoiceVolume", 75));
                    break;
                }
                case "HomeNets": {
                    MyPreference mp = (MyPreference) findPreference("HomenetsDescr");
                    if (mp != null) mp.updateLayout();
                    mp = (MyPreference) findPreference("CurrentNetworksList");
                    if (mp != null) mp.updateLayout();
                    mp = (MyPreference) findPreference("HomenetsList");
                    if (mp != null) mp.updateLayout();
                    break;
                }
                case "OptLinkedAccount": {
                    MyPreference mp = (MyPreference) findPreference("OptLinkedAccountDescr");
                    if (mp != null) mp.updateLayout();
                    break;
                }
                case "OptBuiltinButtons": {
                    // The switch title shows the stored state as upper-case on/off text, and the
                    // second description is shown only while the option is enabled.
                    boolean builtInEnabled = settingsStore.getBoolean("OptBuiltinButtonsEnabled", false);

                    MySwitchPreference sw = (MySwitchPreference) findPreference("OptBuiltinButtonsEnabled");
                    if (sw != null) {
                        sw.setTitle(res.getString(builtInEnabled ? R.string.str_on : R.string.str_off).toUpperCase());
                    }
                    MyPreference mp = (MyPreference) findPreference("OptBuiltinButtonsDescr2");
                    if (mp != null) {
                        mp.updateLayout();
                        mp.setVisible(builtInEnabled);
                    }
                    break;
                }
                case "OptBluetoothButtons": {
                    // These three values come from the view model, while the switch title below
                    // reads the store.
                    boolean BtOptEnable = vm.loadOptionBool("OptBluetoothButtonsEnabled", true);
                    boolean BtApiActive = vm.loadOptionBool("ParamPttBtAllowed", true);
                    boolean BtScan = vm.loadOptionBool("ParamPttBtIsScanning", true);

                    MySwitchPreference sw = (MySwitchPreference) findPreference("OptBluetoothButtonsEnabled");
                    if (sw != null) {
                        boolean bEnabled = settingsStore.getBoolean("OptBluetoothButtonsEnabled", false);
                        sw.setTitle(res.getString(bEnabled ? R.string.str_on : R.string.str_off).toUpperCase());
                    }

                    MyPreference mp = (MyPreference) findPreference("OptBluetoothButtonsDescr");
                    if (mp != null) mp.updateLayout();
                    
                    mp = (MyPreference) findPreference("BtNearbyDevsList");
                    if (mp != null) mp.updateLayout();
                    
                    mp = (MyPreference) findPreference("BtSelectedDevsList");
                    if (mp != null) mp.updateLayout();
                    
                    mp = (MyPreference) findPreference("OptBluetoothButtonsDescr3");
                    if (mp != null) mp.updateLayout();

                    // optionsMenu is set only once onCreateOptionsMenu has inflated the Bluetooth menu. Before that
                    // the scan item is left alone.
                    if (optionsMenu != null) {
                        MenuItem mi = optionsMenu.findItem(R.id.action_scan_nearby_devices);
                        if (mi != null) {
                            // Enabled only when the option is on, the API is allowed and no scan
                            // is running; for example, on, allowed and scanning gives false.
                            mi.setEnabled(!(!BtOptEnable || !BtApiActive || BtScan));
                        }
                    }
                    break;
                }
                case "OptHardwareButtons": {
                    MyPreference mp = (MyPreference) findPreference("OptHardwareButtonsDescr");
                    if (mp != null) mp.updateLayout();

                    mp = (MyPreference) findPreference("OptBluetoothButtons");
                    if (mp != null) {
                        boolean cv = vm.getOptionBool("OptBluetoothButtonsEnabled");
                        boolean toggleEnabled = vm.loadOptionBool("ParamPttBtAllowed", true);
                        boolean deviceAllowed = main.hasBluetooth();

                        CharSequence summary = res.getString(cv ? R.string.str_on : R.string.str_off);
                        // The error color appears only when the option is on but ParamPttBtAllowed
                        // is false.
                        int secondaryColor = !cv || toggleEnabled ? R.color.colorListTextSecondary : R.color.colorErrorText;

                        mp.setSummary(summary);
                        mp.setSummaryColor(res.getColor(secondaryColor));
                        // The row is disabled when main.hasBluetooth() returns false.
                        mp.setEnabled(deviceAllowed);
                    }
                    mp = (MyPreference) findPreference("OptBuiltinButtons");
                    if (mp != null) {
                        boolean cv = vm.getOptionBool("OptBuiltinButtonsEnabled");
                        mp.setSummary(res.getString(cv ? R.string.str_on : R.string.str_off));
                    }
                    break;
                }
                case "OptBgProcess": {
                    MyPreference mp = (MyPreference) findPreference("OptBgProcessBattery");
                    if (mp != null) mp.updateLayout();
                    break;
                }
                case "OptUserInterface": {
                    MyPreference pNoNotifications = (MyPreference) findPreference("OptUiNtfDescr");
                    if (pNoNotifications != null) {
                        // The hint row is shown if either notification channel is disabled.
                        boolean nm = (MyApp.isChannelEnabled(main, "com.sysaren.android.app.NTF_STATUS_4")
                                && MyApp.isChannelEnabled(main, "com.sysaren.android.app.NTF_UNHEARD_2"));
                        pNoNotifications.setVisible(!nm);
                    }

                    MySwitchPreference p = (MySwitchPreference) findPreference("OptOpenWithoutUnlock");
                    if (p != null) p.setVisible(true);

                    MyPreference pOnTop = (MyPreference) findPreference("OptOnTopDescr");
                    if (pOnTop != null) pOnTop.updateLayout();

                    // The PTT-dependent options are disabled when the view model reports no
                    // enabled button.
                    boolean pttSupported = vm.hasAnyButtonEnabled();

                    MyListPreference lp = (MyListPreference) findPreference("OptOpenByPtt");
                    if (lp != null) lp.setEnabled(pttSupported);

                    MySwitchPreference swp = (MySwitchPreference) findPreference("OptNoQasWhenPtt");
                    if (swp != null) swp.setEnabled(pttSupported);

                    break;
                }
            }
        }

        // List summaries show the entry that matches the stored string. Absent keys look up "0",
        // and unmatched values fall back to the first entry.
        for (String objId : new String[]{"IgnoreSilentMode", "IgnoreDnd", "HistoryKeepDays",
                "FxStartIndex", "FxEndIndex", "FxPrivStartIndex", "FxPrivEndIndex", 
                "FxRecStartIndex", "FxRecEndIndex", "OptDayNight", "OptOrientation",
                "OptTalkButtonBehavior", "OptAutoCloseTimeout", "OptOpenByPtt", "OptPttSendDirection"}) {
            MyListPreference pLst = (MyListPreference) findPreference(objId);
            if (pLst != null) {
                int index = pLst.findIndexOfValue(settingsStore.getString(objId, "0"));
                if (index < 0) index = 0;
                pLst.setSummary(pLst.getEntries()[index]);
            }
        }

        MyPreference pVolumeKeys = (MyPreference) findPreference("OptVolumeKeys");
        if (pVolumeKeys != null) {
            // The row is kept hidden here, while its enabled state and summary still follow the
            // overlay permission and the option.
            pVolumeKeys.setVisible(false);
            pVolumeKeys.setEnabled(checkQUICK_ANSWER);
            int idx = checkQUICK_ANSWER ? R.color.colorListTextSecondary : R.color.colorListTextSecondaryDisabled;
            CharSequence summary = res.getString(vm.getOptionBool("OptVolumeKeysEnabled") ? R.string.str_on : R.string.str_off);
            pVolumeKeys.setSummaryColor(res.getColor(idx));
            pVolumeKeys.setSummary(summary);
        }

        Preference pVolumeKeysEnabled = (MySwitchPreference) findPreference("OptVolumeKeysEnabled");
        if (pVolumeKeysEnabled != null) {
            pVolumeKeysEnabled.setTitle(res.getString(settingsStore.getBoolean("OptVolumeKeysEnabled", false) ? R.string.str_on : R.string.str_off).toUpperCase());
        }

        MyPreference pVolumeKeysDescr = (MyPreference) findPreference("OptVolumeKeysDescr");
        if (pVolumeKeysDescr != null) pVolumeKeysDescr.updateLayout();
    }

    /**
     * Fills the fields before super.onCreate, which calls onCreatePreferences and needs type,
     * prefKey and the store. Saved state takes precedence over arguments, and arguments are read
     * only when the view model exists. From arguments, an empty store is filled from the channel's
     * details when channelId is above 0. Otherwise it is filled from the general options bundle,
     * unless creating or joining, which start empty for the defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        SttViewModel vm = SttViewModel.getInstance();
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("TYPE");
            channelId = savedInstanceState.getInt("CHANNEL_ID");
            settingsStore.restoreValues(savedInstanceState.getBundle("STORE"));
            prefKey = savedInstanceState.getString("PREF_KEY");
            prefTitle = savedInstanceState.getString("PREF_TITLE");
            parentKey = savedInstanceState.getString("PARENT", null);
            updated = savedInstanceState.getBoolean("UPDATED");
            color = savedInstanceState.getInt("COLOR");
            param1 = savedInstanceState.getInt("PARAM1");

        } else if (args != null && vm != null) {
            type = args.getInt("TYPE");
            channelId = args.getInt("CHANNEL_ID");

            prefKey = args.getString("PREF_KEY");
            prefTitle = args.getString("PREF_TITLE");
            parentKey = args.getString("PARENT", null);

            settingsStore.restoreValues(args.getBundle("STORE"));
            
            // Screens start with the view model's current color; loadColorIndex replaces it later
            // whenever the store holds a ColorIndex.
            color = vm.getCurrentColor();

            if (settingsStore.valueCount() <= 0) {
                if (channelId > 0) {
                    SttViewModel.ChannelItem c = vm.getChannel(channelId);
                    if (c != null) {
                        settingsStore.restoreValues(c.getChannelDetails());
                    }
                } else if (type != R.string.act_create && type != R.string.act_join) {
                    settingsStore.restoreValues(vm.buildOptionsBundle());
                }
            }
        }

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Only the Bluetooth buttons sub-screen adds a menu, and only then is optionsMenu kept, so
     * refreshPreferences can toggle the scan item. The refresh runs here so that item starts in
     * the right state.
     */
    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater i) {
        if (type == -98765) {
            switch (prefKey) {
                case "OptBluetoothButtons":
                    i.inflate(R.menu.menu_pref_bt_buttons, m);
                    optionsMenu = m;
                    break;
            }
        }
        refreshPreferences();
        super.onCreateOptionsMenu(m, i);
    }

    /**
     * Runs before a value is saved; returning false keeps the old value. When a session exists but
     * no account is linked, turning sync on opens the account dialog instead. Without an activity
     * or view model, every change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ActivityMain main = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();
        if (main == null || vm == null) return false;

        String key = preference.getKey();

        if (main.accountSession != null && key.contentEquals("SyncEnabled") && Boolean.TRUE.equals(newValue)) {
            SttParcelables.LinkedAcc acc = (SttParcelables.LinkedAcc) vm.getLinkedAccLive().getValue();
            if (acc == null) {
                main.navigateTo("DlgLinkedAccountRequiredSync");
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the root view for refreshes and subscribes the observers to the view lifecycle, so
     * they stop when the view is destroyed and subscribe again when it is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        if ((rootView = super.onCreateView(i, c, b)) == null) return null;

        RecyclerView view = getListView();
        if (view != null) {
            // List content can scroll under the inset padding that InsetsObserver applies.
            view.setClipToPadding(false);

            // Item and layout animations are turned off, so refreshes redraw rows without
            // animating.
            view.setItemAnimator(null);
            view.setLayoutAnimation(null);
        }

        // Paints the color chosen in onCreate before any observer runs.
        applyThemeColor(color);

        ActivityMain main = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();

        if (main == null || vm == null) return rootView;

        vm.getRectLive().observe(getViewLifecycleOwner(), new InsetsObserver());

        vm.getStateLive().observe(getViewLifecycleOwner(), new VoidRefreshObserver());
        vm.getLinkedAccLive().observe(getViewLifecycleOwner(), new LinkedAccountObserver());
        vm.getColorLive().observe(getViewLifecycleOwner(), new ThemeColorObserver());

        if (channelId > 0) {
            vm.getChannelLive(channelId).observe(getViewLifecycleOwner(), new ChannelStoreObserver());
        }

        // Only the button sub-screens receive activity bundles; onDestroyView removes the
        // listener.
        if (type == -98765 && (
                prefKey.equals("OptBluetoothButtons") ||
                prefKey.equals("OptBuiltinButtons")
                )) {
            main.addBundleListener(this);
        }
        return rootView;
    }

    /**
     * Restores the toolbar color and sets the scan mode that onResume raised for a button
     * sub-screen back to 0. All of this, including removing the bundle listener, is skipped when
     * the activity or view model is gone.
     */
    @Override
    public void onDestroyView() {
        ActivityMain main = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();
        if (main != null && vm != null) {
            main.refreshToolbarColor(true);

            if (type == -98765 && prefKey.equals("OptBluetoothButtons")) {
                vm.setCoreOption("ParamPttBtScanMode", 0);
            }
            if (type == -98765 && prefKey.equals("OptBuiltinButtons")) {
                vm.setCoreOption("ParamPttBuiltinScanMode", 0);
            }

            main.removeBundleListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Activity callback for button events; only bundles with CODE 1 are handled. BTN_CODE 1 or 2
     * refreshes the check state, 3 to 5 set the button label, and other codes are ignored. The
     * built-in description row is tried first, then the Bluetooth one.
     */
    @Override
    public void onParamsReceived(Bundle args) {
        if (args.getInt("com.sysaren.android.app.CODE", 0) == 1) {
            int bcode = args.getInt("BTN_CODE", 0);
            
            MyPreference mp = (MyPreference) findPreference("OptBuiltinButtonsDescr2");
            if (mp == null) mp = (MyPreference) findPreference("OptBluetoothButtonsDescr3");

            if (mp != null) {
                switch (bcode) {
                    case 1:
                    case 2: {
                        mp.updatePttCheck();
                        break;
                    }
                    case 4:
                    case 5:
                    case 3: {
                        mp.setPttButtonLabel(bcode);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the screen, then sets the scan mode to 16 while a button sub-screen is shown;
     * onDestroyView resets it to 0. On the Bluetooth screen, permission is requested only while
     * bit 0 of param1 is clear.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();

        SttViewModel vm = SttViewModel.getInstance();
        if (vm != null) {
            vm.refreshAppState();
            
            if (type == -98765 && prefKey.equals("OptBluetoothButtons")) {
                vm.setCoreOption("ParamPttBtScanMode", 16);

                if ((param1 & 0x01) == 0) {
                    if (((ActivityMain) getActivity()).requestBluetoothPermission(true)) {
                        param1 |= 0x01;
                    }
                }
            }
            if (type == -98765 && prefKey.equals("OptBuiltinButtons")) {
                vm.setCoreOption("ParamPttBuiltinScanMode", 16);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. PARENT is written only when set, and onCreate
     * reads it with a null default.
     */
    @Override
    public void onSaveInstanceState(Bundle c) {
        c.putInt("TYPE", type);
        c.putInt("CHANNEL_ID", channelId);
        c.putBundle("STORE", settingsStore.copyValues());
        c.putString("PREF_KEY", prefKey);
        c.putString("PREF_TITLE", prefTitle);
        c.putBoolean("UPDATED", updated);
        c.putInt("COLOR", color);
        c.putInt("PARAM1", param1);
        if (parentKey != null) {
            c.putString("PARENT", parentKey);
        }

        super.onSaveInstanceState(c);
    }

    /**
     * Replaces the library dialogs. QuickAnswer goes to a menu action, and a MyDialogPreference of
     * type 2 opens the color dialog. Other MyDialogPreference rows and MyListPreference rows open
     * app dialogs with the key, this fragment's tag as PARENT, and the channel. Any other
     * preference type uses the default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        ActivityMain main = ActivityMain.getInstance();
        SttViewModel vm = SttViewModel.getInstance();
        if (vm == null || main == null) return;

        String key = preference.getKey();

        if ("QuickAnswer".equals(key)) {
            main.handleMenuAction(R.string.lbl_quick_answer, channelId, 0);
            return;
        }

        Bundle params = new Bundle();
        params.putString("PREF_KEY", preference.getKey());
        params.putString("PARENT", getTag());
        params.putInt("CHANNEL_ID", channelId);

        if (preference instanceof MyDialogPreference) {
            if (((MyDialogPreference) preference).getPreferenceType() == 2)  {
                main.navigateWithBundle("DlgColor", params);
            } else {
                main.navigateWithBundle("DlgEditPref", params);
            }
        } else if (preference instanceof MyListPreference) {
            main.navigateWithBundle("DlgListPref", params);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
    /**
     * Pads the list by the system insets published by the view model.
     */
    class InsetsObserver implements Observer {
        @Override
        public void onChanged(Object o) {
            applyInsets((Rect) o);
        }
        public void applyInsets(Rect insets) {
            AppCompatActivity activity = ActivityMain.getInstance();
            View view = getListView();
            if (insets == null || view == null || activity == null) return;
            
            int v = (int)activity.getResources().getDimension(R.dimen.listExtraVertSpace);
            // The top gets only the extra space and the bottom gets the inset plus that space; a
            // bottom inset of 48 with a space of 16 gives top 16 and bottom 64. The top inset is
            // not applied.
            view.setPadding(insets.left, v, insets.right, insets.bottom + v);
        }
    }

    /**
     * Any app state change triggers a full refresh; the posted value itself is not used.
     */
    class VoidRefreshObserver implements Observer {
        @Override
        public void onChanged(Object o) {
            onChangedInt((Integer) o);
        }
        public void onChangedInt(Integer aVoid) {
            refreshPreferences();
        }
    }

    /**
     * A linked account change only triggers a refresh, which reads the account again from the view
     * model.
     */
    class LinkedAccountObserver implements Observer {
        @Override
        public void onChanged(Object o) {
            onLinkedAccountChanged((SttParcelables.LinkedAcc) o);
        }
        public void onLinkedAccountChanged(SttParcelables.LinkedAcc linkedAcc) {
            refreshPreferences();
        }
    }

    /**
     * Shared color changes repaint only screens with no channel that are neither create nor join,
     * and a null color falls back to colorPrimary. Every screen refreshes.
     */
    class ThemeColorObserver implements Observer {
        @Override
        public void onChanged(Object o) {
            onThemeColorChanged((Integer) o);
        }
        public void onThemeColorChanged(Integer themeColor) {
            if (type != R.string.act_create && type != R.string.act_join && channelId == 0) {
                applyThemeColor(themeColor != null ? themeColor : R.color.colorPrimary);
            }
            refreshPreferences();
        }
    }

    /**
     * Each channel update refills the store from the channel's details and reloads the color
     * before refreshing, so the theme follows ColorIndex. A null channel is ignored.
     */
    class ChannelStoreObserver implements Observer {
        @Override
        public void onChanged(Object o) {
            onChannelChanged((SttViewModel.ChannelItem) o);
        }
        public void onChannelChanged(SttViewModel.ChannelItem c) {
            if (c != null) {
                settingsStore.restoreValues(c.getChannelDetails());
                loadColorIndex();
                refreshPreferences();
            }
        }
    }
}
