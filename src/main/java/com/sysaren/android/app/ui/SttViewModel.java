/*
 * Mirrors the state of the bound core service into LiveData for the UI: the channel list,
 * per-channel user and record lists, found groups, pending banners, plan codes, app state and the
 * accent colour. Every loader asks the service through MyApp.getService() only while serviceActive
 * is set. It turns service objects into ListItem subclasses cached per channel id in SparseArrays,
 * and publishes lists whose items compare by type, id and a content hash. onCoreChanged turns the
 * service's change flags into targeted reloads, reloadAll rebuilds everything on first connection
 * and on resume, and refreshDirty re-notifies lists whose minute-based ages are still moving. The
 * "uiSettings" preferences fill the channel list before the service is reachable and are written
 * back when a channel is selected and when the model is cleared; option getters and setters share
 * prefCache, a Bundle caching service parameters by key.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.ISttService;
import com.sysaren.android.app.core.SttChannel;
import com.sysaren.android.app.core.SttParcelables;
import com.sysaren.android.app.core.SttParcelables.ChannelData0;
import com.sysaren.android.app.core.SttParcelables.ChannelData1;
import com.sysaren.android.app.core.SttParcelables.FoundGroup;
import com.sysaren.android.app.core.SttParcelables.LinkedAcc;
import com.sysaren.android.app.core.SttParcelables.RecordData0;
import com.sysaren.android.app.core.SttParcelables.UserData0;
import com.sysaren.android.app.core.SttParcelables.UserData1;
import com.sysaren.android.app.core.SttRecord;
import com.sysaren.android.app.core.SttUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LiveData, SparseArray and List fields are raw, so every read is cast; the annotation hides the
 * unchecked warnings from those casts and from the generic loops over raw lists.
 */
@SuppressWarnings("unchecked")
public class SttViewModel extends ViewModel {

    // Analytics events waiting for the service
    final LinkedHashMap pendingEvents = new LinkedHashMap();

    /**
     * Low-12-bit banner codes seen by the last loadBanners, or null when that load found none.
     * Only codes absent from this set are reported, so a code that disappears and later returns is
     * reported again.
     */
    private Set shownBanners = null;

    /**
     * Channel ids in the order the service listed them. loadChannels and loadPreferences replace
     * the whole list, and getChannelIds hands out this same object.
     */
    private List channelIds = new ArrayList();
    /**
     * ChannelItem per channel id. Entries appear lazily through getOrCreateChannel or from the
     * stored JSON in loadPreferences, and leave only through clearChannel.
     */
    private SparseArray channelCache = new SparseArray();
    /**
     * Two levels: channel id to a SparseArray of UserItem keyed by user id. The inner arrays are
     * created on first lookup and pruned by removeStaleUsers after each full load.
     */
    private SparseArray userCache = new SparseArray();
    /**
     * Same layout as userCache, holding RecordItem entries, pruned by removeStaleRecords.
     */
    SparseArray recordCache = new SparseArray();
    /**
     * Per-channel LiveData registered on demand by getChannelLive. A key that is present marks a
     * channel some screen observes, and the loaders publish only to keys that exist.
     */
    SparseArray channelLive = new SparseArray();
    /**
     * Filled by getUsersLive and getRecordsLive; reloadAll and onCoreChanged reload only channels
     * that have an entry here.
     */
    SparseArray userListLive = new SparseArray();
    SparseArray recordListLive = new SparseArray();
    /**
     * App-wide LiveData. Most are written with setValue, which LiveData allows only on the main
     * thread; skipLive is also written with postValue by the plan-code setters.
     */
    final MutableLiveData channelsLive = new MutableLiveData();
    final MutableLiveData groupsLive = new MutableLiveData();
    final MutableLiveData loadingLive = new MutableLiveData();
    final MutableLiveData stateLive = new MutableLiveData();
    final MutableLiveData rectLive = new MutableLiveData();
    final MutableLiveData bannersLive = new MutableLiveData();
    final MutableLiveData selectedRecordLive = new MutableLiveData();
    final MutableLiveData skipLive = new MutableLiveData();
    final MutableLiveData linkedAccLive = new MutableLiveData();
    final MutableLiveData colorLive = new MutableLiveData();

    /**
     * When true, getCurrentColor and buildOptionsBundle ignore the current channel's colour and
     * use the app default.
     */
    boolean colorDisabled = false;
    private boolean initialized = false;
    /**
     * 0 means no channel. Besides loadPreferences, loadChannels moves it to the first listed id
     * when the stored one is not in the service's list, and selectChannel sets it directly.
     */
    volatile int currentChannelId = 0;
    private Bundle pendingScreen = null;
    /**
     * These three UI modes are stored under "dn", "or" and "tbb" by their setters and sent to the
     * service as OptDayNight, OptOrientation and OptTalkButtonBehavior, by those setters and again
     * on each reloadAll.
     */
    volatile int dayNightMode = 0;
    volatile int orientationMode = 0;
    volatile int talkButtonBehavior = 0;
    String pendingText = null;
    private String searchQuery = null;

    private Intent launchIntent = null;
    /**
     * Raised by the isRecent and isRecentlyActive checks whenever an age is still under 60
     * minutes, and cleared by refreshDirty before it walks the caches, so the flag stays up as
     * long as something is still ageing.
     */
    volatile boolean needsRefresh = false;

    /**
     * Service parameters by key, of mixed types. Each key must be read with the getter matching
     * how it was stored, because Bundle returns the type's default, such as 0 or false, when a key
     * holds another type.
     */
    private final Bundle prefCache = new Bundle();
    /**
     * 0 while not talking; isTalking and every updateUiState call derive the talking flag from it.
     */
    private volatile int pttState = 0;

    volatile boolean refreshPending = false;
    volatile long lastSyncTime = 0;
    volatile long lastPollTime = 0;
    volatile int pendingCount = 0;

    private volatile boolean pttEnabled = false;
    private volatile boolean listenEnabled = false;
    private volatile boolean speakerMode = false;
    volatile boolean wasAttached = false;
    volatile boolean pendingRecord = false;
    volatile boolean pendingRefresh = false;
    /**
     * Stored as "uagr" and "magr" by savePreferences; the setters below only ever switch them on.
     */
    boolean autoGainEnabled = false;
    boolean manualAutoGain = false;

    /**
     * Snapshot of service state taken by refreshAppState; the getters below return these copies
     * without calling the service.
     */
    private volatile int appState = 0;
    volatile boolean serviceActive = false;
    private volatile boolean prefsLoaded = false;
    private boolean canRecord = false;
    private boolean adminMode = false;
    private boolean listenAllowed = false;
    private Bundle statusBundle = null;
    private int statusCode = 0;
    private boolean autoCloseEnabled = false;
    /**
     * One instance for the model's lifetime, changed in place and republished, so skipLive
     * observers receive the same object on every update.
     */
    private final SkipSettings skipSettings = new SkipSettings();
    /**
     * Bit set read by hasFlagOne, hasFlagTwo, hasFlagFour, applyAudioLimit and isSyncDue. It
     * starts from the stored "pv2" value and is overwritten by the service's getPv whenever state
     * is refreshed.
     */
    private volatile int primaryFlags = 0;
    private volatile long lastSkipShownTime = 0;
    private volatile long lastPromptTime = 0;
    private volatile String baseScreen = "base";
    private volatile int uiLaunchCount = 0;
    /**
     * shouldShowRatingPrompt treats -2 as never ask again; loadPreferences replaces the initial -1
     * with the stored value or the current time.
     */
    private volatile long ratingRequestTime = -1;
    boolean adminFlag = false;
    int pendingTaskCount = 0;
    int activeTaskCount = 0;
    String[] toolbarItems = null;
    /**
     * Set by the constructor and cleared in onCleared; getInstance falls back to ActivityMain's
     * model while it is null.
     */
    private static SttViewModel instance;

    public SttViewModel() {
        super();

        // Assigned before reloadAll so anything reached during the first load that calls
        // getInstance already gets this model.
        instance = this;

        // Builds the initial state; if the service is not active yet this only reads preferences,
        // and the first state flag arriving through onCoreChanged completes the load.
        reloadAll();
    }

    /**
     * Publishes true to loadingLive while the service is active; reloadAll calls it and
     * onCoreChanged calls it on flag 0x40. An exception from the service lookup is logged and
     * leaves loadingLive as it was.
     */
    private void setLoading() {
        try {
            if (!serviceActive) {
                return;
            }

            MyApp.getService();

            loadingLive.setValue(true);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Rebuilds one channel's record list. Each record id the channel reports is looked up or
     * created, stamped with one shared timestamp and published; removeStaleRecords then drops
     * every cached record that did not get that stamp. Example: the cache holds 5 and 7 and the
     * channel now lists 7 and 9, so 7 and 9 get stamp T and 5 is removed. Records already cached
     * are not re-read here, only new ones are built. Callers register the channel's LiveData
     * before calling.
     */
    private void loadRecords(int slotId) {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService core = MyApp.getService();
            SttChannel session = core.getGroup(slotId);

            // A channel the service no longer returns has its caches dropped and its LiveData set
            // to null.
            if (session == null) {
                clearChannel(slotId);
                return;
            }

            List<RecordItem> list = new ArrayList<>();
            long currentTime = System.currentTimeMillis();

            for (int ide : session.getIndices(0L)) {
                RecordItem record = getOrCreateRecord(slotId, ide, false);
                if (record != null) {
                    record.lastUpdated = currentTime;
                    list.add(record);
                }
            }
            ((MutableLiveData) recordListLive.get(slotId)).setValue(list);

            // Pruning runs after publishing; the published list was built only from stamped
            // records, so it never holds a pruned item.
            removeStaleRecords(slotId, currentTime);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * May still return null when the static field is empty and no ActivityMain instance exists.
     */
    public static SttViewModel getInstance() {
        if (instance == null) {
            ActivityMain ma = ActivityMain.getInstance();
            if (ma != null) {
                instance = ma.getViewModel();
            }
        }

        return instance;
    }

    /**
     * Same stamp-and-prune pass as loadRecords, over the ids from getAllIds, using the
     * userUpdatedTime stamp.
     */
    private void loadUsers(int channelId) {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService svc = MyApp.getService();
            SttChannel channel = svc.getGroup(channelId);
            // As in loadRecords, a missing channel clears everything held for it.
            if (channel == null) {
                clearChannel(channelId);
                return;
            }

            List<UserItem> userList = new ArrayList<>();
            int[] userIds = channel.getAllIds();
            long now = System.currentTimeMillis();
            // Query Core for each user's current data
            for (int uid : userIds) {
                UserItem user = getOrCreateUser(channelId, uid, false);
                if (user != null) {
                    user.userUpdatedTime = now;
                    userList.add(user);
                }
            }
            MutableLiveData liveData = (MutableLiveData) userListLive.get(channelId);
            liveData.setValue(userList);
            // Remove users not in loaded set
            removeStaleUsers(channelId, now);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Rebuilds the channel list from the service's group ids, repairing the current channel id
     * first. Example: ids [4, 9] with a current id of 0 or 7 make 4 current; an empty list makes
     * it 0. Items come from the cache without a forced refresh, and the colour is republished
     * because the current channel may have changed. The repaired id is persisted only by a later
     * savePreferences.
     */
    private void loadChannels() {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService svc = MyApp.getService();
            int[] ids = svc.getGroupIds();
            // contains(currentChannelId) boxes the int, and Integer.equals matches the boxed
            // elements by value.
            List<Integer> channelList = Arrays.asList(ArrayUtils.toObject(ids));

            if (currentChannelId <= 0 || !channelList.contains(currentChannelId)) {
                currentChannelId = channelList.isEmpty() ? 0 : channelList.get(0);
            }

            List channels = new ArrayList();
            for (int id : channelList) {
                ChannelItem ci = getOrCreateChannel(id, false);
                ci.isCurrent = id == currentChannelId;

                channels.add(ci);
            }
            channelIds = channelList;
            channelsLive.setValue(channels);
            colorLive.setValue(getCurrentColor());
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Entries lacking a guid or name are dropped because the GroupItem constructor hashes both.
     */
    private void loadGroups() {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService svc = MyApp.getService();
            SttParcelables.FoundGroup[] items = svc.getFoundGroups();
            List<GroupItem> groups = new ArrayList<>();

            for (SttParcelables.FoundGroup group : items) {
                if (group != null && group.guid != null && group.name != null) {
                    groups.add(new GroupItem(group));
                }
            }
            groupsLive.setValue(groups);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Reads the flag word and plan state from the service into primaryFlags and the shared
     * SkipSettings, then republishes that same object.
     */
    private void loadSkipSettings() {
        try {
            if (!serviceActive) return;

            ISttService svc = MyApp.getService();
            primaryFlags = svc.getPv();
            skipSettings.state = svc.getPvFlags();
            skipLive.setValue(skipSettings);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Reads the "uiSettings" store once per model, guarded by prefsLoaded, and counts this load as
     * a launch. Plan codes and prompt timestamps are trusted only when "psi" holds 3, the layout
     * marker savePreferences writes. While the service is unavailable and no channel list was ever
     * published, the JSON list stored under "ch" is published so the UI has channels early; those
     * items sit in channelCache, where getOrCreateChannel later finds them.
     */
    private void loadPreferences() {
        final Context ctx = MyApp.getInstance();
        if (ctx == null)
            return;

        ArrayList<Integer> slots = new ArrayList<>();
        ArrayList channels = new ArrayList();

        // Same private store and name that savePreferences and the mode setters write.
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("uiSettings", Context.MODE_PRIVATE);
        int assetVersion = prefs.getInt("av", 0);

        currentChannelId = prefs.getInt("cur", 0);
        // Incremented on each load; the new count is written back only by savePreferences, so a
        // process that ends before any save does not keep it.
        uiLaunchCount = prefs.getInt("uic", 0) + 1;
        // usageCounter is declared further down, but field initialisers run before the constructor
        // body, so it already exists when the constructor's reloadAll reaches here.
        usageCounter.setValue(uiLaunchCount);
        // A first run has no stored value and starts the rating interval at the current time.
        ratingRequestTime = prefs.getLong("rts", System.currentTimeMillis());
        primaryFlags = prefs.getInt("pv2", 0);
        dayNightMode = prefs.getInt("dn", 0);
        orientationMode = prefs.getInt("or", 0);
        talkButtonBehavior = prefs.getInt("tbb", 0);
        autoGainEnabled = prefs.getBoolean("uagr", false);
        manualAutoGain = prefs.getBoolean("magr", false);

        // Any other value, including 0 in a store never saved, leaves the timestamps at 0 and the
        // plan codes null.
        int entrySize = prefs.getInt("psi", 0);
        if (entrySize == 3) {
            lastPromptTime = prefs.getLong("pts", 0L);
            lastSkipShownTime = prefs.getLong("sts", 0L);

            skipSettings.planCode = prefs.getString("sksp", null);
            skipSettings.planCode3 = prefs.getString("sksp3", null);
            skipSettings.planCode6 = prefs.getString("sksp6", null);
            skipSettings.planCode12 = prefs.getString("sksp12", null);
            skipSettings.productCode = prefs.getString("skpp", null);
        }
        // Published even when nothing was read, so observers always receive the object.
        skipLive.setValue(skipSettings);

        // The older boolean "pv" folds into bit 1; savePreferences removes "pv" once "pv2" is
        // written.
        if (prefs.getBoolean("pv", false) == true) primaryFlags |= 1;

        // Only when the service is inactive and channelsLive was never set, so a list built from
        // the service is never replaced by the stored one.
        if (!serviceActive && channelsLive.getValue() == null) {
            String channelJson = prefs.getString("ch", null);

            if (channelJson != null) {
                try {
                    JSONArray items = new JSONArray(channelJson);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        int id = item.getInt("id");
                        String label = item.getString("nm");
                        // The stored index goes through ActivityMain.colorIndex before use.
                        int color = ActivityMain.colorIndex(item.getInt("cl"));
                        // Ids of 0 or below and empty names are skipped. A missing key makes the
                        // JSON getter throw, which ends the loop in the catch below; channels
                        // parsed up to then are still published.
                        if (id <= 0 || label == null || label.isEmpty()) continue;

                        // With no stored current channel, the first valid entry becomes current.
                        if (currentChannelId == 0)
                            currentChannelId = id;

                        ChannelItem entry = new ChannelItem(id);
                        entry.label = label;
                        entry.colorIndex = color;
                        entry.isCurrent = id == currentChannelId;

                        channels.add(entry);
                        slots.add(id);
                        channelCache.put(id, entry);

                    }
                } catch (Exception e) {
                    MyApp.logError("SttMyViewModel", e);
                }
            }
            channelIds = slots;
            channelsLive.setValue(channels);
            colorLive.setValue(getCurrentColor());
        }

        // Prompt timestamps are cleared when the store's "av" marker is below the one
        // savePreferences now writes, or when a plan or product code is missing. With
        // lastSkipShownTime at 0, isSkipPromptDue returns true on its next call whenever the
        // service is active.
        if (assetVersion < 114015 || skipSettings.planCode == null || skipSettings.productCode == null) {
            lastPromptTime = 0;
            lastSkipShownTime = 0;
        }
        prefsLoaded = true;
    }

    /**
     * Writes the published channel list as JSON objects with "id", "nm" and "cl", plus the current
     * channel, the counters, flags and plan codes that loadPreferences reads. The list is copied
     * before iterating. apply() writes asynchronously. The display modes are not written here
     * because their setters store them at once.
     */
    private void savePreferences() {
        try {
            JSONArray items = new JSONArray();
            List channels = (List) channelsLive.getValue();
            if (channels != null) {
                for (ChannelItem entry : new ArrayList<ChannelItem>(channels)) {
                    JSONObject item = new JSONObject();
                    item.put("id", entry.id);
                    item.put("nm", entry.label);
                    item.put("cl", entry.colorIndex);
                    items.put(item);
                }
            }

            SharedPreferences.Editor editor = MyApp.getInstance().getApplicationContext()
                    .getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit();
            editor.putString("ch", items.toString());
            editor.putInt("cur", currentChannelId);
            editor.putInt("pv2", primaryFlags);
            editor.putLong("rts", ratingRequestTime);
            editor.putInt("uic", uiLaunchCount);
            editor.putBoolean("uagr", autoGainEnabled);
            editor.putBoolean("magr", manualAutoGain);
            // The layout marker loadPreferences checks before trusting the timestamps and plan
            // codes.
            editor.putInt("psi", 3);
            editor.putLong("pts", lastPromptTime);
            editor.putLong("sts", lastSkipShownTime);
            editor.putString("sksp", skipSettings.planCode);
            editor.putString("sksp3", skipSettings.planCode3);
            editor.putString("sksp6", skipSettings.planCode6);
            editor.putString("sksp12", skipSettings.planCode12);
            editor.putString("skpp", skipSettings.productCode);
            editor.putInt("av", 114015);
            // The flag formerly kept in "pv" is now part of "pv2", so the old key is dropped.
            editor.remove("pv");
            editor.apply();
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Drops the cached channel, users and records for the id but keeps the LiveData objects
     * registered, set to null, so observers stay attached and a later load for the same id
     * publishes to them again.
     */
    private void clearChannel(int slotId) {
        channelCache.remove(slotId);
        userCache.remove(slotId);
        recordCache.remove(slotId);

        MutableLiveData channelLiveData = (MutableLiveData) channelLive.get(slotId);
        if (channelLiveData != null) {
            channelLiveData.setValue(null);
        }

        MutableLiveData userListLiveData = (MutableLiveData) userListLive.get(slotId);
        if (userListLiveData != null) {
            userListLiveData.setValue(null);
        }

        MutableLiveData liveDatax = (MutableLiveData) recordListLive.get(slotId);
        if (liveDatax != null) {
            liveDatax.setValue(null);
        }
    }

    /**
     * Removes every record whose lastUpdated differs from the stamp of the current load; equality,
     * not order, decides. Stepping i back after removeAt re-checks the slot the next entry shifted
     * into. Example: three entries with index 1 stale: it is removed, i drops to 0, and the loop's
     * increment revisits index 1, which now holds the former third entry.
     */
    private void removeStaleRecords(int slotId, long deadline) {
        SparseArray items = (SparseArray) recordCache.get(slotId);
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            RecordItem item = (RecordItem) items.valueAt(i);
            if (item.lastUpdated != deadline) {
                items.removeAt(i--);
            }
        }
    }

    /**
     * Same pruning as removeStaleRecords, keyed on userUpdatedTime.
     */
    private void removeStaleUsers(int slotId, long deadline) {
        SparseArray users = (SparseArray) userCache.get(slotId);
        if (users == null) {
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            UserItem user = (UserItem) users.valueAt(i);
            if (user.userUpdatedTime != deadline) {
                users.removeAt(i--);
            }
        }
    }

    /**
     * Rebuilds all state. refreshAppState runs first so serviceActive is current, preferences are
     * read once, and without an active service nothing else happens. Channels load before the
     * per-channel LiveData so getChannel finds cache entries. initialized is set before
     * setListenEnabled, which returns early otherwise, and the final queueEvent call flushes
     * events queued while the service was away.
     */
    private void reloadAll() {
        refreshAppState();

        if (!prefsLoaded) {
            loadPreferences();
        }
        if (!serviceActive) {
            return;
        }

        loadChannels();

        // Re-emits each observed channel from the cache; items already cached are not re-read
        // here, only missing ones are fetched.
        for (int i = 0; i < channelLive.size(); i++) {
            MutableLiveData liveDddata = (MutableLiveData) channelLive.valueAt(i);
            if (liveDddata != null) {
                ChannelItem channel = getChannel(channelLive.keyAt(i));
                if (channel != null) {
                    liveDddata.setValue(channel);
                }
            }
        }
        // Only channels that some screen observes are reloaded.
        for (int i = 0; i < recordListLive.size(); i++) {
            MutableLiveData liveDatag = (MutableLiveData) recordListLive.valueAt(i);
            if (liveDatag == null) {
                continue;
            }
            loadRecords(recordListLive.keyAt(i));
        }
        for (int i = 0; i < userListLive.size(); i++) {
            MutableLiveData liveDataht = (MutableLiveData) userListLive.valueAt(i);
            if (liveDataht != null) {
                loadUsers(userListLive.keyAt(i));
            }
        }
        loadBanners();
        loadGroups();
        loadSkipSettings();
        setLoading();
        // The stored modes are sent on every reload, so the service holds them whenever the
        // transport is active.
        setCoreOption("OptDayNight", dayNightMode);
        setCoreOption("OptOrientation", orientationMode);
        setCoreOption("OptTalkButtonBehavior", talkButtonBehavior);
        // From here on, onCoreChanged acts on every flag, not only the state bits.
        initialized = true;
        // PTT state is re-sent only when enabled; setListenEnabled below sends the listen flag
        // either way.
        if (pttEnabled == true) {
            setPttEnabled(pttEnabled);
        }
        setListenEnabled(listenEnabled);
        queueEvent(null, null);
        return;
    }

    /**
     * Copies the service's state, transport info and a fixed set of feature parameters into fields
     * and prefCache, then publishes appState. Without a service the state fields fall back to
     * defaults, but primaryFlags, autoCloseEnabled and the cached parameters keep their last
     * values. An exception part-way leaves earlier fields updated and skips the publish.
     */
    void refreshAppState() {
        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                appState = core.getState();
                serviceActive = core.isTransportActive();
                canRecord = core.isReady();
                adminMode = core.isConnected();
                listenAllowed = core.isForeground();
                statusBundle = core.getTransportInfo();
                statusCode = core.getTransportStatus();
                primaryFlags = core.getPv();
                autoCloseEnabled = core.isAudioActive();
                // Filling the cache here lets the option getters answer these keys without another
                // service call until a forced load.
                prefCache.putBoolean("FtrMicDisabled", core.getBoolParam("FtrMicDisabled"));
                prefCache.putBoolean("FtrCameraDisabled", core.getBoolParam("FtrCameraDisabled"));
                prefCache.putBoolean("FtrLocationDisabled", core.getBoolParam("FtrLocationDisabled"));
                prefCache.putBoolean("FtrLocationBgDisabled", core.getBoolParam("FtrLocationBgDisabled"));
                prefCache.putBoolean("FtrBluetoothDisabled", core.getBoolParam("FtrBluetoothDisabled"));
                // Stored as a long, so it must be read with getOptionLong.
                prefCache.putLong("OptAutoCloseTimeout", core.getLongParam("OptAutoCloseTimeout"));
                prefCache.putString("ParamClientGuid", core.getStringParam("ParamClientGuid"));
                prefCache.putBoolean("ParamPttBtConnected", core.getBoolParam("ParamPttBtConnected"));
                prefCache.putBoolean("ParamPttBtReady", core.getBoolParam("ParamPttBtReady"));
            } else {
                appState = 0;
                serviceActive = false;
                canRecord = false;
                adminMode = false;
                listenAllowed = false;
                statusBundle = null;
                statusCode = 0;
            }
            // Published on every call, even when unchanged, so observers run each time.
            stateLive.setValue(appState);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    ChannelItem getCurrentChannel() {
        return getChannel(currentChannelId);
    }

    /**
     * Whether the skip prompt should appear again. A stored time in the future, as after the clock
     * moves back, resets to 0 and makes the prompt due. The interval is one hour when both product
     * and plan codes are known and five minutes otherwise. Example: codes known and shown 30
     * minutes ago gives 1,800,000 > 3,600,000, false; with a code missing the same gap gives true.
     */
    boolean isSkipPromptDue() {
        if (!isConnected()) return false;

        long currentTime = System.currentTimeMillis();
        if (lastSkipShownTime > currentTime) {
            lastSkipShownTime = 0;
        }

        boolean hasCodes = skipSettings.productCode != null && skipSettings.planCode != null;
        long freq = hasCodes ? 3600000L : 300000L;
        return currentTime - lastSkipShownTime > freq;
    }

    int getCurrentChannelId() { return currentChannelId; }

    /**
     * Requires not talking, at least 30 launches, a message total of at least 2 and a request time
     * other than -2. If the service call fails the total stays 0 and the answer is false. A
     * request time in the future moves to 36 hours before now, so the prompt becomes due 36 hours
     * later rather than 72. Example: 40 launches, total 5, last request 80 hours ago gives true.
     */
    boolean shouldShowRatingPrompt() {
        if (isTalking()) {
            return false;
        }

        int version = 0;
        try {
            ISttService core = MyApp.getService();
            version = core.getMessagesTotal();
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        if (uiLaunchCount < 30 || version < 2) return false;
        if (ratingRequestTime == -2) return false;

        long currentTime = System.currentTimeMillis();
        if (ratingRequestTime > currentTime) {
            ratingRequestTime = currentTime - 129600000L;
        }
        return currentTime - ratingRequestTime >= 259200000L;
    }

    /**
     * Returns a colour resource id, which selectChannel resolves through Resources.getColor. The
     * current channel's palette entry is used only when colouring is enabled and the channel is
     * known; otherwise the app's primary colour.
     */
    int getCurrentColor() {
        if (!colorDisabled && currentChannelId > 0) {
            ChannelItem channel = getChannel(currentChannelId);
            if (channel != null) {
                return MyApp.colorChannels[channel.colorIndex];
            }
        }
        return R.color.colorPrimary;
    }

    /**
     * Reports the service's isAudioPlaying; false without a service or on error.
     */
    boolean isEngaged() {
        try {
            ISttService core = MyApp.getService();
            if (core != null) return core.isAudioPlaying();
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    String getSearchQuery() {
        return searchQuery;
    }

    boolean isPttEnabled() {
        return pttEnabled;
    }

    /**
     * Parses the service's JSON for the slot; null when there is no service, no JSON, or parsing
     * fails.
     */
    JSONObject getChannelInfo(int slotId) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                String json = core.getPurchaseJson(slotId);
                if (json != null) {
                    JSONObject info = new JSONObject(json);
                    return info;
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return null;
    }

    /**
     * Collects UI options into a Bundle: ints and longs as strings, booleans as booleans. Values
     * come through prefCache, so they may lag the service until a forced load; with no cache entry
     * and no active transport a boolean reads false and a number "-1". ColorIndex is added only
     * when colouring is enabled and the current channel is cached.
     */
    Bundle buildOptionsBundle() {
        Bundle settings = new Bundle();
        settings.putString("OptDayNight", String.valueOf(dayNightMode));
        settings.putString("OptOrientation", String.valueOf(orientationMode));
        settings.putString("OptTalkButtonBehavior", String.valueOf(talkButtonBehavior));
        settings.putBoolean("OptVolumeKeysEnabled", getOptionBool("OptVolumeKeysEnabled"));
        settings.putBoolean("OptBluetoothButtonsEnabled", getOptionBool("OptBluetoothButtonsEnabled"));
        settings.putBoolean("OptBuiltinButtonsEnabled", getOptionBool("OptBuiltinButtonsEnabled"));
        settings.putBoolean("OptOpenWithoutUnlock", getOptionBool("OptOpenWithoutUnlock"));
        settings.putBoolean("OptNoQasWhenPtt", getOptionBool("OptNoQasWhenPtt"));
        settings.putString("OptAutoCloseTimeout", String.valueOf(getOptionLong("OptAutoCloseTimeout")));
        settings.putBoolean("OptSupportBluetooth", getOptionBool("OptSupportBluetooth"));
        settings.putBoolean("OptSpeakerAlways", getOptionBool("OptSpeakerAlways"));
        settings.putBoolean("OptAutoRecVolumeControl", getOptionBool("OptAutoRecVolumeControl"));
        settings.putBoolean("OptAutoplayWoDelay", getOptionBool("OptAutoplayWoDelay"));
        settings.putBoolean("OptAudioReleaseAsap", getOptionBool("OptAudioReleaseAsap"));
        settings.putBoolean("OptAutoSwitchPrimary", getOptionBool("OptAutoSwitchPrimary"));
        settings.putBoolean("OptAllowNoPrimary", getOptionBool("OptAllowNoPrimary"));
        settings.putString("OptOpenByPtt", String.valueOf(getOptionInt("OptOpenByPtt")));
        settings.putString("OptPttSendDirection", String.valueOf(getOptionInt("OptPttSendDirection")));

        if (!colorDisabled && currentChannelId > 0) {
            ChannelItem channel = getChannel(currentChannelId);
            if (channel != null) {
                settings.putString("ColorIndex", String.valueOf(channel.colorIndex));
            }
        }
        return settings;
    }

    /**
     * Publishes the pending banner keys as a SparseArray with null values used as a key set, or
     * null when none are pending. Each key's low 12 bits form a banner code; codes missing from
     * the previous load are queued as FIREBASE_BANNINFO events when MyApp.messageCodes has a label
     * for them. Example: previous codes {3, 5}, now {5, 8}: only 8 is reported. Afterwards every
     * cached channel recomputes its audio limit.
     */
    void loadBanners() {
        try {
            if (!serviceActive) {
                return;
            }

            int[] bannerIds = MyApp.getService().getPendingTokenKeys();
            SparseArray banners = null;
            Set currentCodes = null;

            if (bannerIds != null && bannerIds.length > 0) {
                banners = new SparseArray();
                currentCodes = new HashSet();
                // Build banner list
                for (int bid : bannerIds) {
                    banners.put(bid, null);
                    currentCodes.add(MyApp.getLowBits12(bid));
                }

                Set newBanners = new HashSet(currentCodes);
                if (shownBanners != null) {
                    // Codes already reported stay unreported while they remain pending.
                    newBanners.removeAll(shownBanners);
                }

                // Report banners that were not shown before
                for (Integer ncode : (Set<Integer>) newBanners) {
                    String label = (String) MyApp.messageCodes.get(ncode);
                    if (label == null) continue;

                    Bundle params = new Bundle();
                    params.putString("banner_id", label);
                    params.putString("locale", MyApp.getAppResources().getConfiguration().locale.toString());
                    queueEvent(FIREBASE_BANNINFO, params);
                }
            }

            // Becomes null when no banners are pending, which makes every code count as new on its
            // next appearance.
            shownBanners = currentCodes;
            bannersLive.setValue(banners);
            // Runs after bannersLive is set because applyAudioLimit reads the new map from it.
            for (int i = 0; i < channelCache.size(); i++) {
                ((ChannelItem) channelCache.valueAt(i)).applyAudioLimit();
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    int getStatusCode() {
        return statusCode;
    }

    int getOptionInt(String key) {
        return loadOptionInt(key, false);
    }

    /**
     * Returns the cached value unless force is set; otherwise asks the service and caches the
     * answer. Without an active transport, or on error, it returns -1 and caches nothing, so the
     * next call asks again.
     */
    int loadOptionInt(String key, boolean force) {
        int value = -1;
        try {
            // Cache check (skip if force)
            if (!force && prefCache.containsKey(key)) {
                // Bundle.getInt returns 0 when the key holds a value of another type.
                return prefCache.getInt(key);
            }

            // Query core
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                value = core.getIntParam(key);

                // Cache for future
                prefCache.putInt(key, value);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return value;
    }

    int getPttState() {
        return pttState;
    }

    LiveData getLoadingLive() {
        return loadingLive;
    }

    void enableManualAutoGain() {
        manualAutoGain = true;
    }

    LiveData getBannersLive() {
        return bannersLive;
    }

    /**
     * pushState sends the new mode only while the transport is active.
     */
    void setSpeakerMode(boolean on) {
        speakerMode = on;
        pushState();
    }

    LiveData getSkipLive() { return skipLive; }

    /**
     * Switching off first clears the talk state, so the update sent next reports not talking. This
     * update goes out whenever a service exists, even with the transport down; pushState then
     * sends the same values again, but only while the transport is active.
     */
    void setPttEnabled(boolean enabled) {
        pttEnabled = enabled;
        if (!enabled) {
            setTalkState(0);
        }

        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                core.updateUiState(pttEnabled ? 1 : 0, isTalking() ? 1 : 0, listenEnabled ? 1 : 0, -1, currentChannelId, speakerMode ? 1 : 0);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        pushState();
    }

    /**
     * Creates the channel's LiveData on first use. Each call re-reads the cached item and sets it
     * only when it is a different object, so repeated calls with the same item don't notify
     * observers. The value can be null when the channel is not cached and the service cannot
     * supply it.
     */
    LiveData getChannelLive(int slotId) {
        MutableLiveData live = (MutableLiveData) channelLive.get(slotId);
        if (live == null) {
            live = new MutableLiveData();
            channelLive.put(slotId, live);
        }


        // Always push current state
        ChannelItem current = getOrCreateChannel(slotId, false);
        if (live.getValue() != current) {
            live.setValue(current);
        }

        return live;
    }

    /**
     * The value is stored before the initialized check so the first reloadAll sends it.
     */
    void setListenEnabled(boolean enabled) {
        listenEnabled = enabled;

        if (!initialized) {
            return;
        }

        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                core.updateUiState(pttEnabled ? 1 : 0, isTalking() ? 1 : 0, listenEnabled ? 1 : 0, -1, currentChannelId, speakerMode ? 1 : 0);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * The first call registers the LiveData and loads it synchronously; later calls return the
     * same object, which onCoreChanged and reloadAll keep current.
     */
    LiveData getRecordsLive(int channelId) {
        MutableLiveData result = (MutableLiveData) recordListLive.get(channelId);
        if (result == null) {
            result = new MutableLiveData();

            recordListLive.put(channelId, result);
            loadRecords(channelId);
        }

        return result;
    }

    /**
     * Sends PTT, talking, listen, current channel and speaker flags to the service while its
     * transport is active.
     */
    void pushState() {
        try {
            ISttService core = MyApp.getService();
            if (core == null || !core.isTransportActive()) {
                return;
            }
            core.updateUiState(pttEnabled ? 1 : 0, isTalking() ? 1 : 0, listenEnabled ? 1 : 0, -1, currentChannelId, speakerMode ? 1 : 0);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Same registration and first load as getRecordsLive, for users.
     */
    LiveData getUsersLive(int channelId) {
        MutableLiveData result = (MutableLiveData) userListLive.get(channelId);
        if (result == null) {
            result = new MutableLiveData();

            userListLive.put(channelId, result);
            loadUsers(channelId);
        }

        return result;
    }

    LiveData getGroupsLive() {
        return groupsLive;
    }

    LiveData getLinkedAccLive() { return linkedAccLive; }

    /**
     * Forwards both values to the service's sendAudioCommand; errors are logged.
     */
    void setCoreParam(int min, int max) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) core.sendAudioCommand(min, max);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    LiveData getStateLive() {
        return stateLive;
    }

    void resetPromptTime() { lastPromptTime = 0; }

    LiveData getSelectedLive() {
        return selectedRecordLive;
    }

    void markPromptTime() { lastPromptTime = System.currentTimeMillis(); }

    LiveData getChannelsLive() {
        return channelsLive;
    }

    /**
     * Forwards the flag to the service's setTalking, only while the transport is active.
     */
    void setMuted(boolean muted) {
        try {
            ISttService core = MyApp.getService();
            if (core == null || !core.isTransportActive()) {
                return;
            }
            core.setTalking(muted);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    LiveData getColorLive() {
        return colorLive;
    }

    /**
     * Returns the service's getGroupInfo for the name, or null when the transport is down or the
     * call fails.
     */
    Bundle getCoreBundle(String name) {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                return core.getGroupInfo(name);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return null;
    }

    LiveData getRectLive() { return rectLive; }

    /**
     * Re-notifies lists whose minute-based ages are still moving. For every cached channel it
     * recomputes the ages of records and users younger than an hour, rehashes those still under 60
     * minutes, and re-sets the channel's record and user LiveData when any changed; channelsLive
     * is re-set once if any channel is still recently active. The age checks raise needsRefresh
     * again, so repeated calls keep working until every age is pinned at 60. Example: a record
     * received 59.5 minutes ago gets minutesAgo 59, is rehashed and keeps the flag up.
     */
    void refreshDirty() {
        // Nothing had a live age on the last pass, so there is no work.
        if (!needsRefresh) { return; }
        needsRefresh = false;

        boolean sessionsDirty = false;

        for (int i = 0; i < channelCache.size(); i++) {
            ChannelItem channel = (ChannelItem) channelCache.valueAt(i);

            SparseArray items = (SparseArray) recordCache.get(channel.id);
            boolean storesDirty = false;
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    RecordItem item = (RecordItem) items.valueAt(j);
                    // Ages pinned at 60 by isRecent stand for an hour or more and no longer
                    // change.
                    if (item.minutesAgo >= 60) continue;

                    if (item.isRecent()) {
                        item.updateHash();
                        storesDirty = true;
                    }
                }
            }


            SparseArray contacts = (SparseArray) userCache.get(channel.id);
            boolean participantsDirty = false;
            if (contacts != null) {
                for (int j = 0; j < contacts.size(); j++) {
                    UserItem contact = (UserItem) contacts.valueAt(j);
                    // A user is skipped only when both its last-record age and its idle time are
                    // pinned.
                    if (contact.pttAge >= 60 && contact.minutesIdle >= 60) continue;

                    if (contact.isRecent()) {
                        contact.updateHash();
                        participantsDirty = true;
                    }
                }
            }


            // Channel list is dirty if any channel's age changed
            if (channel.minutesSinceActive < 60 && channel.isRecentlyActive()) {
                sessionsDirty = true;
            }

            // Fire per-channel live data if anything for this channel changed
            if (storesDirty) {
                // LiveData notifies on every setValue, so setting the same list again makes
                // observers redraw with the rehashed items.
                MutableLiveData enService = (MutableLiveData) recordListLive.get(channel.id);
                if (enService != null) {
                    List en = (List) enService.getValue();
                    enService.setValue(en);  // Force notify
                }
            }

            if (participantsDirty) {
                MutableLiveData trigger = (MutableLiveData) userListLive.get(channel.id);
                if (trigger != null) {
                    List frag = (List) trigger.getValue();
                    trigger.setValue(frag);  // Force notify
                }
            }
        }


        // One notification for the whole channel list after all channels were checked.
        if (sessionsDirty) {
            List tx = (List) channelsLive.getValue();
            channelsLive.setValue(tx);
        }
    }

    long getOptionLong(String key) {
        return loadOptionLong(key, false);
    }

    /**
     * Rehashes every cached user of the channel and re-sets the user list only when some hash
     * changed. applyChannel calls it because UserItem's hash includes the channel's premiumGroup
     * and starred values.
     */
    void refreshUsersFor(int channelId) {
        SparseArray contacts = (SparseArray) userCache.get(channelId);
        boolean refreshState = false;

        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                UserItem user = (UserItem) contacts.valueAt(i);
                if (user.updateHash()) refreshState = true;
            }
        }

        if (refreshState) {
            MutableLiveData liveData = (MutableLiveData) userListLive.get(channelId);
            if (liveData != null) {
                liveData.setValue(liveData.getValue());
            }
        }
    }

    /**
     * Long counterpart of loadOptionInt, with the same -1 fallback and caching.
     */
    long loadOptionLong(String key, boolean force) {
        long value = -1L;
        try {
            if (!force && prefCache.containsKey(key)) {
                return prefCache.getLong(key);
            }

            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                value = core.getLongParam(key);

                prefCache.putLong(key, value);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return value;
    }

    /**
     * Returns the service's removeBtDevice result for the key; false when the service is inactive
     * or the call throws.
     */
    boolean hasCoreFlag(String key) {
        try {
            if (!serviceActive) {
                return false;
            }
            ISttService core = MyApp.getService();
            return core.removeBtDevice(key);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    Bundle getStatusBundle() {
        return statusBundle;
    }

    /**
     * Forwards both values to the service's setBannerState while it is active.
     */
    void setCoreLevels(int inputGain, int outputGain) {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService core = MyApp.getService();
            core.setBannerState(inputGain, outputGain);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * The service's current talking user, or null without a service or on error.
     */
    SttRecord getOwnUser() {
        try {
            ISttService core = MyApp.getService();
            return core != null ? core.getTalkingUser() : null;
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return null;
    }

    /**
     * The cache is updated only when the service accepts the value, so a rejected value never
     * shadows the service's own. Returns false without an active transport.
     */
    boolean setCoreBoolean(String key, boolean value) {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                boolean success = core.setBoolParam(key, value);
                if (success) {
                    prefCache.putBoolean(key, value);
                }
                return success;
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * One-shot: the screen is cleared as it is returned, so a second call gets null.
     */
    Bundle takePendingScreen() {
        Bundle screen = pendingScreen;
        pendingScreen = null;
        return screen;
    }

    /**
     * Moves the isCurrent mark between the cached items of the old and new channel; neither is
     * rehashed and channelsLive is not re-set. Then the colour is republished, the toolbar
     * recoloured when the activity exists, the new channel sent to the service, and preferences
     * saved so the choice survives a restart.
     */
    void selectChannel(int channelId) {
        ChannelItem current = (ChannelItem) channelCache.get(currentChannelId);
        if (current != null) {
            current.isCurrent = false;
        }

        this.currentChannelId = channelId;

        ChannelItem channel = (ChannelItem) channelCache.get(currentChannelId);
        if (channel != null) {
            channel.isCurrent = true;
        }

        int color = getCurrentColor();
        colorLive.setValue(color);

        ActivityMain ma2 = ActivityMain.getInstance();
        if (ma2 != null) {
            ma2.setToolbarColor(true, ma2.getResources().getColor(color));
        }

        pushState();
        savePreferences();
    }

    @Override
    protected void onCleared() {
        // Switching PTT off first tells the service the UI is no longer talking before the model
        // goes away.
        setPttEnabled(false);
        savePreferences();
        super.onCleared();
        // Cleared last, so getInstance falls back to ActivityMain's model afterwards.
        instance = null;
    }

    int getAppState() {
        return appState;
    }

    /**
     * Returns true only when the query changed; TextUtils.equals treats two nulls as equal.
     */
    boolean updateSearchQuery(String query) {
        if (!TextUtils.equals(searchQuery, query)) {
            searchQuery = query;
            return true;
        }
        return false;
    }

    List getChannelIds() {
        return channelIds;
    }

    /**
     * Same accept-then-cache rule as setCoreBoolean, for ints.
     */
    boolean setCoreOption(String key, int value) {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                boolean success = core.setIntParam(key, value);
                if (success) {
                    prefCache.putInt(key, value);
                }
                return success;
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * Forwards to the service's setAudioEnabled whenever a service exists, without checking the
     * transport.
     */
    void setCoreRecording(boolean recording) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                core.setAudioEnabled(recording);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * 0 until a channel list has been published.
     */
    int getChannelCount() {
        List channels = (List) channelsLive.getValue();
        return channels != null ? channels.size() : 0;
    }

    /**
     * Going from idle to any non-zero level clears pendingRecord; changes between non-zero levels
     * keep it. Example: 0 to 2 clears it, 2 to 1 does not.
     */
    void setTalkState(int level) {
        if (level != 0 && pttState == 0) {
            pendingRecord = false;
        }
        pttState = level;
    }

    /**
     * Returns the service's connectBtDevice result for the three values; false when inactive or on
     * error.
     */
    boolean sendMessage(String destination, String text, int mode) {
        try {
            if (!serviceActive) {
                return false;
            }
            return MyApp.getService().connectBtDevice(destination, text, mode);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
            return false;
        }
    }

    String getOptionString(String key) {
        return loadOptionString(key, false);
    }

    /**
     * Does nothing when the account equals the published one by LinkedAcc.areEqual. Otherwise the
     * service is told and the account is published even if that call failed.
     */
    void setLinkedAccount(SttParcelables.LinkedAcc account) {
        SttParcelables.LinkedAcc current = (SttParcelables.LinkedAcc) linkedAccLive.getValue();
        if (SttParcelables.LinkedAcc.areEqual(current, account)) {
            return;
        }

        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                core.setLinkedAcc(account);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        linkedAccLive.setValue(account);
    }

    /**
     * Adds a named event, then, if a service is reachable, hands over every waiting event in
     * insertion order. Each entry is removed before its putExtras call, so an entry whose call
     * throws is dropped while those after it stay queued for the next flush. A null name only
     * flushes.
     */
    void queueEvent(String name, Bundle extras) {
        try {
            if (name != null) {
                pendingEvents.put(name, extras);
            }

            ISttService service = MyApp.getService();
            if (service != null) {
                Iterator iter = pendingEvents.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    extras = (Bundle) pendingEvents.get(key);
                    iter.remove();
                    service.putExtras(key, extras);
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * String counterpart of loadOptionInt. A null answer is cached too, since the key exists
     * afterwards, so it is not asked again unless forced.
     */
    String loadOptionString(String key, boolean force) {
        String value = null;
        try {
            if (!force && prefCache.containsKey(key)) {
                return prefCache.getString(key);
            }

            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                value = core.getStringParam(key);

                prefCache.putString(key, value);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return value;
    }

    /**
     * Accept-then-cache rule for longs, as in setCoreBoolean.
     */
    boolean setCoreLong(String key, long value) {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                boolean success = core.setLongParam(key, value);
                if (success) {
                    prefCache.putLong(key, value);
                }
                return success;
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * Among channels with a non-zero activeCount and a positive lastActivityTime, picks the one
     * with the latest activity; on a tie the earlier one in the list stays. Example: A (count 2,
     * time 100), B (count 0, time 500), C (count 1, time 300) gives C. The winner's active user is
     * reset even when it is already current, but true is returned only when the current channel
     * changes.
     */
    boolean selectMostRecentChannel() {
        List vec = (List) channelsLive.getValue();
        if (vec == null) return false;

        ChannelItem best = null;
        for (Object obj : vec) {
            ChannelItem ch = (ChannelItem) obj;
            if (ch.activeCount != 0) {
                long lastMessageAt = ch.lastActivityTime;

                if (lastMessageAt > 0 && (best == null || lastMessageAt > best.lastActivityTime)) {
                    best = ch;
                }
            }
        }

        if (best != null) {
            // -1 is not positive, so setActiveUser only unmarks the previous active user, stores
            // -1 and notifies the user list.
            best.setActiveUser(-1, true);

            if (currentChannelId != best.id) {
                selectChannel(best.id);
                return true;
            }
        }
        return false;
    }

    String getBaseScreen() {
        return baseScreen;
    }

    /**
     * Returns the service's addPurchaseToken result; false without a service or on error.
     */
    boolean createChannel(String label, String name, String hash, long timestamp, int cipher) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                return core.addPurchaseToken(label, name, hash, timestamp, cipher);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * Returns the service's setBtScanning result while active.
     */
    boolean setCoreFlag(boolean enabled) {
        try {
            if (!serviceActive) {
                return false;
            }

            ISttService core = MyApp.getService();
            return core.setBtScanning(enabled);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * Last published colour resource id, or the primary colour before any was published.
     */
    int getColor2() {
        Integer value = (Integer) colorLive.getValue();
        return value != null ? value : R.color.colorPrimary;
    }

    /**
     * postValue lets this run off the main thread; nothing is posted when the code is unchanged.
     */
    void setSkipPrimaryCode(String code) {
        try {
            if (!TextUtils.equals(skipSettings.productCode, code)) {
                skipSettings.productCode = code;
                skipLive.postValue(skipSettings);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    boolean hasAnyButtonEnabled() {
        return getOptionBool("OptBluetoothButtonsEnabled") || getOptionBool("OptBuiltinButtonsEnabled") || getOptionBool("OptVolumeKeysEnabled");
    }

    Intent getLaunchIntent() {
        return launchIntent;
    }

    /**
     * When any of the four codes differs, all four are replaced and the object is posted once.
     */
    void setSkipCodes(String plan, String plan3, String plan6, String plan12) {
        try {
            if (!TextUtils.equals(skipSettings.planCode, plan) || !TextUtils.equals(skipSettings.planCode3, plan3) ||
                    !TextUtils.equals(skipSettings.planCode6, plan6) || !TextUtils.equals(skipSettings.planCode12, plan12)) {
                skipSettings.planCode = plan;
                skipSettings.planCode3 = plan3;
                skipSettings.planCode6 = plan6;
                skipSettings.planCode12 = plan12;
                skipLive.postValue(skipSettings);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Sends the service's requestSubsCancel while active.
     */
    void resetCore() {
        try {
            if (!serviceActive) {
                return;
            }

            ISttService core = MyApp.getService();
            core.requestSubsCancel();
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Turns a change notification from the service into targeted updates. Until initialized, only
     * the state bits are acted on. Record, selection and user bits refresh the cached items named
     * in subIds and users; the reload bits for records and users take precedence over a plain
     * re-notify. Per-channel LiveData are touched only when slotId is not 0, then channel list,
     * groups, loading, banners and plan settings reload as their bits ask. Example: flags 0x400000
     * | 0x20000 for slot 3 with subIds [12] refreshes record 12 and reloads the user list.
     */
    public void onCoreChanged(int flags, final int slotId, ArrayList<Integer> users, ArrayList<Integer> subIds) {
        // Service state changed (0x41): full reload the first time, state only afterwards
        if ((flags & 0x41) != 0) {
            if (initialized) {
                refreshAppState();
            } else {
                reloadAll();
            }
        }

        if (!initialized) {
            return;
        }

        boolean recordsChanged = false;
        boolean usersChanged = false;

        // Flag 0x400000: records updated
        if ((flags & 0x400000) != 0 && subIds != null) {
            for (int recordId : subIds) {
                // force re-reads an existing record; an unknown one is fetched and cached.
                RecordItem record = getOrCreateRecord(slotId, recordId, true);
                if (record != null) {
                    int userId = record.replyToId;
                    // The sender is refreshed too; usersChanged is set only when this record is
                    // that user's last record, because the user's hash includes its last record's
                    // hash.
                    if (userId > 0) {
                        UserItem user = getOrCreateUser(slotId, userId, true);
                        if (user != null && user.lastRecordId == recordId) {
                            usersChanged = true;
                        }
                    }
                    Integer selected = (Integer) selectedRecordLive.getValue();
                    // The selection is cleared for this record when its status bit 0x1 is clear
                    // and flag 0x200 is set.
                    if (selected != null && selected == recordId
                            && (record.status & 1) == 0 && (record.flags & 0x200) != 0) {
                        selectedRecordLive.setValue(0);
                    }
                    recordsChanged = true;
                }
            }
        }

        // Flag 0x800000: record selection
        if ((flags & 0x800000) != 0 && subIds != null) {
            // Each positive id is published in turn, so the last one wins.
            for (int recordId : subIds) {
                if (recordId <= 0) {
                    continue;
                }
                selectedRecordLive.setValue(recordId);
            }
        }

        // Flag 0x200000: users updated
        boolean channelChanged = false;
        if ((flags & 0x200000) != 0 && users != null) {
            for (int userId : users) {
                UserItem user = getOrCreateUser(slotId, userId, true);
                if (user != null) {
                    // hasRecords rehashes the records sent by this user, since their hash includes
                    // the sender's name.
                    if (user.hasRecords()) {
                        recordsChanged = true;
                    }
                    channelChanged = true;
                    usersChanged = true;
                }
            }
        }

        // Full reloads requested by the service for records and users.
        boolean reloadRecords = (flags & 0x40000) != 0;
        boolean reloadUsers = (flags & 0x20000) != 0;

        boolean groupsChanged = false;
        // With a positive slot this pushes the UI state to the service and marks the channel and
        // the group list changed.
        if ((flags & 0x10000) != 0 && slotId > 0) {
            pushState();
            channelChanged = true;
            groupsChanged = true;
        }

        boolean channelsChanged = false;
        if ((flags & 0x10) != 0) {
            groupsChanged = true;
            channelsChanged = true;
        }

        // Flag 0x40 triggers setLoading; the state mask 0x41 includes it, so a state change
        // through that bit also republishes loading.
        boolean loadingChanged = (flags & 0x40) != 0;
        if ((flags & 0x80000) != 0) {
            groupsChanged = true;
        }
        boolean bannersChanged = (flags & 0x800) != 0;
        boolean skipChanged = (flags & 4) != 0;

        // Channel-level refresh
        if (slotId != 0) {
            // A forced re-read only when some user or the channel itself changed; the item is
            // still created if not cached.
            ChannelItem channel = getOrCreateChannel(slotId, channelChanged);

            MutableLiveData liveData = (MutableLiveData) channelLive.get(slotId);
            if (liveData != null && channelChanged) {
                liveData.setValue(channel);
            }

            MutableLiveData liveDatae = (MutableLiveData) recordListLive.get(slotId);
            if (liveDatae != null) {
                if (reloadRecords) {
                    loadRecords(slotId);
                } else if (recordsChanged) {
                    liveDatae.setValue(liveDatae.getValue());
                }
            }

            MutableLiveData liveDatag = (MutableLiveData) userListLive.get(slotId);
            if (liveDatag != null) {
                if (reloadUsers) {
                    loadUsers(slotId);
                } else if (usersChanged) {
                    liveDatag.setValue(liveDatag.getValue());
                }
            }
        }

        // Global refresh
        if (channelsChanged) {
            // Global reloads run after the per-channel updates.
            loadChannels();
        }

        if (groupsChanged) {
            loadGroups();
        }

        if (loadingChanged) {
            setLoading();
        }

        if (bannersChanged) {
            loadBanners();
        }

        if (skipChanged) {
            loadSkipSettings();
        }
    }

    void setBaseScreen(String screen) {
        baseScreen = screen;
    }

    boolean isAdminMode() {
        return adminMode;
    }

    void setLaunchIntent(Intent intent) {
        launchIntent = intent;
    }

    boolean isListenAllowed() {
        return listenAllowed;
    }

    void markSkipShown() { lastSkipShownTime = System.currentTimeMillis(); }

    boolean isCanRecord() {
        return canRecord;
    }

    /**
     * Event name queued by loadBanners for each newly seen banner code.
     */
    public static final String FIREBASE_BANNINFO = "stt_banner";

    /**
     * A screen already waiting is replaced; the loss is logged with its TYPE.
     */
    void setPendingScreen(Bundle bundle) {
        if (pendingScreen != null) {
            MyApp.logError("SttMyViewModel", new Exception("Lost pending screen: " + pendingScreen.getString("TYPE", "")));
        }
        pendingScreen = bundle;
    }

    /**
     * Returns the service's removeOldTokens result for the slot and timestamp.
     */
    boolean setChannelTimestamp(int slotId, long timestamp) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) {
                return core.removeOldTokens(slotId, timestamp);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return false;
    }

    /**
     * Stored and sent to the service at once. If the transport is down the send returns false, and
     * reloadAll sends the stored mode later.
     */
    void setDayNightMode(int mode) {
        try {
            SharedPreferences.Editor editor = MyApp.getInstance().getApplicationContext()
                    .getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit();
            dayNightMode = mode;
            editor.putInt("dn", mode);
            editor.apply();
            setCoreOption("OptDayNight", dayNightMode);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Returns the slot from the service; a positive slot reloads the channel list, other values
     * are returned without a reload. -1 means no active transport or an error.
     */
    int createChannelFrom(Bundle bundle) {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                int slot = core.createGroup(bundle);
                if (slot > 0) {
                    loadChannels();
                }
                return slot;
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }

        return -1;
    }

    /**
     * Re-sets the same map so observers redraw.
     */
    void refreshBanners() {
        bannersLive.setValue((SparseArray) bannersLive.getValue());
    }

    /**
     * Same store-then-send as setDayNightMode, under "or".
     */
    void setOrientationMode(int orientation) {
        try {
            SharedPreferences.Editor editor = MyApp.getInstance().getApplicationContext()
                    .getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit();
            orientationMode = orientation;
            editor.putInt("or", orientation);
            editor.apply();
            setCoreOption("OptOrientation", orientationMode);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Asks the service to refresh the slot.
     */
    void setChannelStatus(int slotId) {
        try {
            ISttService core = MyApp.getService();
            if (core != null) { core.requestRefresh(slotId); }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * False until a list with at least two channels has been published.
     */
    boolean hasMultipleChannels() {
        List channels = (List) channelsLive.getValue();
        return channels != null && channels.size() > 1;
    }

    /**
     * Same store-then-send as setDayNightMode, under "tbb".
     */
    void setTalkButtonBehavior(int behavior) {
        try {
            SharedPreferences.Editor editor = MyApp.getInstance().getApplicationContext()
                    .getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit();
            talkButtonBehavior = behavior;
            editor.putInt("tbb", behavior);
            editor.apply();
            setCoreOption("OptTalkButtonBehavior", talkButtonBehavior);
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    /**
     * Asks the service to refresh its network while the transport is active.
     */
    void flushCore() {
        try {
            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                core.refreshNetwork();
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
    }

    boolean isAutoClose() {
        return autoCloseEnabled;
    }

    void setRatingTime(long ts) {
        ratingRequestTime = ts;
    }

    boolean getOptionBool(String key) {
        return loadOptionBool(key, false);
    }

    boolean isTalking() {
        return pttState != 0;
    }

    /**
     * Boolean counterpart of loadOptionInt; the false fallback cannot be told apart from a real
     * false, and it is not cached.
     */
    boolean loadOptionBool(String key, boolean force) {
        boolean value = false;
        try {
            if (!force && prefCache.containsKey(key)) {
                return prefCache.getBoolean(key);
            }

            ISttService core = MyApp.getService();
            if (core != null && core.isTransportActive()) {
                value = core.getBoolParam(key);

                prefCache.putBoolean(key, value);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return value;
    }

    /**
     * These helpers each test one of primaryFlags' low three bits; applyAudioLimit reads all three
     * together.
     */
    boolean hasFlagOne() {
        return (primaryFlags & 1) != 0;
    }

    void setRectValue(Rect rect) {
        rectLive.setValue(rect);
    }

    /**
     * An empty array when the service is inactive or the call throws.
     */
    SttParcelables.BtDevice[] getBluetoothDevices() {
        SttParcelables.BtDevice[] items = new SttParcelables.BtDevice[0];
        try {
            if (!serviceActive) {
                return items;
            }
            ISttService svc = MyApp.getService();
            items = svc.getBtDevices();
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return items;
    }

    boolean hasFlagTwo() {
        return (primaryFlags & 2) != 0;
    }

    void setAutoGainRecording() {
        autoGainEnabled = true;
    }

    ChannelItem getChannel(int id) {
        return getOrCreateChannel(id, false);
    }

    boolean hasFlagFour() {
        return (primaryFlags & 4) != 0;
    }

    /**
     * Returns the cached item, building it from the service on a miss. While the service is
     * inactive only the cache is consulted, so the result may be null. A cached item is re-read
     * when force is set or its code is still null, meaning its settings were never loaded. A miss
     * the service doesn't know either stays uncached and returns null.
     */
    ChannelItem getOrCreateChannel(int slotId, boolean force) {
        ChannelItem group = (ChannelItem) channelCache.get(slotId);
        try {
            if (!serviceActive) {
                return group;
            }

            if (group == null) {
                SttChannel channel = MyApp.getService().getGroup(slotId);
                if (channel != null) {
                    group = new ChannelItem(slotId);
                    channelCache.put(slotId, group);
                    group.applyChannel(channel);
                }
            } else if (force || group.code == null) {
                group.applyChannel(null);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return group;
    }

    boolean isTalkButtonSingle() {
        return talkButtonBehavior == 1;
    }

    /**
     * Returns the cached record, building it from the channel's openSubChannel on a miss. The
     * per-channel array is created first, even when nothing is found. While the service is
     * inactive only the cache answers; force re-reads an existing record through applyRecord.
     */
    RecordItem getOrCreateRecord(int channelId, int id, boolean force) {
        SparseArray items = (SparseArray) recordCache.get(channelId);
        if (items == null) {
            items = new SparseArray();
            recordCache.put(channelId, items);
        }

        RecordItem entry = (RecordItem) items.get(id);
        try {
            if (!serviceActive) {
                return entry;
            }

            if (entry == null) {
                SttChannel destination = MyApp.getService().getGroup(channelId);
                if (destination != null) {
                    SttRecord inner = destination.openSubChannel(id);
                    if (inner != null) {
                        entry = new RecordItem(id);
                        items.put(id, entry);
                        entry.applyRecord(inner);
                    }
                }
            } else if (force) {
                entry.applyRecord(null);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return entry;
    }

    boolean isConnected() {
        return serviceActive;
    }

    /**
     * Same lookup scheme as getOrCreateRecord, for users, via the session's getUserById.
     */
    UserItem getOrCreateUser(int channelId, int userId, boolean force) {
        // The per-channel array is created before the lookup, so inactive or failed lookups still
        // leave an empty array behind.
        SparseArray items = (SparseArray) userCache.get(channelId);
        if (items == null) {
            items = new SparseArray();
            userCache.put(channelId, items);
        }

        UserItem entry = (UserItem) items.get(userId);
        try {
            if (!serviceActive) {
                return entry;
            }

            if (entry == null) {
                SttChannel aliasManager = MyApp.getService().getGroup(channelId);
                if (aliasManager != null) {
                    SttUser fromAlias = aliasManager.getUserById(userId);
                    if (fromAlias != null) {
                        entry = new UserItem(userId);
                        items.put(userId, entry);
                        entry.applyUser(fromAlias);
                    }
                }
            } else if (force) {
                entry.applyUser(null);
            }
        } catch (Exception e) {
            MyApp.logError("SttMyViewModel", e);
        }
        return entry;
    }

    /**
     * Whether enough time passed since lastPromptTime: two minutes while primaryFlags is 0, five
     * minutes otherwise. A future time resets to 0. Example: flags 0 and a prompt three minutes
     * ago gives 180,000 > 120,000, true.
     */
    boolean isSyncDue() {
        if (!serviceActive) return false;
        long now = System.currentTimeMillis();
        if (lastPromptTime > now) lastPromptTime = 0;
        long deadline = primaryFlags == 0 ? 120000 : 300000;
        return now - lastPromptTime > deadline;
    }

    /**
     * Plan and product codes plus the service's plan state, held in one mutable object shared
     * through skipLive.
     */
    static class SkipSettings {
        String productCode = null;
        String planCode = null;
        String planCode3 = null;
        String planCode6 = null;
        String planCode12 = null;
        int state = 0;

        // Values are shown in HTML, so spaces must not break
        String getProductCodeHtml() {
            // A null code shows "?"; the pattern matches only plain spaces.
            return productCode == null ? "?" : productCode.replaceAll(" ", "&nbsp;");
        }

        String getPlanCodeHtml() {
            return planCode == null ? "?" : planCode.replaceAll(" ", "&nbsp;");
        }

        String getPlanCode12Html() {
            return planCode12 == null ? "?" : planCode12.replaceAll(" ", "&nbsp;");
        }

        String getPlanCode3Html() {
            return planCode3 == null ? "?" : planCode3.replaceAll(" ", "&nbsp;");
        }

        String getPlanCode6Html() {
            return planCode6 == null ? "?" : planCode6.replaceAll(" ", "&nbsp;");
        }
    }

    /**
     * A group found by the service's search. Its id is the guid's hashCode, so two guids with the
     * same hash share an id; capacity and joinMode go into contentHash with the id and label.
     */
    static class GroupItem extends ListItem {
        final String groupId;
        final String groupLabel;
        final int capacity;
        final int joinMode;

        GroupItem(SttParcelables.FoundGroup group) {
            type = 6;

            id = group.guid.hashCode();
            groupId = group.guid;
            groupLabel = group.name;
            capacity = group.capacity;
            joinMode = group.joinMode;

            final int prime = 31;
            int result = 17;
            result = prime * result + id;

            result = prime * result + groupLabel.hashCode();
            result = prime * result + capacity;
            result = prime * result + joinMode;

            contentHash = result;
        }

        /**
         * joinMode 0 shows the join-allowed text; any other value shows the already-in text.
         */
        String getGroupLabel() {
            Resources res = MyApp.getAppResources();
            return res.getString(R.string.vox_group_item, groupLabel,
                    res.getString(joinMode == 0 ? R.string.str_search_join_allowed : R.string.str_search_already_in));
        }
    }

    /**
     * Base for every list entry. equals compares type, id and contentHash, and hashCode returns
     * contentHash, so subclasses must recompute contentHash after any displayed field changes or
     * the change stays invisible to equality checks.
     */
    static abstract class ListItem {
        int getId() {
            return id;
        }

        int getType() {
            return type;
        }

        int type = -1;

        int id = 0;

        volatile int contentHash = 0;

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ListItem && type == ((ListItem) obj).type && id == ((ListItem) obj).id &&
                    contentHash == ((ListItem) obj).contentHash;
        }

        @Override
        public int hashCode() {
            return contentHash;
        }
    }

    /**
     * id keeps only the low 32 bits of the address; contentHash combines id and port.
     */
    static class PeerItem extends ListItem {
        long peerAddress;
        int peerPort;

        PeerItem(long peerAddress, int peerPort) {
            type = 0;

            id = (int) peerAddress;
            this.peerAddress = peerAddress;
            this.peerPort = peerPort;

            final int prime = 31;
            int result = 17;

            result = prime * result + id;
            result = prime * result + this.peerPort;
            contentHash = result;
        }
    }

    /**
     * Inner class so it can reach the model's caches, LiveData and needsRefresh. applyChannel
     * fills the fields from the service; most actions below fetch the channel again by id and do
     * nothing when the service or channel is missing.
     */
    class ChannelItem extends ListItem {

        String code;
        String label;
        String tag;
        boolean enabledHere;
        boolean operational;
        boolean secured;
        boolean accessDenied;
        boolean enabled;
        boolean primary;
        boolean outOfHome;
        boolean premiumGroup;
        boolean starred;
        boolean selectedFlag;
        int colorIndex;
        int activeCount;
        int speakerMode;
        int onlineCount;
        int lastSeenIndex;
        int pendingNotices;
        long lastActivityTime;
        int serverId = -1;
        long serverVersion = -1;
        int flags = 0;
        /**
         * Minutes since lastActivityTime, pinned at 60 once an hour has passed.
         */
        volatile int minutesSinceActive = 0;
        volatile boolean isCurrent = false;
        volatile int activeUserId = 0;
        volatile boolean forceRefresh = false;
        volatile int activeRecordId = 0;
        volatile Parcelable scrollState = null;
        volatile int selectionCount = 0;
        /**
         * ActivityMain.canSendAudio's audio limit. The core reports a reached limit as the group's
         * AudioLimit banner (2178) and no allowance: a group send has one (audioQuota 1), and none
         * is left once the banner is up. Premium is the app's plus, subscription or trial.
         */
        boolean isPremium, hasAudioLimit;
        int audioQuota = 1, audioLeft = 1;
        /** The group's enabled mode: 0 off, 1 always, 2 on home networks (its "Enabled" option). */
        int enabledMode;

        ChannelItem(int id) {
            type = 3;

            this.id = id;
        }

        /**
         * Re-applies the channel only when matchesName accepts the name and password.
         */
        void updateCredentials(String name, String pass) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    if (channel.matchesName(name, pass))
                        applyChannel(channel);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Returns the record from the channel's startTalk, or null.
         */
        SttRecord getRecordAt(int seq, int major) {
            try {
                ISttService core = MyApp.getService();
                if (core != null) {
                    SttChannel channel = core.getGroup(id);
                    if (channel != null) {
                        return channel.startTalk(seq, major);
                    }
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        /**
         * After start here, or stop and pause below, the channel is re-applied so the item
         * reflects its new state.
         */
        void syncChannel() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel ch = core.getGroup(id);
                if (ch != null) {
                    ch.start();

                    applyChannel(ch);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void resetChannel() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel ch = core.getGroup(id);
                if (ch != null) {
                    ch.stop();

                    applyChannel(ch);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void markChannelRead() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel ch = core.getGroup(id);
                if (ch != null) {
                    ch.pause();

                    applyChannel(ch);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Unlike its neighbours, this does not re-apply the channel afterwards.
         */
        void clearUnread() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.undoAutoplayFix();
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Walks only records in the published list; cleared records are rehashed and the list
         * notified once.
         */
        void clearSelectedRecords() {
            MutableLiveData icl = (MutableLiveData) recordListLive.get(id);
            List is = icl != null ? (List) icl.getValue() : null;

            if (is != null) {
                boolean selected = false;
                for (RecordItem i : (List<RecordItem>) is) {
                    if (i.isSelected) {
                        i.isSelected = false;
                        i.updateHash();
                        selected = true;
                    }
                }

                if (selected) {
                    icl.setValue(icl.getValue());
                }
            }
        }

        void addHomeNet(String ssid) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.addHomeNet(ssid);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Marks as active the user whose last record is newest among users with a record under 6
         * minutes old, but only when that record is private, still under 6 minutes and the user is
         * online; otherwise no user is active. Example: two online users whose private last
         * records are 2 and 4 minutes old: the one with the later sentTime wins.
         */
        void selectActiveUser() {
            MutableLiveData liveData = (MutableLiveData) userListLive.get(id);
            if (liveData == null) {
                return;
            }

            List users = (List) liveData.getValue();
            if (users == null) {
                return;
            }

            RecordItem lastMsg = null;
            UserItem lastUser = null;

            // Find the user with the newest recent record
            for (Object obj : users) {
                UserItem user = (UserItem) obj;
                // pttAge is the last record's minutesAgo, copied by UserItem.isRecent.
                if (user.pttAge >= 6 || user.lastRecordId <= 0) {
                    continue;
                }

                RecordItem item = user.getLastRecord();
                // On equal sentTime the user found first stays.
                if (item == null || lastMsg != null && item.sentTime <= lastMsg.sentTime) {
                    continue;
                }

                lastMsg = item;
                lastUser = user;
            }

            setActiveUser(lastMsg != null && lastUser != null && lastMsg.isPrivate &&
                    lastMsg.minutesAgo < 6 && lastUser.online ? lastUser.id : 0, true);
        }

        /**
         * Hashes the numeric state shown for the channel. The boolean fields derive from flags and
         * are covered by it; label, code, isCurrent and scrollState are not part of the hash, and
         * serverVersion is truncated to int.
         */
        void updateHash() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + serverId;
            result = 31 * result + (int) serverVersion;
            result = 31 * result + flags;
            result = 31 * result + colorIndex;
            result = 31 * result + activeCount;
            result = 31 * result + speakerMode;
            result = 31 * result + onlineCount;
            result = 31 * result + lastSeenIndex;
            result = 31 * result + pendingNotices;
            contentHash = result;
        }

        /**
         * Recomputes minutesSinceActive. Between 0 and 59 it raises the model's needsRefresh and
         * returns true; a negative value from a future time, or anything over an hour, pins it at
         * 60. Example: activity 125 seconds ago gives 2.
         */
        boolean isRecentlyActive() {
            minutesSinceActive = (int) ((System.currentTimeMillis() - lastActivityTime) / 60000L);
            if (minutesSinceActive < 60 && minutesSinceActive >= 0) {
                needsRefresh = true;
                return true;
            }

            minutesSinceActive = 60;
            return false;
        }

        /**
         * 0 with no member online. 1 only when members are online, starred, not a premium group
         * and lastSeenIndex is at most 0. Every other case with members online gives 2.
         */
        int getNotificationLevel() {
            int level = onlineCount > 0 ? 1 : 0;
            return level != 0 && (premiumGroup || !starred || lastSeenIndex > 0) ? 2 : level;
        }

        /**
         * Asks the service's channel object to clear its cache.
         */
        void refreshFromCore() {
            try {
                ISttService core = MyApp.getService();
                SttChannel channel = core.getGroup(id);
                if (channel != null)
                    channel.clearCache();
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * The channel's extras, or null.
         */
        Bundle getChannelDetails() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return null;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    return channel.getExtras();
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        /**
         * Returns true once the channel's deleteGroup has been called; false without a service or
         * channel, or on error.
         */
        boolean joinChannel() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return false;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.deleteGroup();
                    return true;
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return false;
        }

        /**
         * Gathers the ids of every selected record in the channel's cache, not only the published
         * list, and passes them as an int array to the channel's containsAll; nothing is sent when
         * none is selected.
         */
        void sendSelectedRecords() {
            try {
                SparseArray records = (SparseArray) recordCache.get(id);
                if (records == null) {
                    return;
                }

                ArrayList recordIds = new ArrayList();

                for (int i = 0; i < records.size(); i++) {
                    RecordItem msg = (RecordItem) records.valueAt(i);
                    if (msg.isSelected) {
                        recordIds.add(Integer.valueOf(msg.id));
                    }
                }

                if (recordIds.isEmpty()) {
                    return;
                }

                ISttService core = MyApp.getService();
                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.containsAll(ArrayUtils.toPrimitive((Integer[]) recordIds.toArray(new Integer[0])));
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Uses the channel's getCount as the id of its latest record; 0 or less means none.
         */
        RecordItem getLatestRecord() {
            try {
                if (!serviceActive) {
                    return null;
                }

                ISttService core = MyApp.getService();
                SttChannel channel = core.getGroup(id);
                if (channel == null) {
                    return null;
                }

                int lastId = channel.getCount();
                if (lastId <= 0) {
                    return null;
                }

                return getOrCreateRecord(id, lastId, false);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        /**
         * The channel's getNames, or null.
         */
        String[] getChannelMembers() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return null;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    return channel.getNames();
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        /**
         * -2 without a service, -3 when the channel is missing or the call throws; otherwise the
         * channel's int for the code.
         */
        int getPermissionLevel(String code) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return -2;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    return channel.getInt(code);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return -3;
        }

        /**
         * Prepends the app's fixed invitation address, with the descriptor as its d parameter;
         * null when there is no service, channel or descriptor.
         */
        String getInvitationLink(boolean mode) {
            try {
                ISttService core = MyApp.getService();
                if (core != null) {
                    SttChannel channel = core.getGroup(id);
                    String descriptor = channel != null ? channel.describe(mode) : null;

                    if (descriptor != null) {
                        descriptor = "https://sysaren.app/Invitation?d=" + descriptor;
                    }
                    return descriptor;
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        String getStringSetting(String key) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return null;
                }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    return channel.getValue(key);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return null;
        }

        /**
         * Unmarks the previous active record and marks the new one, rehashing both so equality
         * sees the change, then stores the id. The record list is re-notified only when active is
         * true; removeRecord passes false. An id of 0 only unmarks.
         */
        void setActiveRecord(int recordId, boolean active) {
            if (activeRecordId > 0) {
                RecordItem current = getOrCreateRecord(id, activeRecordId, false);
                if (current != null) {
                    current.isCurrent = false;
                    current.updateHash();
                }
            }
            if (recordId > 0) {
                RecordItem current = getOrCreateRecord(id, recordId, false);
                if (current != null) {
                    current.isCurrent = true;
                    current.updateHash();
                }
            }
            activeRecordId = recordId;

            if (active) {
                MutableLiveData en = (MutableLiveData) recordListLive.get(id);
                if (en != null) {
                    en.setValue(en.getValue());
                }
            }
        }

        /**
         * Same swap as setActiveRecord, for users, but the user list is always notified;
         * forceRefresh keeps the active argument.
         */
        void setActiveUser(int userId, boolean active) {
            if (activeUserId > 0) {
                UserItem current = getOrCreateUser(id, activeUserId, false);
                if (current != null) {
                    current.isCurrentUser = false;
                    current.updateHash();
                }
            }
            if (userId > 0) {
                UserItem current = getOrCreateUser(id, userId, false);
                if (current != null) {
                    current.isCurrentUser = true;
                    current.updateHash();
                }
            }
            activeUserId = userId;
            forceRefresh = active;

            MutableLiveData frag = (MutableLiveData) userListLive.get(id);
            if (frag != null) {
                frag.setValue(frag.getValue());
            }
        }

        /**
         * Asks the channel to reset its notifications.
         */
        void resetNotifications() {
            try {
                ISttService core = MyApp.getService();
                SttChannel channel = core.getGroup(id);
                if (channel != null)
                    channel.resetNotifications();
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void declineHomeNet(String ssid) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.declineHomeNet(ssid);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void removeHomeNet(String ssid) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    channel.removeHomeNet(ssid);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Re-applies the channel only when setFlag reports success; the int and long variants
         * below follow the same rule.
         */
        void setChannelOption(String key, boolean value) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null && channel.setFlag(key, value)) {
                    applyChannel(channel);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void setChannelIntOption(String key, int value) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return; }

                SttChannel channel = core.getGroup(id);
                if (channel != null && channel.setInt(key, value)) {
                    applyChannel(channel);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        boolean setChannelLongOption(String key, long value) {
            boolean outcome = false;
            try {
                ISttService core = MyApp.getService();
                if (core == null) { return false; }

                SttChannel channel = core.getGroup(id);
                if (channel != null) {
                    outcome = channel.refreshEntry(key, value);

                    if (outcome) {
                        applyChannel(channel);
                    }
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
            return outcome;
        }

        /**
         * scrollState is not in the hash; re-setting the LiveData value notifies observers anyway.
         */
        void setScrollState(Parcelable state) {
            this.scrollState = state;

            MutableLiveData liveData = (MutableLiveData) channelLive.get(id);
            if (liveData != null) {
                liveData.setValue((ChannelItem) liveData.getValue());
            }
        }

        /**
         * Banner keys carry the channel id above the low 12 bits and the banner code in them, the
         * layout loadBanners splits with MyApp.getLowBits12. Example: channel 5 looks up (5 << 12)
         * | 2178 = 20480 + 2178 = 22658. isPremium is set when any of primaryFlags' low three bits
         * is set.
         */
        void applyAudioLimit() {
            SparseArray banners = (SparseArray) bannersLive.getValue();
            hasAudioLimit = banners != null && banners.indexOfKey((id << 12) | 2178) >= 0;
            audioLeft = hasAudioLimit ? 0 : 1;
            isPremium = (primaryFlags & 7) != 0;
        }

        /**
         * Copies the channel's numbers and flags from the service, fetching it by id when null is
         * passed, and derives the boolean fields from the flag bits. Names are reloaded only when
         * the server copy changed; then the age is recomputed, the channel's users rehashed and
         * finally its own hash taken. updateHash runs even when the channel could not be found.
         */
        void applyChannel(SttChannel channel) {
            try {
                if (channel == null) {
                    channel = MyApp.getService().getGroup(id);
                }

                if (channel != null) {
                    SttParcelables.ChannelData0 stats = channel.getChannelInfo();

                    flags = stats.flags;
                    // 262146 is 0x40002, so either bit 1 or bit 18 marks the channel secured.
                    secured = (flags & 262146) != 0;

                    accessDenied = (flags & 8192) != 0;
                    enabled = (flags & 1) != 0;
                    enabledHere = (flags & 256) != 0;
                    operational =  (524288 & flags) != 0;

                    primary = (flags & 512) != 0;
                    outOfHome = (flags & 2048) != 0;
                    premiumGroup = (flags & 4096) != 0;
                    starred = (flags & 16384) != 0;

                    selectedFlag = (flags & 4) != 0;
                    lastActivityTime = stats.lastActivityTime;
                    onlineCount = stats.onlineCount;

                    lastSeenIndex = stats.lastSeenIndex;
                    pendingNotices = stats.pendingNotices;
                    colorIndex = stats.colorIndex;
                    activeCount = stats.activeCount;

                    speakerMode = stats.speakerMode;
                    applyAudioLimit();
                    enabledMode = channel.getInt("Enabled");
                    // Names only need reloading when the server copy changed
                    if (id == 0 || serverId != stats.serverId ||
                            serverVersion != stats.version) {
                        serverId = stats.serverId;
                        serverVersion = stats.version;
                        SttParcelables.ChannelData1 url = channel.getChannelSettings();

                        // The item's id is replaced with the id from the settings.
                        id = url.id;
                        code = url.code;
                        label = url.label;
                        tag = url.tag;
                    }

                    // The age is computed first, then users are rehashed, because the user hash
                    // includes this channel's premiumGroup and starred fields.
                    isRecentlyActive();

                    refreshUsersFor(id);
                }

                updateHash();
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }
    }

    /**
     * text must not be null because its hash is taken in the constructor.
     */
    static class LabelItem extends ListItem {
        String text;

        LabelItem(int id, String text) {
            type = 4;

            this.id = id;
            this.text = text;

            final int prime = 31;
            int result = 17;
            result = prime * result + id;
            result = prime * result + this.text.hashCode();
            contentHash = result;
        }
    }

    /**
     * Inner class like ChannelItem; applyRecord fills it from the service and isRecent keeps
     * minutesAgo current.
     */
    class RecordItem extends ListItem {
        int channelId, replyToId, deliveryState, priority, flags;
        long sentTime, receivedTime, durationMs;
        int status;
        boolean incoming, isPrivate, bookmarked, unheard;
        volatile int minutesAgo = 0;
        volatile boolean isCurrent = false;

        volatile boolean isSelected = false;
        long lastUpdated = 0;

        RecordItem(int id) {
            type = 1;

            this.id = id;
        }

        /**
         * Combines every displayed field. The sender's name is included so renaming the sender
         * changes the record, and minutesAgo so a new age text makes the record unequal to its
         * earlier state. Longs are folded the way Long.hashCode folds them.
         */
        void updateHash() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + replyToId;
            result = 31 * result + status;
            result = 31 * result + deliveryState;
            result = 31 * result + priority;
            result = 31 * result + (int) (sentTime ^ (sentTime >>> 32));
            result = 31 * result + (int) (receivedTime ^ (receivedTime >>> 32));
            result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
            result = 31 * result + flags;
            // isCurrent adds 1 and isSelected 2, so the four combinations give distinct offsets 0
            // to 3.
            result = 31 * result + (isCurrent ? 1 : 0) + (isSelected ? 2 : 0);
            if (replyToId > 0) {
                UserItem user = getSenderUser();
                if (user != null && user.name != null) {
                    result = 31 * result + user.name.hashCode();
                }
            }

            result = 31 * result + minutesAgo;
            contentHash = result;
        }

        /**
         * Minutes since receivedTime, with the same pinning to 60 and needsRefresh rule as
         * ChannelItem.isRecentlyActive.
         */
        boolean isRecent() {
            minutesAgo = (int) ((System.currentTimeMillis() - receivedTime) / 60000L);
            if (minutesAgo < 60 && minutesAgo >= 0) {
                needsRefresh = true;
                return true;
            }

            minutesAgo = 60;
            return false;
        }

        ChannelItem getChannelItem() {
            return getChannel(channelId);
        }

        /**
         * Builds a text description of the record. Time is relative while status is non-zero or
         * the record is under 6 minutes old: 3 minutes gives the n-minutes-ago text with 3, 0 the
         * just-received or just-sent text; otherwise sentTime is formatted. Unset markers
         * contribute empty strings, and the fifth format argument is always empty.
         */
        String buildDescription(Context context) {
            Resources res = context.getResources();
            boolean relative = status != 0 || minutesAgo < 6;

            String unheardString = unheard ? res.getString(R.string.vox_record_unheard) : "";
            String privateString = isPrivate ? res.getString(R.string.vox_record_private) : "";
            String currString = isCurrent ? res.getString(R.string.vox_record_current_message) : "";
            String selString = this.isSelected ? res.getString(R.string.vox_record_selected) : "";
            String bookmStr =  bookmarked ? res.getString(R.string.vox_record_bookmarked) : "";
            String durationString =  durationMs > 0 ? res.getString(R.string.vox_record_duration, MyApp.formatHumanDuration(context, durationMs)) : "";
            String sendDatetime = relative ? (
                    minutesAgo > 0 ? res.getString(incoming ? R.string.str_received_n_min_ago : R.string.str_sent_n_min_ago, Integer.valueOf(minutesAgo)) :
                            res.getString(incoming ? R.string.str_just_received : R.string.str_just_sent)
            ) : MyApp.formatDate(MyApp.getInstance(), sentTime);
            UserItem from = getSenderUser();
            String username = from != null ? from.name : "";

            return res.getString(R.string.vox_record_item,
                    sendDatetime, unheardString,
                    incoming ? res.getString(R.string.vox_record_incoming, username) :
                            (isPrivate ? res.getString(R.string.vox_record_outgoing_private, username) : res.getString(R.string.vox_record_outgoing)),
                    privateString, "", currString, selString, bookmStr, durationString);
        }

        /**
         * States 1 and 2 share the in-progress text; any state outside 1 to 5 gives an empty
         * string.
         */
        String getDeliveryText() {
            String text = "";

            switch (deliveryState) {
                case 1:
                case 2:
                    text = MyApp.getAppResources().

                            getString(R.string.vox_record_delivery_in_progress);
                    break;

                case 3:
                    text = MyApp.getAppResources().
                            getString(R.string.vox_record_delivered_unheard);
                    break;

                case 4:
                    text = MyApp.getAppResources().
                            getString(R.string.vox_record_delivered);
                    break;

                case 5:
                    text = MyApp.getAppResources().
                            getString(R.string.vox_record_delivery_failed);
                    break;
            }
            return text;
        }

        /**
         * Shorter form of buildDescription with the delivery text; UserItem.getStatusText embeds
         * it.
         */
        String buildSummary() {
            Resources res = MyApp.getAppResources();
            String sendDatetime = getTimeText();
            String unheardString = unheard ? res.getString(R.string.vox_record_unheard) : "";
            String privateString = isPrivate ? res.getString(R.string.vox_record_private) : "";
            String deliverStr =  getDeliveryText();
            UserItem from = getSenderUser();
            String username = from != null ? from.name : "";

            return res.getString(R.string.vox_record_item2,
                    sendDatetime, unheardString,
                    incoming ? res.getString(R.string.vox_record_incoming, username) :
                            (isPrivate ? res.getString(R.string.vox_record_outgoing_private, username) : res.getString(R.string.vox_record_outgoing)),
                    privateString, deliverStr);
        }

        /**
         * The absolute branch picks today, yesterday or a short date and time.
         */
        String getTimeText() {
            Resources res = MyApp.getAppResources();

            boolean relative = status != 0 || minutesAgo < 6;
            return relative ? (
                    minutesAgo > 0 ? res.getString(incoming ? R.string.str_received_n_min_ago : R.string.str_sent_n_min_ago, Integer.valueOf(minutesAgo)) :
                            res.getString(incoming ? R.string.str_just_received : R.string.str_just_sent)
            ) : (
                    MyApp.isToday(sentTime) ? res.getString(R.string.str_today_at, MyApp.formatDate(MyApp.getInstance(), sentTime)) :
                            MyApp.isYesterday(sentTime) ? res.getString(R.string.str_yesterday_at, MyApp.formatDate(MyApp.getInstance(), sentTime)) :
                                    MyApp.formatDateTimeShort(MyApp.getInstance(), sentTime));
        }

        /**
         * replyToId is the sender's user id; 0 or less means no sender.
         */
        UserItem getSenderUser() {
            return replyToId > 0 ? getOrCreateUser(channelId, replyToId, false) : null;
        }

        void setHighlighted(boolean highlighted) {
            ChannelItem channel = getChannel(channelId);
            if (channel != null) {
                channel.setActiveRecord(highlighted ? id : 0, true);
            }
        }

        /**
         * Calls startPlayback with the code on the record's service object while the transport is
         * active.
         */
        void setRecordLabel(int code) {
            try {
                ISttService core = MyApp.getService();
                if (core == null || !core.isTransportActive()) {
                    return;
                }

                SttChannel channel = core.getGroup(channelId);
                if (channel != null) {
                    SttRecord stream = channel.openSubChannel(id);
                    if (stream != null) {
                        stream.startPlayback(code);
                    }
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void resendRecord() {
            try {
                ISttService core = MyApp.getService();
                if (core == null || !core.isTransportActive()) {
                    return;
                }

                SttChannel channel = core.getGroup(channelId);
                if (channel != null) {
                    SttRecord stream = channel.openSubChannel(id);
                    if (stream != null) {
                        stream.isRecording();
                    }
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Marks the record as the channel's active record without notifying, then calls
         * toggleFlagged on its service object.
         */
        void removeRecord() {
            ChannelItem channel = getChannel(channelId);
            if (channel != null) {
                channel.setActiveRecord(id, false);
            }

            try {
                ISttService core = MyApp.getService();
                if (core == null || !core.isTransportActive()) {
                    return;
                }

                SttChannel newGroup = core.getGroup(channelId);
                if (newGroup != null) {
                    SttRecord stream = newGroup.openSubChannel(this.id);
                    if (stream != null) {
                        stream.toggleFlagged();
                    }
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Selection toggles only for a whole-channel action or when the channel has pending
         * notices; the record is highlighted either way.
         */
        void toggleSelection(boolean wholeChannel) {
            ChannelItem channel = getChannel(channelId);
            if (channel == null) {
                return;
            }

            if (wholeChannel || channel.pendingNotices > 0) {
                isSelected = !isSelected;
            }
            setHighlighted(true);
        }

        /**
         * Copies the service record into the fields, fetching it when null is passed: flag bits 1,
         * 2, 4 and 8 give incoming, private, bookmarked and unheard, priority comes from
         * configCount, and isCurrent from the channel's activeRecordId. Then the age is recomputed
         * and the item rehashed; the rehash runs even when no record was found.
         */
        void applyRecord(SttRecord stream) {
            try {
                if (stream == null) {
                    SttChannel channel = MyApp.getService().getGroup(channelId);
                    if (channel != null) {
                        stream = channel.openSubChannel(id);
                    }
                }
                if (stream != null) {
                    SttParcelables.RecordData0 stats = stream.getRecord();

                    id = stats.recordId;
                    channelId = stats.channelId;
                    replyToId = stats.userId;
                    sentTime = stats.sentTime;

                    receivedTime = stats.playTimestamp;
                    durationMs = stats.duration;

                    status = stats.state;
                    deliveryState = stats.deliveryState;

                    priority = stats.configCount;
                    flags = stats.flags;
                    incoming = (flags & 1) != 0;

                    isPrivate = (flags & 2) != 0;
                    bookmarked = (flags & 4) != 0;
                    unheard = (flags & 8) != 0;

                    ChannelItem channel = getChannel(channelId);
                    if (channel != null) {
                        isCurrent = (channel.activeRecordId == id);
                    }

                    isRecent();
                }
                updateHash();
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }
    }

    /**
     * 527 is 31 × 17, the same seed and multiplier the other items use, with only the id added.
     */
    static class HeaderItem extends ListItem {
        HeaderItem(int id) {
            type = 5;

            this.id = id;

            contentHash = 527 + id;
        }
    }

    /**
     * Inner class; applyUser fills it and isRecent keeps pttAge and minutesIdle current.
     */
    class UserItem extends ListItem {
        int channelId;
        String name;
        String originalName;
        boolean online, hidden, admin, blocked, bot;
        int unheardCount;
        byte presence;
        long serverId = -1;
        int serverRevision = -1;
        long lastSeenTime = 0;
        int lastRecordId = 0;
        int lastRecordStatus = 0;
        int lastRecordType = 0;
        int role = 0;
        volatile int pttAge = 0;
        volatile int minutesIdle = 0;
        volatile boolean isCurrentUser = false;
        long userUpdatedTime = 0;

        UserItem(int id) {
            type = 2;

            this.id = id;
        }

        /**
         * This and the other mark methods each call the channel method of the matching name with
         * this user's id.
         */
        void markVisible() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(this.channelId);
                if (channel != null)
                    channel.isVisible(id);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void markLocked() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(this.channelId);
                if (channel != null)
                    channel.isLocked(id);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void markEnabled() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(this.channelId);
                if (channel != null)
                    channel.isEnabled(id);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        void markAvailable() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(this.channelId);
                if (channel != null)
                    channel.isAvailable(id);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Returns whether the hash changed, which refreshUsersFor uses to decide on a notify. The
         * last record's contentHash is folded in, so a change to that record carries over to its
         * sender, as do the channel's premiumGroup and starred. The flag weights 1, 2, 4, 8 and 16
         * keep every combination distinct; serverId is truncated to int.
         */
        boolean updateHash() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + (int) serverId;
            result = 31 * result + serverRevision;
            result = 31 * result + unheardCount;
            result = 31 * result + presence;
            result = 31 * result + role;
            result = 31 * result + lastRecordId;
            result = 31 * result + lastRecordStatus;
            result = 31 * result + lastRecordType;
            if (lastRecordId > 0) {
                RecordItem msg = getOrCreateRecord(channelId, lastRecordId, false);
                if (msg != null) {
                    result = 31 * result + msg.contentHash;
                }

            } else {
                result = 31 * result;
            }
            result = 31 * result + (int) (lastSeenTime ^ (lastSeenTime >>> 32));
            result = 31 * result + (hidden ? 1 : 0) + (admin ? 2 : 0) + (bot ? 4 : 0) + (isCurrentUser ? 8 : 0) + (blocked ? 16 : 0);
            result = 31 * result + pttAge;
            result = 31 * result + minutesIdle;
            ChannelItem channel = getChannelItem();
            if (channel != null) {
                result = 31 * result + (channel.premiumGroup ? 1 : 0);
                result = 31 * result + (channel.starred ? 1 : 0);
            } else {
                result = 31 * result;
            }

            boolean changed = contentHash != result;
            contentHash = result;
            return changed;
        }

        /**
         * pttAge copies the last record's minutesAgo, which that record's own isRecent must have
         * updated; a missing record pins it at 60. Online users pin minutesIdle at 60, offline
         * ones count minutes since lastSeenTime. Returns true, and raises needsRefresh, when
         * either age is under 60. Example: offline and last seen 10 minutes ago gives minutesIdle
         * 10 and true.
         */
        boolean isRecent() {
            boolean dirty = false;
            if (lastRecordId > 0) {
                RecordItem lastMsg = getOrCreateRecord(channelId, lastRecordId, false);
                if (lastMsg != null) {
                    pttAge = lastMsg.minutesAgo;

                    if (pttAge < 60 && pttAge >= 0) {
                        needsRefresh = true;
                        dirty = true;
                    }
                } else {
                    pttAge = 60;
                }
            } else {
                pttAge = 60;
            }

            if (online) {
                minutesIdle = 60;
            } else {
                minutesIdle = (int) ((System.currentTimeMillis() - lastSeenTime) / 60000L);

                if (minutesIdle < 60 && minutesIdle >= 0) {
                    needsRefresh = true;
                    dirty = true;
                } else {
                    minutesIdle = 60;
                }
            }
            return dirty;
        }

        void markSelected() {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(this.channelId);
                if (channel != null)
                    channel.isSelected(id);
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        ChannelItem getChannelItem() {
            return getChannel(channelId);
        }

        RecordItem getLastRecord() {
            return lastRecordId > 0 ? getOrCreateRecord(channelId, lastRecordId, false) : null;
        }

        /**
         * Presence 0 reads offline. Otherwise bits 0x11 choose online over perhaps-online, and
         * bits 0x03 the locally variants. Example: 0x10 gives online, 0x02 perhaps online locally,
         * 0x01 online locally. Hidden or admin users get the admin tag after their name.
         */
        String getStatusText() {
            Resources res = MyApp.getAppResources();

            String ss =  this.isCurrentUser ? res.getString(R.string.vox_user_current) : "";

            boolean loc = (presence & 3) != 0;
            String ss2 = res.getString(presence == 0 ? R.string.vox_user_offline :
                    (presence & 0x11) != 0 ?
                            loc ? R.string.vox_user_online_locally : R.string.vox_user_online :
                            loc ? R.string.vox_user_perhaps_online_locally : R.string.vox_user_perhaps_online);
            String unheard = unheardCount > 0 ? res.getString(R.string.vox_user_unheard_messages, Integer.valueOf(unheardCount)) : "";
            RecordItem lastMsg = getLastRecord();
            String lastMsgStr = lastMsg != null ? res.getString(R.string.vox_user_last_message, lastMsg.buildSummary()) : "";
            String username = name;

            return res.getString(R.string.vox_user_item, hidden || admin ? username + " " + res.getString(R.string.str_admin) : username, ss, ss2, unheard, lastMsgStr);
        }

        /**
         * Passes active false to setActiveUser, so forceRefresh is cleared.
         */
        void selectUserRecord(boolean active) {
            ChannelItem channel = getChannel(channelId);
            if (channel != null) {
                channel.setActiveUser(active ? id : 0, false);
            }
        }

        /**
         * Copies the service user into the fields, fetching it when null is passed; online follows
         * presence being non-zero. Names are reloaded only when the revision or name hash changed,
         * and serverId and serverRevision store those two values. isCurrentUser comes from the
         * channel's activeUserId; the age is recomputed and the hash taken even when no user was
         * found.
         */
        void applyUser(SttUser fromCore) {
            try {
                if (fromCore == null) {
                    SttChannel channel = MyApp.getService().getGroup(channelId);
                    if (channel != null) {
                        fromCore = channel.getUserById(id);
                    }
                }

                if (fromCore != null) {
                    SttParcelables.UserData0 infoUser = fromCore.getUser();
                    presence = infoUser.presence;

                    online = presence != 0;
                    hidden = (infoUser.flags & 2) != 0;

                    admin =  (262144 & infoUser.flags) != 0;
                    blocked = (infoUser.flags & 8192) != 0;

                    bot =  32 == (infoUser.flags & 32);

                    unheardCount = infoUser.unheardCount;
                    lastRecordId = infoUser.lastRecordId;

                    lastRecordStatus = infoUser.lastRecordStatus;
                    lastRecordType = infoUser.lastDeliveryState;

                    lastSeenTime = infoUser.lastSeenTime;
                    role = infoUser.onlineState;
                    // Names only need reloading when the server copy changed
                    if (id == 0 || serverId != infoUser.revision ||
                            serverRevision != infoUser.nameHash) {
                        serverId = infoUser.revision;
                        serverRevision = infoUser.nameHash;
                        SttParcelables.UserData1 alias = fromCore.getUserSettings();

                        id = alias.id;
                        channelId = alias.channelId;
                        name = alias.displayName;
                        originalName = alias.name;
                    }

                    ChannelItem channel = getChannel(channelId);
                    if (channel != null) {
                        isCurrentUser = channel.activeUserId == id;
                    }

                    isRecent();
                }
                updateHash();
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Sets the user's label through the channel.
         */
        void setLabel(String labelArea) {
            try {
                ISttService core = MyApp.getService();
                if (core == null) {
                    return;
                }

                SttChannel channel = core.getGroup(channelId);
                if (channel != null) {
                    channel.setUserLabel(id, labelArea);
                }
            } catch (Exception e) {
                MyApp.logError("SttMyViewModel", e);
            }
        }

        /**
         * Rehashes every cached record whose sender is this user, because a record's hash includes
         * its sender's name, and reports whether there was any.
         */
        boolean hasRecords() {
            SparseArray items = (SparseArray) recordCache.get(channelId);
            boolean hasRecords = false;

            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    RecordItem item = (RecordItem) items.valueAt(i);
                    if (item.replyToId == id) {
                        item.updateHash();
                        hasRecords = true;
                    }
                }
            }
            return hasRecords;
        }
    }


    // ActivityMain's state across activity instances, and what it asks of the model

    final MutableLiveData usageCounter = new MutableLiveData();
    volatile long resumedAt = 0, pausedAt = 0;
    /** The notify flags the window was last shown with over the lock screen; 0 is normal mode. */
    private volatile int interruptMode = 0;
    /** The user has interacted with the window since it was last shown over the lock screen. */
    volatile boolean interruptActive = false;
    volatile boolean navigationSuppressed = false;
    volatile boolean launched = false;
    volatile boolean forceStartScreen = false;
    volatile boolean ratingPromptChecked = false;
    volatile int autoCloseSeq = 0;
    /** An invitation code from a link, kept until ActivityMain.handleInvitation consumes it. */
    volatile String pendingInvitation = null;
    /** The tag of the screen on top, or null before the first navigation. */
    volatile String currentScreen = null;

    LiveData getUsageCounter() { return usageCounter; }

    int getUsageCount() { return uiLaunchCount; }

    /**
     * The rating prompt may only be offered while the service is active and nobody is talking.
     */
    boolean canPromptRating() { return serviceActive && !isTalking(); }

    boolean isLockScreenMode() { return interruptMode != 0; }

    int getInterruptMode() { return interruptMode; }

    /** A new mode starts with no user interaction seen in it. */
    void setInterruptMode(int mode) {
        interruptMode = mode;
        interruptActive = false;
    }

    /** The user touched the window while it was shown over the lock screen. */
    void onUserInteraction() {
        // Interaction counts only while a lock-screen mode is set.
        if (interruptMode != 0) interruptActive = true;
    }

    /** Returns whether the screen changed. */
    boolean setCurrentScreen(String tag) {
        if (TextUtils.equals(currentScreen, tag)) return false;
        currentScreen = tag;
        return true;
    }

    /** A local network is up (the transport reports its types), so nearby groups can be searched. */
    boolean isLanAvailable() {
        // Reads the statusBundle snapshot, so the answer changes only after refreshAppState.
        ArrayList types = statusBundle != null ? statusBundle.getIntegerArrayList("NET_TYPES") : null;
        return types != null && !types.isEmpty();
    }

    /** The service may have changed while the activity was away. */
    void onActivityResumed() { reloadAll(); }
}
