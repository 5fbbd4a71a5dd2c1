/*
 * Runs the core of a background service and serves its binder interface, ISttService. start()
 * loads settings from the "sttSettings" preferences and starts a CoreThread, which builds the
 * shared subsystems (database helper, SttTransport, AudioEngine, BtPttManager) in startCore and
 * then loops. Each pass ticks the transport, the groups, the audio engine and the Bluetooth
 * manager, recomputes the state, delivers queued events to the app context, and sleeps on the
 * class monitor until scheduleUpdate sets a deadline or posts flags. Binder calls and broadcasts
 * change settings, banners, purchases and PTT state under the SttServiceCore.class lock, then wake
 * the loop. stop() tears it all down in reverse.
 */
package com.sysaren.android.app.core;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.ui.ActivityMain;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SttServiceCore extends ISttService.Stub {

	/**
	 * Callback contract that the application context may implement; deliverEvent and
	 * dumpDiagnostics only use it when the context returned by getAppContext is an instance of it.
	 */
	public interface CoreListener {
		void onWake(PendingEvent event);
		String describeState();
	}

	/**
	 * One queued notification for the listener. addEvent ORs its flags together and collects group
	 * and user ids into it. addBundleEvent gives each instance its own negative key and attaches
	 * extras, so bundle events are never merged.
	 */
	public static final class PendingEvent {
		public int id;
		/**
		 * Volatile because addEvent ORs bits in under the pendingRequests lock, while the listener
		 * reads the value from another thread after flushEvents.
		 */
		public volatile int flags = 0;
		public ArrayList<Integer> groupIds = null;
		public ArrayList<Integer> userIds = null;
		public Bundle extras = null;
		/**
		 * Creates the list on first use and keeps each id once. The lookup is a linear contains,
		 * so the cost grows with the list.
		 */
		void addUserId(int userId) {
			if (this.userIds == null) {
				this.userIds = new ArrayList<>();
			}
			if (!this.userIds.contains(userId)) {
				this.userIds.add(userId);
			}
		}
		void addGroupId(int groupId) {
			if (this.groupIds == null) {
				this.groupIds = new ArrayList<>();
			}
			if (!this.groupIds.contains(groupId)) {
				this.groupIds.add(groupId);
			}
		}
		/**
		 * Used by addEvent for merged events; the id is the id of the first call that created the
		 * entry.
		 */
		PendingEvent(int id) {
			this.id = id;
		}
		public PendingEvent(int flags, int id) {
			this.flags = flags;
			this.id = id;
		}
		public PendingEvent(int flags, Bundle extras) {
			this.flags = flags;
			this.extras = extras;
		}
	}

	/**
	 * Base for the core's worker threads. run() registers the thread in ALL_THREADS only while the
	 * core is in a running state. Subclasses put their work in runBody. The begin/end pairs
	 * collect loop, sleep and block timings, which dumpThreads prints.
	 */
	abstract static class NamedThread extends Thread {

		/**
		 * Every registered thread. It is guarded by NamedThread.class, which every static helper
		 * below takes before iterating.
		 */
		private static final HashSet<NamedThread> ALL_THREADS = new HashSet<>();

		/**
		 * Time at which updateBlocked first saw the thread BLOCKED, or 0 when it is not blocked.
		 * isStalled measures from here.
		 */
		private long blockedSince = 0;

		/**
		 * Heartbeat timestamp. It is -1 before register, -2 after unregister, -3 once checkStalled
		 * finds it more than 10 s old, and 0 while the thread sleeps (checkAndReset). Only
		 * positive values are checked for staleness.
		 */
		private long aliveTs = -1;
		/**
		 * The stats start time last applied by resetOnStatsChange. A new value from
		 * getStatsStartTs clears the loop and sleep counters once.
		 */
		private long statsMarker = 0;

		private final long createdTs;
		private long blockStartTs = 0;
		private long blockTime = 0;
		private int blockHits = 0;
		private long loopStartTs = 0;
		private long runTime = 0;
		private int loopHits = 0;
		private long sleepStartTs = 0;
		private long sleepTime = 0;
		private int sleepHits = 0;

		NamedThread(String name) {
			this.createdTs = System.currentTimeMillis();
			setName(name);
		}

		/**
		 * Scans every registered thread. A heartbeat older than 10 s is marked -3, and each
		 * thread's blocked tracking is refreshed. For example, alive at 1,000 and now 12,500 gives
		 * 11,500 > 10,000, so the thread is marked. The scan is skipped in device idle mode and
		 * when no core instance exists, so doze pauses never count as stalls.
		 */
		private static void checkStalled() {
			if (SttServiceCore.isDeviceIdle()) {
				return;
			}
			Object svc = SttServiceCore.getInstance();
			if (svc == null) {
				return;
			}

			long now = System.currentTimeMillis();
			synchronized (NamedThread.class) {
				for (NamedThread t : ALL_THREADS) {
					long alive = t.getAliveTs();
					if (alive > 0 && now - alive > 10000) {
						t.setAliveTs(-3);
					}
					t.updateBlocked();
				}
			}
		}

		/**
		 * Builds the thread section of the diagnostics dump. Average loop time is run time over
		 * hits; for example, 90,000 ms over 30 hits prints 3,000 ms. Math.max(loopHits, 1) keeps a
		 * thread that never looped from dividing by zero. A stack trace is appended only for
		 * threads isStalled reports.
		 */
		static String dumpThreads() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n--- THREADS ---------------\n");
			synchronized (NamedThread.class) {
				for (NamedThread t : ALL_THREADS) {
					sb.append("\t").append(t.getName()).
					append(", state: ").append(t.getState()).
					append(", interrupted: ").append(t.isInterrupted()).append("\n");

					sb.append("\t\tmCreatedTs:  ").append(MyApp.formatTime(t.createdTs)).append("\n");
					sb.append("\t\tmAliveTs:    ").append(MyApp.formatTime(t.aliveTs)).append("\n");

					long runTime = t.getRunTime();
					int loopHits = t.getLoopHits();
					sb.append("\t\tRun time:    ").append(runTime).append(" ms ").append("(").append(runTime / 60000).append(" min)"). append(", hits: ").
					append(loopHits).append(", avg loop time: ").append(runTime / Math.max(loopHits, 1)).append(" ms").append("\n");

					long blockTime = t.getBlockTime();
					int blockHits = t.getBlockHits();
					sb.append("\t\tBlock time:  ").append(blockTime).append(" ms ").append("(").append(blockTime / 60000).append(" min)"). append(", hits: ").append(blockHits).append("\n");

					long sleepTime = t.getSleepTime();
					int sleepHits = t.getSleepHits();
					sb.append("\t\tSleep time:  ").append(sleepTime).append(" ms ").append("(").append(sleepTime / 60000).append(" min)").append(", hits: ").append(sleepHits).append("\n");

					if (t.isStalled()) {
						sb.append("\t\t---- Stack:\n");
						sb.append(SttServiceCore.stackToString(t)).append("\n");
					}
				}
			}
			return sb.toString();
		}

		/**
		 * Sets the heartbeat before the thread joins the set, so checkStalled never sees it with
		 * the initial -1.
		 */
		private void register() {
			setAliveTs(System.currentTimeMillis());
			synchronized (NamedThread.class) {
				ALL_THREADS.add(this);
			}
		}

		/**
		 * Called from stop(). CoreThread sees the interrupt as an InterruptedException from its
		 * wait and leaves its loop.
		 */
		static void interruptAll() {
			synchronized (NamedThread.class) {
				for (NamedThread t : ALL_THREADS) {
					t.interrupt();
				}
			}
		}

		/**
		 * The -2 heartbeat marks a finished thread. dumpThreads no longer lists it because it is
		 * out of the set.
		 */
		private void unregister() {
			synchronized (NamedThread.class) {
				ALL_THREADS.remove(this);
			}
			setAliveTs(-2);
		}

		/**
		 * Polls every 25 ms until no NamedThread is registered or maxLen ms have passed. Both
		 * exits are silent, so callers cannot tell a timeout from a clean finish. Interrupts of
		 * the waiting thread are swallowed and the polling goes on.
		 */
		static void waitForThreads(long maxLen) {
			long start = System.currentTimeMillis();
			while (System.currentTimeMillis() - start < maxLen) {
				synchronized (NamedThread.class) {
					if (ALL_THREADS.isEmpty()) {
						break;
					}
				}
				try {
					Thread.sleep(25);
				} catch (Exception ignored) {}
			}
		}

		/**
		 * Keeps the start of the current BLOCKED stretch. Repeated calls while still blocked keep
		 * the first timestamp; any other state clears it.
		 */
		synchronized void updateBlocked() {
			if (getState() == State.BLOCKED) {
				if (blockedSince <= 0) {
					blockedSince = System.currentTimeMillis();
				}
			} else if (blockedSince > 0) {
				blockedSince = 0;
			}
		}

		/**
		 * Every call counts a hit, but the start time is taken only when no block is open. Nested
		 * begins therefore do not restart the timer, and a single endBlock closes them all.
		 */
		synchronized void beginBlock() {
			blockHits++;
			if (blockStartTs <= 0) {
				blockStartTs = System.currentTimeMillis();
			}
		}

		/**
		 * Adds the open interval to the total. Without a matching beginBlock it does nothing.
		 */
		synchronized void endBlock() {
			if (blockStartTs > 0) {
				blockTime += System.currentTimeMillis() - blockStartTs;
				blockStartTs = 0;
			}
		}

		/**
		 * The stats timestamp is read under the class lock before this thread's own lock is taken,
		 * so the two locks are never held together here. Block counters are left as they are; only
		 * loop and sleep figures restart with a new stats period.
		 */
		void resetOnStatsChange() {
			long statsTs = SttServiceCore.getStatsStartTs();
			synchronized (this) {
				if (statsTs != statsMarker) {
					statsMarker = statsTs;
					sleepHits = 0;
					sleepTime = 0;
					loopHits = 0;
					runTime = 0;
				}
			}
		}

		synchronized int getBlockHits() {
			return blockHits;
		}

		synchronized int getLoopHits() {
			return loopHits;
		}

		synchronized int getSleepHits() {
			return sleepHits;
		}

		/**
		 * Includes a block still in progress. For example, 500 ms stored plus a block that began
		 * 200 ms ago returns 700.
		 */
		synchronized long getBlockTime() {
			long res = blockTime;
			if (blockStartTs > 0) {
				res += System.currentTimeMillis() - blockStartTs;
			}
			return res;
		}

		synchronized long getRunTime() {
			long res = runTime;
			if (loopStartTs > 0) {
				res += System.currentTimeMillis() - loopStartTs;
			}
			return res;
		}

		synchronized long getSleepTime() {
			long res = sleepTime;
			if (sleepStartTs > 0) {
				res += System.currentTimeMillis() - sleepStartTs;
			}
			return res;
		}

		synchronized void beginLoop() {
			loopHits++;
			if (loopStartTs <= 0) {
				loopStartTs = System.currentTimeMillis();
			}
		}

		synchronized void endLoop() {
			if (loopStartTs > 0) {
				runTime += System.currentTimeMillis() - loopStartTs;
				loopStartTs = 0;
			}
		}

		synchronized void beginSleep() {
			sleepHits++;
			if (sleepStartTs <= 0) {
				sleepStartTs = System.currentTimeMillis();
			}
		}

		synchronized void endSleep() {
			if (sleepStartTs > 0) {
				sleepTime += System.currentTimeMillis() - sleepStartTs;
				sleepStartTs = 0;
			}
		}

		synchronized long getAliveTs() {
			return aliveTs;
		}

		/**
		 * Refreshes this thread's heartbeat and then runs the stall scan over all threads, so any
		 * running NamedThread acts as the watchdog for the others.
		 */
		void touch() {
			setAliveTs(System.currentTimeMillis());
			checkStalled();
		}

		/**
		 * Final so that every subclass goes through register and unregister. If the core is not
		 * running when the thread starts, it exits without registering, so waitForThreads does not
		 * wait on it.
		 */
		@Override
		public final void run() {
			if (!SttServiceCore.isRunning2()) {
				return;
			}
			register();
			runBody();
			unregister();
		}

		/**
		 * True only after at least 10 s of BLOCKED state seen by updateBlocked. The state is
		 * rechecked here, so a thread that was unblocked since the last scan does not count.
		 */
		synchronized boolean isStalled() {
			return getState() == State.BLOCKED &&
			blockedSince > 0 && System.currentTimeMillis() - blockedSince > 10000;
		}

		synchronized void setAliveTs(long ts) {
			aliveTs = ts;
		}

		/**
		 * Runs the stall scan, then zeroes the heartbeat before the thread sleeps. The
		 * positive-heartbeat check in checkStalled then skips it for the whole wait.
		 */
		void checkAndReset() {
			checkStalled();
			setAliveTs(0);
		}

		abstract void runBody();
	}

	/**
	 * Maps the names used by the get/set*Param API to the keys stored in "sttSettings". The
	 * setters write only keys present here; a name that maps to itself keeps the same key in the
	 * file.
	 */
	public static final Map PREF_KEY_MAP;
	/**
	 * Maps a banner code's low 12 bits to the key used both in bannerState and in the preferences.
	 */
	public static final Map BANNER_KEY_MAP;

	/**
	 * Process-wide handles shared by every caller through the synchronized static getters. They
	 * are set by the constructor and startCore and nulled by release().
	 */
	private static Context appContext;
	private static SttDatabaseHelper dbHelper;
	private static SttServiceCore instance;
	private static Handler mainHandler;
	private static SttTransport transport;
	private static AudioEngine audioCore;
	private static BtPttManager btCore;
	/**
	 * Events waiting for the next flushEvents, keyed as addEvent and addBundleEvent decide. All
	 * access synchronizes on the array itself, not on the class.
	 */
	private static final SparseArray<PendingEvent> pendingRequests;
	/**
	 * Assigned in start() and cleared in stop() under the class lock; the thread itself holds no
	 * reference back to it.
	 */
	private CoreThread audioThread = null;
	private ActionReceiver receiver = null;

	/**
	 * Created in startCore from MyApp's hooks; putExtras forwards analytics-style events to it and
	 * does nothing while it is null.
	 */
	MyApp.EventSink listener = null;

	/**
	 * Group objects keyed by each group's guid (see addGroup). Every reader copies keys or values
	 * under the table's lock, so callers iterate over snapshots.
	 */
	private final Hashtable<String, SttChannel2> groupsByName = new Hashtable<>();
	// keyed by (groupId << 12 | code & 0xfff)
	private final HashMap<Integer, Bundle> pendingTokens = new HashMap<>();
	/**
	 * One long per key of BANNER_KEY_MAP, mirrored from the preferences by loadSettings and
	 * rewritten by setLocalBannerState.
	 */
	private final Bundle bannerState = new Bundle();

	/**
	 * Time of the last addPendingToken per group id. hasPendingToken treats a group not seen for
	 * 60 s as pending.
	 */
	private final SparseLongArray bindTimes = new SparseLongArray();
	private static boolean deviceIdleMode = false;

	/**
	 * Core state. It is 0 before start and after release, 1 while stopping, 2 while starting, 10
	 * when the transport is not connected, 11 when connected, and 12 when connected and
	 * operational. isRunning2 needs at least 2, isReady at least 10.
	 */
	private int state = 0;
	private String nickname;

	/**
	 * Idle 8192-byte direct buffers for obtainBuffer and recycleBuffer; access synchronizes on the
	 * queue object.
	 */
	private static final ConcurrentLinkedQueue<ByteBuffer> bufferPool;

	/**
	 * Next id written into a new pooled buffer's last 4 bytes; it only grows.
	 */
	private static int nextBufferId = 1;
	/**
	 * Largest pool size seen and when it was reached. recycleBuffer uses both to shrink the pool
	 * two minutes after a peak.
	 */
	private static int bufferPeak = 0;
	private static long bufferPeakTs = 0;
	private static PowerManager.WakeLock cpuWakeLock = null;
	private static long startTs = 0;
	/**
	 * Bits ORed in by scheduleUpdate and consumed by takeFlag in the core loop: 2 dumps
	 * diagnostics, 4 resets statistics, 8 resets and reconnects the transport.
	 */
	private static int pendingFlags = 0;
	/**
	 * Earliest wake time requested since the loop last slept, or 0 when nothing is pending;
	 * getPvRemainingMs turns it into the wait length.
	 */
	private static long pendingDeadline = 0;
	/**
	 * When the current statistics period began; NamedThread.resetOnStatsChange compares against
	 * it.
	 */
	private static long statsStartTs = 0;

	/**
	 * Per debug code, how many scheduleUpdate calls used it; buildCpuDump prints each as a share
	 * of totalWakeHits.
	 */
	private static final SparseIntArray wakeCounts;

	private static int totalWakeHits = 0;
	private static int batteryAtStats = 0;
	private static boolean lowBatteryNotified = false;

	/**
	 * Per debug code, how many acquireCpuLock calls used it, with totalLockHits as the total.
	 */
	private static final SparseIntArray lockCounts;

	private static int totalLockHits = 0;
	private static long lastDumpTs = 0;

	/**
	 * Device and audio state fed by the receiver and updateUiState, read through the synchronized
	 * getters below.
	 */
	private boolean screenOn = false;
	private int batteryLevel = -1;
	private boolean charging = false;

	private boolean wiredHeadset = false;
	private boolean bluetoothAudio = false;
	private int audioRoute = 0;
	private boolean micOn = false;
	private boolean scoActive = false;
	private boolean usbAudio = false;
	/**
	 * Time of the last markInteraction call, and the sum of the gaps between calls with each gap
	 * capped at 20 s.
	 */
	private long interactionTs = 0;
	private long interactionTimeMs = 0;
	private int primaryGroupId = 0;
	private int lastActiveGroupId = 0;
	/**
	 * Push provider id and token, guarded by the instance lock rather than the class lock; -1 and
	 * null until setPushToken is first called.
	 */
	private int pushProviderId = -1;
	private String pushToken = null;
	private int tokenUpdateCount = 0;

	private boolean operational = false;
	private boolean foreground = false;
	/**
	 * Totals summed by updateGroups; the -1 values mean no pass has run yet.
	 */
	private int groupsBlocked = -1;
	private int groupsTotal = -1;
	private int messagesTotal = 0;

	/**
	 * Client id as 32 hex digits with no dashes, its parsed bytes, and the CRC32 of those bytes
	 * truncated to an int. All three change together in loadSettings and regenerateGuid.
	 */
	private String guid = null;
	private byte[] guidBytes = null;
	private int guidCrc = 0;

	/**
	 * Size and time of the last log report, persisted as "LogLastChunkTs" and "LogLastChunkSize".
	 */
	private SttTasks.LogUpload.ReportState lastLogChunk = null;

	/**
	 * pvFlagsValue is the value last applied by updatePv. pvFlags holds the bits updatePv,
	 * addPurchaseToken and requestSubsCancel manage; updatePv takes the high byte from the server
	 * and keeps the local low byte.
	 */
	private int pvFlagsValue = 0;
	private int pvFlags = 0;
	/**
	 * Local tokens map each token to an object with "pv", "sku" and "ts". tokensJsonArray is the
	 * server list that getPurchaseStatus searches by "id" and "status". tokensHash is the hash of
	 * that list's source string, so an unchanged list is not reparsed.
	 */
	private JSONObject purchasesJson = new JSONObject();
	private JSONArray tokensJsonArray = new JSONArray();

	private int tokensHash = 0;

	/**
	 * Flags cleared again by checkPermission once the matching permission is granted.
	 */
	private boolean micDisabled = false;
	private boolean cameraDisabled = false;
	private boolean locationDisabled = false;
	private boolean locationBgDisabled = false;
	private boolean bluetoothDisabled = false;
	private SttParcelables.LinkedAcc linkedAcc = null;

	/**
	 * Option values mirrored from the preferences by loadSettings and changed by the get/set*Param
	 * methods.
	 */
	private int volumeKeysEnabled = 0;
	private boolean bluetoothButtonsEnabled = false;
	private boolean builtinButtonsEnabled = false;
	/**
	 * Milliseconds, 20,000 unless stored otherwise; only getLongParam and setLongParam touch it.
	 */
	private long autoCloseTimeout = 20000L;
	/**
	 * Stored as an int, 0 or 1; getBoolParam reports true only for 1.
	 */
	private int openWithoutUnlock = 0;
	private boolean supportBluetooth = true;
	private boolean speakerAlways = false;
	private boolean autoRecVolumeControl = true;
	private boolean autoplayWoDelay = false;
	private boolean audioReleaseAsap = false;
	private int talkButtonBehavior = 0;
	private int dayNight = 0;
	private int orientation = 0;
	private boolean autoSwitchPrimary = true;
	private boolean allowNoPrimary = false;
	private int openByPtt = 0;
	private int pttSendDirection = 0;
	private boolean noQasWhenPtt = false;
	/**
	 * pttActive follows the physical button. pttHandled makes pickPttTarget act once per press.
	 * pttButton records the source passed to setPttActive.
	 */
	private boolean pttActive = false;
	private boolean pttHandled = false;
	private int pttButton = 0;
	/**
	 * When non-zero, handlePttButton reports presses to the UI instead of acting on them;
	 * pttScanFlags holds 256 while a scanned button is down.
	 */
	private int pttScanMode = 0;
	private int pttScanFlags = 0;
	/**
	 * Time of the last PTT intent, used to skip vibrations for presses less than 80 ms apart.
	 */
	private long lastPttTs = 0;
	private int updateAvailable = -1;
	/**
	 * Starts true below API 30. It turns true once updateUiState sees SCO audio start.
	 */
	private boolean bgAudioGood = Build.VERSION.SDK_INT < 30;

	/**
	 * Debug timestamps and strings, -2 until loadDebugPrefs runs and -1 or null when the
	 * preference is missing. Being public and volatile, other classes read them without locking.
	 */
	public static volatile long bindTs = -2;
	public static volatile String bindAction = null;
	public static volatile long dbg3Ts = -2;
	public static volatile long dbg4Ts = -2;
	public static volatile long dbg11Ts = -2;
	public static volatile long dbg5Ts = -2;
	public static volatile long dbg6Ts = -2;
	public static volatile long dbg7Ts = -2;
	public static volatile long dbg12Ts = -2;
	public static volatile long dbg13Ts = -2;
	public static volatile long dbg8Ts = -2;
	public static volatile long dbg9Ts = -2;
	public static volatile long dbg10Ts = -2;
	public static volatile String dbg15Value = null;
	public static volatile long dbg17Ts = -2;
	/**
	 * Resource strings cached by CoreThread under the class lock before startCore runs.
	 */
	static String groupNameError = null;
	static String userNameError = null;
	static String aboutCaption = null;

	static {
		// Keys on the left are the names the get/set*Param API accepts, and values are the stored
		// preference keys; several "Opt" names are stored under "Ftr" keys.
		PREF_KEY_MAP = new HashMap();
		PREF_KEY_MAP.put("FtrMicDisabled", "DisabledRecording");
		PREF_KEY_MAP.put("FtrCameraDisabled", "DisabledCamera");
		PREF_KEY_MAP.put("FtrLocationDisabled", "DisabledHomeNets");
		PREF_KEY_MAP.put("FtrLocationBgDisabled", "DisabledHomeNetsBg");
		PREF_KEY_MAP.put("FtrBluetoothDisabled", "DisabledBluetooth");
		PREF_KEY_MAP.put("OptSupportBluetooth", "FtrSupportBluetooth");
		PREF_KEY_MAP.put("OptSpeakerAlways", "FtrSpeakerAlways");
		PREF_KEY_MAP.put("OptAutoRecVolumeControl", "OptAutoRecVolumeControl");
		PREF_KEY_MAP.put("OptAutoplayWoDelay", "OptAutoplayWoDelay");
		PREF_KEY_MAP.put("OptAudioReleaseAsap", "OptAudioReleaseAsap");
		PREF_KEY_MAP.put("OptBluetoothButtonsEnabled", "FtrBtBtns");
		PREF_KEY_MAP.put("OptBuiltinButtonsEnabled", "FtrBuiltinBtns");
		PREF_KEY_MAP.put("OptAutoSwitchPrimary", "FtrAutoSwitchPrimary");
		PREF_KEY_MAP.put("OptAllowNoPrimary", "FtrAllowNoPrimary");
		PREF_KEY_MAP.put("OptNoQasWhenPtt", "OptNoQasWhenPtt");
		PREF_KEY_MAP.put("OptOpenWithoutUnlock", "FtrOpenWoUnlock");
		PREF_KEY_MAP.put("OptVolumeKeysEnabled", "FtrVol");
		PREF_KEY_MAP.put("OptDayNight", "FtrNight");
		PREF_KEY_MAP.put("OptOrientation", "FtrOrient");
		PREF_KEY_MAP.put("OptTalkButtonBehavior", "FtrTalkBtn");
		PREF_KEY_MAP.put("OptPttSendDirection", "FtrPttSendDirection");
		PREF_KEY_MAP.put("OptOpenByPtt", "OptOpenByPtt");
		PREF_KEY_MAP.put("OptAutoCloseTimeout", "AutoCloseTO");
		PREF_KEY_MAP.put("ParamLastServerSessionTs", "ParamLastServerSessionTs");
		PREF_KEY_MAP.put("ParamBtPttDevices", "ParamBtPttDevices");
		PREF_KEY_MAP.put("ParamLastServerIp", "ParamLastServerIp");
		PREF_KEY_MAP.put("ParamLastServerIp6", "ParamLastServerIp6");

		BANNER_KEY_MAP = new HashMap();
		// Banner codes as used by getLocalBannerState. The upper bits of a full code carry a group
		// id, so only the low 12 bits are looked up here.
		BANNER_KEY_MAP.put(2816, "bnrBgMode");
		BANNER_KEY_MAP.put(1028, "bnrVpnBlocksTraffic");
		BANNER_KEY_MAP.put(1300, "bnrDndMode");
		BANNER_KEY_MAP.put(1316, "bnrSilentMode");
		BANNER_KEY_MAP.put(2099, "bnrPvActivated");
		BANNER_KEY_MAP.put(2130, "bnrPvDeactivated");
		BANNER_KEY_MAP.put(2644, "bnrHomeNetsNoPerm");
		BANNER_KEY_MAP.put(2660, "bnrHomeNetsNoGeo");
		BANNER_KEY_MAP.put(2692, "bnrHomeNetsNoBgPerm");
		BANNER_KEY_MAP.put(2832, "bnrBatteryOpt");
		BANNER_KEY_MAP.put(2676, "bnrQasNoPerm");
		BANNER_KEY_MAP.put(2848, "bnrTryQas");
		BANNER_KEY_MAP.put(2864, "bnrNtfDisabled");
		BANNER_KEY_MAP.put(3008, "bnrUpdateAvail");
		BANNER_KEY_MAP.put(3072, "bnrTryHomeNets");

		// Explicit nulls so a class load always starts with no subsystems until startCore creates
		// them.
		transport = null;
		audioCore = null;
		dbHelper = null;
		btCore = null;
		instance = null;
		appContext = null;
		mainHandler = null;

		pendingRequests = new SparseArray<>();
		bufferPool = new ConcurrentLinkedQueue<>();
		wakeCounts = new SparseIntArray();
		lockCounts = new SparseIntArray();
	}

	/**
	 * Only records the context, handler, instance and start time; nothing runs until start() is
	 * called. A second instance replaces the static handles of the first.
	 */
	public SttServiceCore(Context context, Handler handler) {
		appContext = context;
		mainHandler = handler;
		instance = this;
		startTs = System.currentTimeMillis();
	}

	/**
	 * May return null before startCore or after release; every caller in this class checks for
	 * that.
	 */
	public static AudioEngine getAudioCore() {
		synchronized (SttServiceCore.class) {
			return audioCore;
		}
	}

	public static BtPttManager getBtCore() {
		synchronized (SttServiceCore.class) {
			return btCore;
		}
	}

	/**
	 * False once stop() sets state 1 or release() clears the instance, which ends CoreThread's
	 * loop and makes the receiver ignore broadcasts.
	 */
	public static boolean isRunning2() {
		synchronized (SttServiceCore.class) {
			return instance != null && instance.state >= 2;
		}
	}

	// when this class was loaded, i.e. the :svc process started
	public static final long createTime = System.currentTimeMillis();
	// the core's last state, for the service's start record
	public static volatile String statusText = "state 0";

	// a talk is being captured
	public boolean isCapturing() {
		return AudioEngine.getTalkingUser() != null;
	}

	// the UI is shown (the UI's first updateUiState value)
	public boolean isPrimaryAllowed() {
		return isWiredHeadset();
	}

	/**
	 * True only when the stored open-without-unlock value is 1.
	 */
	public boolean isOptionOn() {
		return getBoolParam("OptOpenWithoutUnlock");
	}

	// the service's start event (32) reached MyService: run a pass of the core loop now
	public void onStartMain() {
		// Flags 0, so the pass neither dumps nor resets anything; 1000 only counts in the wake
		// statistics.
		requestUpdate(0, 1000);
	}

	// a record's play button in the notification; mode as in SttRecord.startPlayback
	public void replayRecord(int groupId, int recordId, int mode) {
		// Nothing happens when the group or the record cannot be found.
		SttAudioRecord record = findRecord(groupId, recordId);
		if (record != null) {
			record.startPlayback(mode);
		}
	}

	public void bookmarkRecord(int groupId, int recordId) {
		SttAudioRecord record = findRecord(groupId, recordId);
		if (record != null) {
			record.toggleFlagged();
		}
	}

	/**
	 * Looks up the group by a linear scan and casts whatever openSubChannel returns for the record
	 * id.
	 */
	private SttAudioRecord findRecord(int groupId, int recordId) {
		SttChannel2 group = findGroupById(groupId);
		return group != null ? (SttAudioRecord) group.openSubChannel(recordId) : null;
	}

	/**
	 * Registered in startCore for system, media, Bluetooth and PTT-button broadcasts. Each case
	 * updates the core's state, forwards to a subsystem, and usually requests a loop pass with its
	 * own debug code.
	 */
	class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			try {
				String action = intent.getAction();
				if (action == null) {
					return;
				}

				AudioEngine audioCore = getAudioCore();
				BtPttManager btCore = getBtCore();
				SttTransport transport = getCore();
				// Broadcasts that arrive before startCore has published all three subsystems, or
				// after stop began, are dropped.
				if (!isRunning2() || audioCore == null || btCore == null || transport == null) {
					return;
				}

				switch (action) {
					// Screen off also sends state event 1 so the listener refreshes, then asks for
					// a loop pass.
					case "android.intent.action.SCREEN_OFF":
						setScreenOn(false);
						audioCore.onScreenChanged();
						sendStateEvent(1);
						requestUpdate(0, 1110);
						break;

					case "android.intent.action.SCREEN_ON":
						setScreenOn(true);
						audioCore.onScreenChanged();
						requestUpdate(0, 1115);
						break;

					// Status values 2 and 5 both count as charging. The percentage is level * 100
					// / scale, so 45 of 100 gives 45. A missing level (-1) gives a negative result
					// and is ignored.
					case "android.intent.action.BATTERY_CHANGED": {
						int status = intent.getIntExtra("status", -1);
						boolean isCharging = status == 2 || status == 5;
						int level = intent.getIntExtra("level", -1);
						int scale = intent.getIntExtra("scale", 1);
						int percent = level * 100 / scale;
						if (percent >= 0) {
							setBatteryLevel(percent, isCharging);
						}
						break;
					}

					case "android.intent.action.USER_PRESENT":
						audioCore.onScreenChanged();
						sendStateEvent(1);
						requestUpdate(0, 1120);
						break;

					// All network-related changes go through the same transport notification;
					// false marks them as coming from the system rather than from a setting.
					case "android.net.conn.CONNECTIVITY_CHANGE":
					case "android.net.wifi.WIFI_AP_STATE_CHANGED":
					case "android.net.conn.TETHER_STATE_CHANGED":
					case "android.net.wifi.p2p.CONNECTION_STATE_CHANGE":
					case "android.location.MODE_CHANGED":
						transport.onNetworkChanged(false);
						requestUpdate(0, 1125);
						break;

					// The transport is told P2P is enabled only for state 2; every other value,
					// including a missing extra, disables it.
					case "android.net.wifi.p2p.STATE_CHANGED": {
						int state = intent.getIntExtra("wifi_p2p_state", -1);
						transport.setP2pEnabled(state == 2);
						break;
					}

					case "android.intent.action.MEDIA_BUTTON":
						handleMediaIntent(intent);
						break;

					case "android.media.RINGER_MODE_CHANGED":
						AudioEngine.onRingerModeChanged();
						break;

					case "android.app.action.INTERRUPTION_FILTER_CHANGED":
						AudioEngine.refreshDndState();
						break;

					// The show-UI extra is passed inverted: true becomes 0, false becomes 1, and a
					// missing extra becomes -1. The 0 argument identifies this source to the audio
					// engine.
					case "android.media.VOLUME_CHANGED_ACTION": {
						int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
						int prevVol = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
						int newVol = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
						int showUi = intent.hasExtra("android.media.EXTRA_VOLUME_SHOW_UI") ?
							(intent.getBooleanExtra("android.media.EXTRA_VOLUME_SHOW_UI", false) ? 0 : 1) : -1;
						audioCore.onVolumeChanged(stream, prevVol, newVol, 0, showUi);
						break;
					}

					// Both extras default to 0, so a missing extra counts as unplugged or without
					// a microphone.
					case "android.intent.action.HEADSET_PLUG": {
						int state = intent.getIntExtra("state", 0);
						int mic = intent.getIntExtra("microphone", 0);
						audioCore.onHeadsetPlug(state != 0, mic != 0);
						break;
					}

					case "android.bluetooth.adapter.action.STATE_CHANGED":
						sendStateEvent(1);
						requestUpdate(0, 1129);
						break;

					case "android.bluetooth.device.action.BOND_STATE_CHANGED":
					case "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED":
					case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED":
						btCore.refreshBondedDevices();
						break;

					// Current and previous SCO states default to -1 when absent.
					case "android.media.ACTION_SCO_AUDIO_STATE_UPDATED": {
						int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
						int prev = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", -1);
						audioCore.onScoStateChanged(state, prev);
						break;
					}

					case "android.app.action.APP_BLOCK_STATE_CHANGED":
					case "android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED":
					case "android.app.action.NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED":
						sendStateEvent(1);
						requestUpdate(0, 1135);
						break;

					// Button codes for handlePttButton: 1 press, 2 release, 4 next group, 5
					// previous group. Code 90 marks keys that only matter in scan mode.
					case "android.intent.action.PTT.down":
					case "android.intent.action.ACTION_PTT_BUTTON_DOWN":
					case "android.intent.action.PTT_KEYDOWN":
					case "com.samsung.android.knox.intent.action.PTT_PRESS":
					case "com.sonim.intent.action.PTT_KEY_DOWN":
					case "com.runbo.ptt.key.down":
						handlePttButton(1, action);
						break;

					case "android.intent.action.PTT.up":
					case "android.intent.action.ACTION_PTT_BUTTON_UP":
					case "android.intent.action.PTT_KEYUP":
					case "com.samsung.android.knox.intent.action.PTT_RELEASE":
					case "com.sonim.intent.action.PTT_KEY_UP":
					case "com.runbo.ptt.key.up":
						handlePttButton(2, action);
						break;

					case "android.intent.action.channelup.up":
					case "android.intent.action.channel.up":
					case "android.intent.action.CHANNELUP.down":
					case "com.ruggear.intent.action.PTT.CHANNEL.prev":
						handlePttButton(5, action);
						break;

					case "android.intent.action.channeldown.up":
					case "android.intent.action.channel.down":
					case "android.intent.action.CHANNELDOWN.down":
					case "com.ruggear.intent.action.PTT.CHANNEL.next":
						handlePttButton(4, action);
						break;

					// Only key code 1015 with report type 1 or 2 becomes a press or release; every
					// other report goes through as 90 with the details in the debug text.
					case "com.samsung.android.knox.intent.action.HARD_KEY_REPORT": {
						int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1);
						int keyAction = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1);
						String dbgInfo = action + " / keyCode: " + keyCode + ", keyAction: " + keyAction;
						if (keyCode == 1015 /* KEYCODE_PTT */) {
							if (keyAction == 1) {
								handlePttButton(1, dbgInfo);
							} else if (keyAction == 2) {
								handlePttButton(2, dbgInfo);
							} else {
								handlePttButton(90, dbgInfo);
							}
						} else {
							handlePttButton(90, dbgInfo);
						}
						break;
					}

					// Repeat events are skipped so a held key reports once; this button is only
					// passed on as 90.
					case "com.symbol.button.R2": {
						KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
						if (event == null || event.getRepeatCount() != 0) {
							break;
						}
						String dbgInfo = action + " / keyAction: " + event.getAction();
						handlePttButton(90, dbgInfo);
						break;
					}

					// Down presses the PTT and any other action releases it.
					case "com.symbol.button.L2": {
						KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
						if (event == null || event.getRepeatCount() != 0) {
							break;
						}
						String dbgInfo = action + " / keyAction: " + event.getAction();
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							handlePttButton(1, dbgInfo);
						} else {
							handlePttButton(2, dbgInfo);
						}
						break;
					}

					// Down selects the previous group; the release is reported only as 90.
					case "com.symbol.button.L1": {
						KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
						if (event == null || event.getRepeatCount() != 0) {
							break;
						}
						String dbgInfo = action + " / keyAction: " + event.getAction();
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							handlePttButton(5, dbgInfo);
						} else {
							handlePttButton(90, dbgInfo);
						}
						break;
					}

					// Down selects the next group; the release is reported only as 90.
					case "com.symbol.button.R1": {
						KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
						if (event == null || event.getRepeatCount() != 0) {
							break;
						}
						String dbgInfo = action + " / keyAction: " + event.getAction();
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							handlePttButton(4, dbgInfo);
						} else {
							handlePttButton(90, dbgInfo);
						}
						break;
					}

					default:
						break;
				}
			} catch (Exception e) {
				logError("SttService", e);
			}
		}
	}

	/**
	 * The core's main loop thread. It runs startCore once, then repeats one pass per wake-up until
	 * interrupted or the state leaves the running range.
	 */
	class CoreThread extends NamedThread {

		CoreThread() {
			super("SttM");
		}

		@Override
		void runBody() {
			// Each logStep takes the CPU wake lock for 100 ms, so the thread can start before the
			// device sleeps again.
			logStep(1060);
			try {
				if (!isRunning2()) {
					return;
				}

				Context ctx = getAppContext();
				if (ctx == null) {
					return;
				}

				// Delivers events queued before the loop exists, such as the state change made by
				// start(), before the slow startup work.
				flushEvents();
				Resources res = ctx.getResources();

				synchronized (SttServiceCore.class) {
					aboutCaption = res.getString(R.string.cap_about_sysaren);
					groupNameError = res.getString(R.string.err_group_name);
					userNameError = res.getString(R.string.err_user_name);
				}

				// startCore returns early if stop() ran in between, so the running check is
				// repeated before the loop starts.
				startCore();
				if (!isRunning2()) {
					return;
				}

				// Event 32 announces that startup finished; it is flushed at once instead of
				// waiting for the first pass.
				sendStateEvent(32);
				flushEvents();
				Bundle extras = new Bundle();
				extras.putString("locale", res.getConfiguration().locale.toString());
				putExtras("stt_svc_started", extras);

				touch();

				// Order within a pass matters. Flags are taken first, then statistics, transport,
				// groups (which may change the primary group), the pending PTT press, audio and
				// Bluetooth; the new state and all events collected in the pass are delivered
				// last.
				while (!isInterrupted() && isRunning2()) {
					long loopStartTs = System.currentTimeMillis();
					beginLoop();

					// takeFlag clears the bit it tests, so one request produces one dump attempt.
					if (takeFlag(2, 2)) {
						dumpDiagnostics();
					}

					if (takeFlag(4, 4)) {
						resetStats();
					}

					// Runs after resetStats in the same pass, so a statistics reset also clears
					// this thread's loop and sleep counters.
					resetOnStatsChange();

					SttTransport transport = getCore();
					if (transport != null) {
						// Flag 8 forces new connections before the normal transport tick.
						if (takeFlag(8, 8)) {
							transport.resetConnections();
							transport.reconnect();
						}
						transport.tick();
					}

					updateGroups(loopStartTs);
					pickPttTarget();

					AudioEngine audioCore = getAudioCore();
					if (audioCore != null) {
						audioCore.tick(loopStartTs);
					}

					BtPttManager btCore = getBtCore();
					if (btCore != null) {
						btCore.refreshState();
					}

					updateState();
					flushEvents();
					refreshDeviceIdle();
					endLoop();

					// The wait uses the class monitor, which scheduleUpdate notifies. With no
					// deadline, getPvRemainingMs returns 24 h. A deadline 50 ms ahead gives
					// wait(51); after it, the loop rechecks and ends once the remaining time is 0
					// or less. State 1 ends the wait and the loop.
					synchronized (SttServiceCore.class) {
						while (true) {
							long delay = SttServiceCore.getPvRemainingMs();
							if (delay <= 0L || SttServiceCore.this.getState() == 1) {
								break;
							}
							// A zero heartbeat keeps the stall scan from flagging this thread
							// while it sleeps; touch restores it on every wake.
							checkAndReset();
							beginSleep();
							SttServiceCore.class.wait(delay + 1L);
							endSleep();
							touch();
						}
						// Cleared while the monitor is still held, so a request made after this
						// point sets a fresh deadline for the next sleep.
						pendingDeadline = 0;
						if (SttServiceCore.this.getState() == 1) {
							break;
						}
					}

					SttServiceCore.logStep(1070);
				}
			} catch (InterruptedException ignored) {
			} catch (Exception e) {
				logError("SttServiceThread", e);
			}

			// The exit path always leaves the core in state 1 and delivers the final events,
			// including after an error.
			touch();
			setState(1);
			flushEvents();
		}
	}

	/**
	 * Each row of the "channels" table is handed to a new SttChannel2 through loadFromDb; nothing
	 * is kept by this method itself. An error stops the read and is logged, and the cursor is
	 * always closed.
	 */
	private void loadChannels() {
		SttDatabaseHelper dbHelper = getDbHelper();
		if (dbHelper == null) {
			return;
		}
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.query("channels", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				SttChannel2 gr = new SttChannel2();
				gr.loadFromDb(db, cursor);
			}
		} catch (Exception e) {
			logError("SttService", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Static so it can run before a core exists. Missing values read back as -1 or null, which
	 * tells them apart from the -2 they hold before this call.
	 */
	public static void loadDebugPrefs(Context ctx) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("sttSettings", 0);
			if (prefs == null) {
				return;
			}
			bindTs = prefs.getLong("dbg2", -1);
			bindAction = prefs.getString("dbg16", null);
			dbg3Ts = prefs.getLong("dbg3", -1);
			dbg4Ts = prefs.getLong("dbg4", -1);
			dbg11Ts = prefs.getLong("dbg11", -1);
			dbg5Ts = prefs.getLong("dbg5", -1);
			dbg6Ts = prefs.getLong("dbg6", -1);
			dbg7Ts = prefs.getLong("dbg7", -1);
			dbg12Ts = prefs.getLong("dbg12", -1);
			dbg13Ts = prefs.getLong("dbg13", -1);
			dbg8Ts = prefs.getLong("dbg8", -1);
			dbg9Ts = prefs.getLong("dbg9", -1);
			dbg10Ts = prefs.getLong("dbg10", -1);
			dbg15Value = prefs.getString("dbg15", null);
			dbg17Ts = prefs.getLong("dbg17", -1);
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	static long getStatsStartTs() {
		synchronized (SttServiceCore.class) {
			return statsStartTs;
		}
	}

	/**
	 * Returns 86,400,000 ms (24 h) when no wake is pending, so the loop still sleeps when nothing
	 * has been requested. A deadline already passed gives a value of 0 or less, and the loop does
	 * not wait.
	 */
	static long getPvRemainingMs() {
		synchronized (SttServiceCore.class) {
			if (pendingDeadline <= 0L) {
				return 86400000L;
			}
			return pendingDeadline - System.currentTimeMillis();
		}
	}

	static boolean isDeviceIdle() {
		synchronized (SttServiceCore.class) {
			return deviceIdleMode;
		}
	}

	public static SttTransport getCore() {
		synchronized (SttServiceCore.class) {
			return transport;
		}
	}

	public static SttDatabaseHelper getDbHelper() {
		synchronized (SttServiceCore.class) {
			return dbHelper;
		}
	}

	public static Handler getMainHandler() {
		synchronized (SttServiceCore.class) {
			return mainHandler;
		}
	}

	public static SttServiceCore getInstance() {
		synchronized (SttServiceCore.class) {
			return instance;
		}
	}

	public static Context getAppContext() {
		synchronized (SttServiceCore.class) {
			return appContext;
		}
	}

	public static long getStartTs() {
		synchronized (SttServiceCore.class) {
			return startTs;
		}
	}

	/**
	 * Reads every persisted setting into the fields under the class lock. The save flag is set
	 * when something had to be created or migrated, and savePrefs then runs after the lock is
	 * released.
	 */
	private void loadSettings() {
		Context context = getAppContext();
		if (context == null) {
			return;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return;
		}

		boolean save = false;

		synchronized (SttServiceCore.class) {
			// A new GUID is made when none is stored, or when the stored "device" string differs
			// from the current manufacturer and model.
			this.guid = prefs.getString("GUID", null);
			if (TextUtils.isEmpty(this.guid)) {
				save = true;
			} else {
				String savedBuildId = prefs.getString("device", null);
				if (!TextUtils.isEmpty(savedBuildId) && !TextUtils.equals(savedBuildId,
					Build.MANUFACTURER + " " + Build.MODEL)) {
					logDebug("SttService", "!!! CHANGE GUID !!! / was: " + guid + ", " + savedBuildId + "\n");
					save = true;
				}
			}

			if (save) {
				this.guid = UUID.randomUUID().toString();
				this.guid = this.guid.replace("-", "");
			}

			// Dashes are stripped again so that a stored value with dashes still parses as 16
			// bytes of hex.
			this.guid = this.guid.replace("-", "");
			this.guidBytes = ByteUtils.parseHex(this.guid);

			CRC32 crc = new CRC32();
			crc.update(this.guidBytes);
			// CRC32 yields 0 to 2^32-1; the int cast keeps the low 32 bits, so the stored value
			// can be negative.
			this.guidCrc = (int) crc.getValue();

			this.foreground = prefs.getBoolean("fg", false);

			Map keyMap = PREF_KEY_MAP;
			this.micDisabled = prefs.getBoolean((String) keyMap.get("FtrMicDisabled"), false);
			this.cameraDisabled = prefs.getBoolean((String) keyMap.get("FtrCameraDisabled"), false);
			this.locationDisabled = prefs.getBoolean((String) keyMap.get("FtrLocationDisabled"), false);
			this.locationBgDisabled = prefs.getBoolean((String) keyMap.get("FtrLocationBgDisabled"), false);
			this.bluetoothDisabled = prefs.getBoolean((String) keyMap.get("FtrBluetoothDisabled"), false);
			this.bluetoothButtonsEnabled = prefs.getBoolean((String) keyMap.get("OptBluetoothButtonsEnabled"), false);
			this.builtinButtonsEnabled = prefs.getBoolean((String) keyMap.get("OptBuiltinButtonsEnabled"), false);
			this.supportBluetooth = prefs.getBoolean((String) keyMap.get("OptSupportBluetooth"), true);
			this.speakerAlways = prefs.getBoolean((String) keyMap.get("OptSpeakerAlways"), false);
			this.autoRecVolumeControl = prefs.getBoolean((String) keyMap.get("OptAutoRecVolumeControl"), true);
			this.autoplayWoDelay = prefs.getBoolean((String) keyMap.get("OptAutoplayWoDelay"), false);
			// The stored-value default here is true, while the field starts false, so a fresh
			// install reads it as enabled.
			this.audioReleaseAsap = prefs.getBoolean((String) keyMap.get("OptAudioReleaseAsap"), true);
			this.autoSwitchPrimary = prefs.getBoolean((String) keyMap.get("OptAutoSwitchPrimary"), true);
			this.allowNoPrimary = prefs.getBoolean((String) keyMap.get("OptAllowNoPrimary"), false);
			this.noQasWhenPtt = prefs.getBoolean((String) keyMap.get("OptNoQasWhenPtt"), false);
			this.openWithoutUnlock = prefs.getInt((String) keyMap.get("OptOpenWithoutUnlock"), 0);
			this.volumeKeysEnabled = prefs.getInt((String) keyMap.get("OptVolumeKeysEnabled"), 0);
			this.dayNight = prefs.getInt((String) keyMap.get("OptDayNight"), 0);
			this.orientation = prefs.getInt((String) keyMap.get("OptOrientation"), 0);
			this.talkButtonBehavior = prefs.getInt((String) keyMap.get("OptTalkButtonBehavior"), 0);
			this.openByPtt = prefs.getInt((String) keyMap.get("OptOpenByPtt"), 0);
			this.pttSendDirection = prefs.getInt((String) keyMap.get("OptPttSendDirection"), 0);
			this.autoCloseTimeout = prefs.getLong((String) keyMap.get("OptAutoCloseTimeout"), 20000L);

			// With no stored nickname, the Bluetooth adapter name is tried below API 31 (later
			// versions gate it behind a runtime permission), then the manufacturer and model. The
			// result is saved.
			nickname = prefs.getString("DefaultNickname", null);
			if ((nickname == null) || nickname.isEmpty()) {
				if (Build.VERSION.SDK_INT < 31) {
					BluetoothManager btManager = (BluetoothManager) context.getSystemService("bluetooth");
					if (btManager != null) {
						BluetoothAdapter adapter = btManager.getAdapter();
						if (adapter != null) {
							nickname = adapter.getName();
						}
					}
				}
				if ((nickname == null) || nickname.isEmpty()) {
					nickname = Build.MANUFACTURER + " " + Build.MODEL;
				}
				save = true;
			}

			long lastLogTs = prefs.getLong("LogLastChunkTs", 0);
			int len = prefs.getInt("LogLastChunkSize", 0);
			// The last log report is restored only when both the time and the size are positive;
			// setLastLogChunk(null) stores zeros, so it is then skipped.
			if ((lastLogTs > 0) && (len > 0)) {
				lastLogChunk = new SttTasks.LogUpload.ReportState();
				lastLogChunk.createdAt = lastLogTs;
				lastLogChunk.reportLength = len;
			}

			pvFlagsValue = prefs.getInt("PV", 0);
			pvFlags = prefs.getInt("pvFlags", 0);
			String jsonStr = prefs.getString("pvPurchases", null);
			String oldArray = prefs.getString("PvTokens2", null);
			String allTokensJson = prefs.getString("PvTokens", null);
			String pvToken = prefs.getString("PvToken", null);
			String pvToken2 = prefs.getString("PvToken2", null);
			// True when tokens were converted from an older storage format; saving then writes
			// them under the current keys and removes the old ones.
			if (parsePurchases(jsonStr, oldArray, allTokensJson, pvToken, pvToken2)) {
				save = true;
			}

			primaryGroupId = prefs.getInt("pgId", 0);

			int accType = prefs.getInt("accType", -1);
			if (accType != -1) {
				linkedAcc = new SttParcelables.LinkedAcc();
				linkedAcc.provider = accType;
				linkedAcc.id = prefs.getString("accId", null);
				linkedAcc.displayName = prefs.getString("accName", null);
				linkedAcc.email = prefs.getString("accEmail", null);
			}

			// Each banner is read from its current long key, falling back to the older int key.
			// For example, with no "bnrDndMode" and "bsDndMode" equal to 1, the banner starts at
			// 1.
			bannerState.putLong("bnrBgMode", prefs.getLong("bnrBgMode", prefs.getInt("bsBgMode", 0)));
			bannerState.putLong("bnrVpnBlocksTraffic", prefs.getLong("bnrVpnBlocksTraffic", prefs.getInt("bsVpnBlocksTraffic", 0)));
			bannerState.putLong("bnrDndMode", prefs.getLong("bnrDndMode", prefs.getInt("bsDndMode", 0)));
			bannerState.putLong("bnrSilentMode", prefs.getLong("bnrSilentMode", prefs.getInt("bsSilentMode", 0)));
			bannerState.putLong("bnrHomeNetsNoPerm", prefs.getLong("bnrHomeNetsNoPerm", prefs.getInt("bsHomeNetsNoPerm", 0)));
			bannerState.putLong("bnrHomeNetsNoGeo", prefs.getLong("bnrHomeNetsNoGeo", prefs.getInt("bsHomeNetsNoGeo", 0)));
			bannerState.putLong("bnrHomeNetsNoBgPerm", prefs.getLong("bnrHomeNetsNoBgPerm", 0));
			bannerState.putLong("bnrQasNoPerm", prefs.getLong("bnrQasNoPerm", prefs.getInt("bsQasNoPerm", 0)));
			bannerState.putLong("bnrTryQas", prefs.getLong("bnrTryQas", prefs.getInt("bsTryQas", 0)));

			// The older battery banner kept its time and state apart. They are merged into the
			// current layout: the time with its low byte cleared, ORed with the state. For
			// example, time 0x12345678 and state 2 give 0x12345602.
			long batt = prefs.getLong("bnrBatteryOpt", prefs.getLong("bsTsBatteryOpt", 0) & 0xFFFFFFFFFFFFFF00L | prefs.getInt("bsBatteryOpt", 0));
			bannerState.putLong("bnrBatteryOpt", batt);

			bannerState.putLong("bnrTryHomeNets", prefs.getLong("bnrTryHomeNets", 0));
			bannerState.putLong("bnrNtfDisabled", prefs.getLong("bnrNtfDisabled", 0));
			bannerState.putLong("bnrPvActivated", prefs.getLong("bnrPvActivated", 0));
			bannerState.putLong("bnrPvDeactivated", prefs.getLong("bnrPvDeactivated", 0));

			dbg5Ts = prefs.getLong("dbg5", -1);
		}

		if (save) {
			savePrefs();
		}
	}

	/**
	 * Builds the service section of dumpDiagnostics. The push getters take the instance lock while
	 * the class lock is held.
	 */
	private String buildServiceDump() {
		StringBuilder sb = new StringBuilder();
		synchronized (SttServiceCore.class) {
			sb.append("\n--- SERVICE ---------------\n");
			sb.append("\tCreated:             ").append(MyApp.formatDateTime(getStartTs())).append("\n");

			sb.append("\tmInteractionPointTs: ").append(MyApp.formatTime(interactionTs)).append("\n");
			sb.append("\toperational:         ").append(operational).append("\n");
			sb.append("\ttotal messages:      ").append(messagesTotal).append("\n");
			sb.append("\t-------\n");
			sb.append("\tpv:                  ").append(pvFlagsValue).append("\n");
			sb.append("\tpvFlags:             0x").append(Integer.toHexString(pvFlags)).append("\n");
			sb.append("\tlinkedAcc:           ").append(linkedAcc).append("\n");
			sb.append("\t-------\n");
			sb.append("\tpushProviderId:     ").append(getPushProviderId()).append("\n");
			sb.append("\tpushToken:          ").append(getPushToken()).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Removes each group through removeGroup so the transport forgets it, then clears the table;
	 * the clear also empties it when removeGroup did nothing because no transport exists.
	 */
	private void clearGroups() {
		Set<String> keys = getGroupKeys();
		for (String key : keys) {
			removeGroup(key);
		}
		synchronized (groupsByName) {
			groupsByName.clear();
		}
	}

	/**
	 * Id 0, so the event merges into the shared key-0 entry unless its flags include a bit in
	 * 0xff0000.
	 */
	static void sendStateEvent(int flags) {
		addEvent(flags, 0, 0, 0);
	}

	static void addEventWithId(int flags, int id) {
		addEvent(flags, id, 0, 0);
	}

	/**
	 * Startup done on the core thread. It reads the screen state, creates and publishes the
	 * database helper and the three subsystems, loads channels, starts the transport, registers
	 * the broadcast receiver and the event sink, and finally starts the audio engine. The running
	 * check between steps lets a stop() during startup cut it short.
	 */
	void startCore() throws Exception {
		Context context = getAppContext();
		if (context == null) {
			return;
		}

		// Without a PowerManager the exception ends startup; CoreThread logs it and leaves the
		// loop.
		PowerManager pm = (PowerManager) context.getSystemService("power");
		if (pm == null) {
			throw new Exception("_3");
		}
		boolean isOn = pm.isScreenOn();

		if (!isRunning2()) {
			return;
		}

		SttDatabaseHelper db = new SttDatabaseHelper();
		synchronized (this) {
			dbHelper = db;
		}

		SttTransport trn = new SttTransport();
		AudioEngine ac = new AudioEngine();
		BtPttManager bc = new BtPttManager();
		synchronized (this) {
			transport = trn;
			audioCore = ac;
			btCore = bc;
		}

		if (!isRunning2()) {
			return;
		}

		loadChannels();
		if (!isRunning2()) {
			return;
		}

		trn.startTransport();
		if (!isRunning2()) {
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
		filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		filter.addAction("android.intent.action.USER_PRESENT");
		filter.addAction("android.intent.action.MEDIA_BUTTON");
		filter.addAction("android.media.RINGER_MODE_CHANGED");

		int sdk = Build.VERSION.SDK_INT;
		filter.addAction("android.app.action.INTERRUPTION_FILTER_CHANGED");
		filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
		filter.addAction("android.location.MODE_CHANGED");
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// These notification-block broadcasts exist only from API 28.
		if (sdk >= 28) {
			filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
			filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
			filter.addAction("android.app.action.NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED");
		}

		// vendor PTT / channel buttons
		filter.addAction("android.intent.action.PTT.down");
		filter.addAction("android.intent.action.ACTION_PTT_BUTTON_DOWN");
		filter.addAction("android.intent.action.PTT_KEYDOWN");
		filter.addAction("com.samsung.android.knox.intent.action.PTT_PRESS");
		filter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
		filter.addAction("com.runbo.ptt.key.down");
		filter.addAction("android.intent.action.PTT.up");
		filter.addAction("android.intent.action.ACTION_PTT_BUTTON_UP");
		filter.addAction("android.intent.action.PTT_KEYUP");
		filter.addAction("com.samsung.android.knox.intent.action.PTT_RELEASE");
		filter.addAction("com.sonim.intent.action.PTT_KEY_UP");
		filter.addAction("com.runbo.ptt.key.up");
		filter.addAction("android.intent.action.channelup.up");
		filter.addAction("android.intent.action.channel.up");
		filter.addAction("android.intent.action.CHANNELUP.down");
		filter.addAction("com.ruggear.intent.action.PTT.CHANNEL.prev");
		filter.addAction("android.intent.action.channeldown.up");
		filter.addAction("android.intent.action.channel.down");
		filter.addAction("android.intent.action.CHANNELDOWN.down");
		filter.addAction("com.ruggear.intent.action.PTT.CHANNEL.next");
		filter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
		filter.addAction("com.symbol.button.L1");
		filter.addAction("com.symbol.button.L2");
		filter.addAction("com.symbol.button.R1");
		filter.addAction("com.symbol.button.R2");

		ActionReceiver actionReceiver = new ActionReceiver();
		// From API 33 a runtime receiver must declare itself exported or not; it is exported here
		// because the PTT and button broadcasts come from other packages.
		if (sdk >= 33) {
			context.registerReceiver(actionReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(actionReceiver, filter);
		}

		// Kept so stop() can unregister the same receiver.
		synchronized (SttServiceCore.class) {
			screenOn = isOn;
			receiver = actionReceiver;
		}

		MyApp.AppHooks context2 = MyApp.getHooks();
		if (context2 != null) {
			this.listener = context2.createEventSink(context);
			context2.onAppStart();
		}

		if (!isRunning2()) {
			return;
		}

		ac.startEngine();
	}

	/**
	 * Ticks every group and sums figures over groups that are not local-only: any operational
	 * group makes the core operational, and any group not background-only makes it foreground.
	 * groupsBlocked sums getBlockedCount, groupsTotal sums getTotalCount, messagesTotal sums
	 * getMessageCount. The group with the latest activity becomes lastActiveGroupId; groups at 100
	 * and 300 give the one at 300, and ties keep the first seen.
	 */
	void updateGroups(long nowTs) {
		boolean summaryUpdated = false;
		int lastActiveId = getPrimaryGroupId();
		boolean foundActiveId = false;

		long lastTsUpdate = -99999;

		boolean opVal = false;
		boolean fgVal = false;
		int blockedVal = 0;
		int totalGroupsVal = 0;
		int totalMsgVal = 0;
		int newLastActiveId = 0;

		Set<String> keys = getGroupKeys();
		for (String key : keys) {
			SttChannel2 group = getGroupByKey(key);
			if (group == null) {
				continue;
			}

			int id = group.getId();
			group.tick(nowTs);

			if (!group.isNotLocalOnly()) {
				continue;
			}

			if (group.isOperational()) {
				opVal = true;
			}
			if (!group.isBackgroundOnly()) {
				fgVal = true;
			}

			blockedVal += group.getBlockedCount();
			totalMsgVal += group.getTotalCount();
			totalGroupsVal += group.getMessageCount();

			if (id == lastActiveId) {
				foundActiveId = true;
			}
			long tmp = group.getLastActivityTs();
			if (tmp > lastTsUpdate) {
				lastTsUpdate = tmp;
				newLastActiveId = id;
			}
		}

		synchronized (SttServiceCore.class) {
			operational = opVal;
			groupsBlocked = blockedVal;
			groupsTotal = totalMsgVal;
			messagesTotal = totalGroupsVal;
			lastActiveGroupId = newLastActiveId;
			if (foreground != fgVal) {
				foreground = fgVal;
				sendStateEvent(128);
				summaryUpdated = true;
			}

			// When the primary group is no longer among the counted groups and an empty primary is
			// not allowed, the last active group takes over, or 0 when there is none.
			if (!foundActiveId && !allowNoPrimary) {
				setPrimaryGroup(lastActiveGroupId);
			}
		}

		// Preferences are saved only when the foreground flag changed; the other totals are not
		// persisted.
		if (!summaryUpdated) {
			return;
		}

		savePrefs();
	}

	/**
	 * Bundle events get negative keys so they never merge with id-keyed or key-0 events.
	 * SparseArray keeps keys sorted, so keyAt(0) is the smallest. Keys {-2, 0, 7} give -3, while
	 * {0} or {5} give -1. flushEvents walks keys downward, so bundle events come last, in the
	 * order they were added.
	 */
	static void addBundleEvent(int flags, Bundle extras) {
		synchronized (pendingRequests) {
			int id;
			if (pendingRequests.size() > 0) {
				id = pendingRequests.keyAt(0);
				id = (id > 0) ? -1 : id - 1;
			} else {
				id = -1;
			}
			PendingEvent event = new PendingEvent(flags, extras);
			pendingRequests.put(id, event);
		}
	}

	/**
	 * Null when the core has no context yet or was released; every caller checks.
	 */
	private SharedPreferences getPrefs() {
		Context context = getAppContext();
		return (context != null) ? context.getSharedPreferences("sttSettings", 0) : null;
	}

	/**
	 * Static so callers without a core can write a value; apply() writes asynchronously and errors
	 * are only logged.
	 */
	public static void putLongPref(Context ctx, String key, long value) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("sttSettings", 0);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putLong(key, value);
			editor.apply();
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	public static void putStringPref(Context ctx, String key, String value) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("sttSettings", 0);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putString(key, value);
			editor.apply();
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	public static void logServiceCreation(int dbg) {
		String id = "SttService";
		logDebug(id, "[SVC_CREATION] dbg: " + dbg +
			", bindTs: " + bindTs + ", bindAction: " + bindAction + "\n");
	}

	public static void logError(String tag, Throwable e) {
		MyApp.logError(tag, e);
	}

	static void logDebug(String tag, String msg) {
		MyApp.logDebug(tag, msg);
	}

	/**
	 * Thin wrappers so core classes reach MyApp helpers through this class.
	 */
	static byte[] getBytes(int size) {
		return MyApp.allocBytes(size);
	}

	static boolean isDebugBuild() {
		return MyApp.isDebug();
	}

	// Pooled buffers carry an id in the last 4 bytes and a signature in the 4 bytes before it.
	static ByteBuffer obtainBuffer(int size, int dbg) {
		// 8184 is the buffer capacity minus the 8 trailer bytes. Larger requests get a plain heap
		// buffer, which recycleBuffer later drops because its capacity is not 8192.
		if (size > 8184) {
			return ByteBuffer.allocate(size);
		}

		ByteBuffer bb;
		synchronized (bufferPool) {
			bb = null;
			// A buffer is reused only when more than 10 are idle, so a reserve of 10 stays in the
			// pool.
			if (bufferPool.size() > 10) {
				bb = bufferPool.remove();
				if (bb != null) {
					((Buffer) bb).clear();
					bb.getInt(bb.capacity() - 4);
				}
			}

			if (bb == null) {
				bb = ByteBuffer.allocateDirect(8192);
				int v = nextBufferId++;
				bb.putInt(bb.capacity() - 4, v);
			}
		}

		((Buffer) bb).clear();
		// Stamps the in-use signature and limits the buffer to the request, so obtainBuffer(1000)
		// returns position 0 and limit 1000. Writes must stay below the limit; the trailer sits
		// past byte 8183.
		bb.putInt(bb.capacity() - 8, -559038930);
		((Buffer) bb).limit(size);

		return bb;
	}

	/**
	 * Returns a pooled buffer. The in-use signature must still be present; because pooled buffers
	 * carry a different signature, recycling the same buffer twice is logged and refused. Buffers
	 * of any other capacity are dropped silently.
	 */
	static void recycleBuffer(ByteBuffer bb, int dbg) {
		if (bb == null) {
			return;
		}

		((Buffer) bb).clear();
		if (bb.capacity() != 8192) {
			return;
		}

		int v = bb.getInt(bb.capacity() - 4);
		int signature = bb.getInt(bb.capacity() - 8);
		if (signature != -559038930) {
			String msg = "[Buffers] wrong buffer signature 0x" + Integer.toHexString(signature) + ", id: " + v + ", size: " + bb.capacity();
			logDebug("SttService", new Exception(msg) + ", dbg: " + dbg);
			return;
		}

		long now = System.currentTimeMillis();

		synchronized (bufferPool) {
			// Two minutes after the last peak, a recycled buffer is dropped while the pool holds
			// more than half the peak, and the peak drops by one. With a peak of 40, a pool of 25
			// (62%) drops the buffer and a pool of 15 (37%) keeps it.
			if (bufferPeak > 0 && bufferPeakTs > 0
				&& now - bufferPeakTs > 120000) {
				if (bufferPool.size() * 100 / bufferPeak > 50) {
					bufferPeak--;
					return;
				}
			}

			((Buffer) bb).clear();
			// The pooled signature and a limit of 0 mark the buffer as idle until obtainBuffer
			// resets both.
			bb.putInt(bb.capacity() - 8, -559022354);
			((Buffer) bb).limit(0);
			bufferPool.add(bb);
			if (bufferPool.size() > bufferPeak) {
				bufferPeak = bufferPool.size();
				bufferPeakTs = now;
			}
		}
	}

	/**
	 * Connection status comes from the transport and activity from isOperationalNow, both read
	 * before the lock. State 1 is never overwritten, so a stop in progress is not undone by a late
	 * pass.
	 */
	void updateState() {
		boolean active = isConnected();

		boolean operational = isOperationalNow();
		synchronized (SttServiceCore.class) {
			if (state == 1) {
				return;
			}

			if (!active) {
				setState(10);
				return;
			}

			int state1 = operational ? 12 : 11;
			setState(state1);
		}
	}

	/**
	 * A non-zero pv always allows more groups. Otherwise non-local groups that are not exempt are
	 * counted: two allow another, three do not.
	 */
	boolean canSwitchGroups() {
		if (getPv() != 0) {
			return true;
		}

		int blocked = 0;
		List<SttChannel2> groups = getGroupsList();
		for (SttChannel2 group : groups) {
			if (!group.isNotLocalOnly()) {
				continue;
			}

			if (!group.isExempt()) {
				blocked++;
			}
		}

		return blocked < 3;
	}

	/**
	 * Refreshed every loop pass; the cached flag lets NamedThread.checkStalled skip the stall scan
	 * while the device is in doze.
	 */
	private static void refreshDeviceIdle() {
		try {
			Context context = getAppContext();
			boolean idle = false;
			if (context != null) {
				PowerManager pm = (PowerManager) context.getSystemService("power");
				if (pm != null) {
					idle = pm.isDeviceIdleMode();
				}
			}
			synchronized (SttServiceCore.class) {
				deviceIdleMode = idle;
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	static void trimDebugLog(int limit) {
		MyApp.trimDebugLog(limit);
	}

	/**
	 * Counts the request under its debug code, then creates the wake lock once, not
	 * reference-counted. Each acquire(timeout) therefore just restarts one shared timeout instead
	 * of stacking holds. Failures are logged and never thrown.
	 */
	public static void acquireCpuLock(long timeout, int dbg) {
		try {
			PowerManager.WakeLock wl;
			synchronized (SttServiceCore.class) {
				wl = cpuWakeLock;
				lockCounts.put(dbg, lockCounts.get(dbg, 0) + 1);
				totalLockHits++;
			}
			Context context = getAppContext();
			if ((wl == null) && (context != null)) {
				PowerManager pwr = (PowerManager) context.getSystemService("power");
				if (pwr != null) {
					wl = pwr.newWakeLock(1, "com.sysaren.android.app:cpuLock");
					wl.setReferenceCounted(false);
					synchronized (SttServiceCore.class) {
						cpuWakeLock = wl;
					}
				} else {
					logError("SttService", new Exception("PWR1"));
				}
			}
			if (wl != null) {
				wl.acquire(timeout);
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	public static void logStep(int dbg) {
		acquireCpuLock(100L, dbg);
	}

	/**
	 * Shares are integer percentages of the totals; 30 of 120 wakes prints 25%. A zero total
	 * prints 0 instead of dividing.
	 */
	private String buildCpuDump() {
		StringBuilder sb = new StringBuilder();
		boolean igno = MyApp.isBatteryUnrestricted();
		synchronized (SttServiceCore.class) {
			sb.append("\n--- CPU USAGE -------------\n");
			sb.append("\tStatistics started:  ").append(MyApp.formatTime(statsStartTs)).append("\n");
			sb.append("\tBattery level:       ").append(batteryAtStats).append("% -> ").append(batteryLevel).append("%, charging: ").append(charging).append("\n");
			sb.append("\tIgnore battery optimizations: ").append(igno).append("\n");

			sb.append("\tInteractionTimeMs:   ").append(interactionTimeMs).append("\n");

			sb.append("\tLock CPU hits:       ").append(totalLockHits).append("\n");
			sb.append("\tTotal wake hits:     ").append(totalWakeHits).append("\n");

			sb.append("\t------- WAKES\n");
			for (int i = 0; i < wakeCounts.size(); i++) {
				int dbg = wakeCounts.keyAt(i);
				int hits = wakeCounts.valueAt(i);
				sb.append("\t\t").append(dbg).append(": \t").append(hits)
				.append(" (").append((totalWakeHits > 0) ? (100 * hits / totalWakeHits) : 0).append("%)").append("\n");
			}

			sb.append("\t------- LOCKS\n");
			for (int i = 0; i < lockCounts.size(); i++) {
				int dbg = lockCounts.keyAt(i);
				int hits = lockCounts.valueAt(i);
				sb.append("\t\t").append(dbg).append(": \t").append(hits)
				.append(" (").append((totalLockHits > 0) ? (100 * hits / totalLockHits) : 0).append("%)").append("\n");
			}

			sb.append("\t-------\n");
		}

		return sb.toString();
	}

	private String buildGroupsDump() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n--- GROUPS ----------------\n");
		List<SttChannel2> groups = getGroupsList();
		for (SttChannel2 group : groups) {
			sb.append(group.dump());
		}

		return sb.toString();
	}

	public static SttDatabaseHelper getDbHelperLocked() {
		return getDbHelper();
	}

	/**
	 * The key is not used for delivery. Errors from the listener are logged, so one failing event
	 * does not stop flushEvents from delivering the rest.
	 */
	private void deliverEvent(int key, PendingEvent event) {
		try {
			Context context = getAppContext();
			if (context instanceof CoreListener) {
				((CoreListener) context).onWake(event);
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	/**
	 * Flags accumulate by OR, so sendStateEvent(1) then sendStateEvent(4) leaves one key-0 event
	 * with flags 5. addEventWithId(65552, 7) has a bit in 0xff0000 and gets its own key 7. Group
	 * and user ids are attached only when positive.
	 */
	static void addEvent(int flags, int id, int groupId, int userId) {
		synchronized (pendingRequests) {
			// events flagged in 0xff0000 are kept per id, the rest are merged
			int key = (flags & 0xff0000) != 0 ? id : 0;
			PendingEvent event = pendingRequests.get(key);
			if (event == null) {
				event = new PendingEvent(id);
				pendingRequests.put(key, event);
			}
			event.flags = flags | event.flags;
			if (groupId > 0) {
				event.addGroupId(groupId);
			}
			if (userId > 0) {
				event.addUserId(userId);
			}
		}
	}

	/**
	 * Tests the mask and clears only the clear bits, and only when a mask bit was set. With 10
	 * pending, takeFlag(2, 2) returns true and leaves 8.
	 */
	static boolean takeFlag(int mask, int clear) {
		synchronized (SttServiceCore.class) {
			boolean set = (mask & pendingFlags) != 0;
			if (set) {
				pendingFlags = ~clear & pendingFlags;
			}
			return set;
		}
	}

	static String stackToString(Thread thread) {
		StackTraceElement[] stackTrace = thread.getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : stackTrace) {
			sb.append("\t").append(element.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Requests a pass 50 ms from now; an earlier pending deadline is kept.
	 */
	public static void requestUpdate(int flags, int dbg) {
		scheduleUpdate(flags, dbg, 50L);
	}

	/**
	 * ORs in the flags and keeps the earlier of the old and new deadlines; delays below zero count
	 * as zero. notifyAll wakes CoreThread from its wait so it can recompute the sleep.
	 */
	public static void scheduleUpdate(int flags, int dbg, long delay) {
		synchronized (SttServiceCore.class) {
			pendingFlags = flags | pendingFlags;
			long deadline = System.currentTimeMillis() + Math.max(0L, delay);
			if (pendingDeadline <= 0L || deadline < pendingDeadline) {
				pendingDeadline = deadline;
			}
			wakeCounts.put(dbg, wakeCounts.get(dbg, 0) + 1);
			totalWakeHits++;
			SttServiceCore.class.notifyAll();
		}
	}

	/**
	 * A copy taken under the table lock, so callers can look up or remove groups while iterating
	 * without holding it.
	 */
	private Set<String> getGroupKeys() {
		synchronized (groupsByName) {
			return new HashSet<>(groupsByName.keySet());
		}
	}

	@Override
	public Bundle getGroupInfo(String guid) {
		return SttChannel2.getGroupInfo(guid);
	}

	boolean isPttActive() {
		synchronized (SttServiceCore.class) {
			return pttActive;
		}
	}

	@Override
	public SttChannel getGroup(int id) {
		return findGroupById(id);
	}

	/**
	 * The code is split into a banner id and a group id by MyApp helpers. A positive group id asks
	 * that group, and returns -1 when the group is gone; otherwise the core's own banners answer.
	 */
	@Override
	public int getBannerState(int code) {
		int bannerId = MyApp.getLowBits12(code);
		int groupId = MyApp.getUpperBits(code);
		int result;
		if (groupId > 0) {
			SttChannel2 group = findGroupById(groupId);
			result = group != null ? group.getBannerState(bannerId) : -1;
		} else {
			result = getLocalBannerState(bannerId);
		}
		return result;
	}

	/**
	 * Returns only the low byte, the state; -1 means the banner code is not in BANNER_KEY_MAP.
	 */
	int getLocalBannerState(int code) {
		String key = (String) BANNER_KEY_MAP.get(MyApp.getLowBits12(code));
		if (key != null) {
			synchronized (SttServiceCore.class) {
				return (int) (bannerState.getLong(key, 0L) & 0xffL);
			}
		}
		return -1;
	}

	public boolean isScreenOn() {
		synchronized (SttServiceCore.class) {
			return screenOn;
		}
	}

	/**
	 * The whole stored value, including the time bits setLocalBannerState keeps above the low
	 * byte.
	 */
	long getLocalBannerRaw(int code) {
		String key = (String) BANNER_KEY_MAP.get(MyApp.getLowBits12(code));
		if (key != null) {
			synchronized (SttServiceCore.class) {
				return bannerState.getLong(key, 0L);
			}
		}
		return -1L;
	}

	boolean isSpeakerAlways() {
		synchronized (SttServiceCore.class) {
			return speakerAlways;
		}
	}

	@Override
	public boolean connectBtDevice(String address, String name, int mode) {
		BtPttManager btCore = getBtCore();
		if (btCore != null) {
			return btCore.addDevice(address, name, mode);
		}
		return false;
	}

	public boolean isTouchExplorationOn() {
		Context context = getAppContext();
		if (context == null) {
			return false;
		}
		AccessibilityManager am = (AccessibilityManager) context.getSystemService("accessibility");
		return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
	}

	/**
	 * Ids of the groups that are not local-only. With no list given they come in getSortedGroups
	 * order (name, then id), which switchPrimaryGroup relies on for cycling.
	 */
	public int[] getActiveGroupIds(List<SttChannel2> groups) {
		List<SttChannel2> source = groups == null ? getSortedGroups() : groups;
		ArrayList<Integer> ids = new ArrayList<>();
		for (SttChannel2 group : source) {
			if (group.isNotLocalOnly()) {
				ids.add(Integer.valueOf(group.getId()));
			}
		}
		return ArrayUtils.toPrimitive(ids.toArray(new Integer[0]));
	}

	public boolean isScoActive() {
		synchronized (SttServiceCore.class) {
			return scoActive;
		}
	}

	@Override
	public int getPv() {
		synchronized (SttServiceCore.class) {
			return pvFlagsValue;
		}
	}

	@Override
	public boolean isAudioIdle() {
		return AudioEngine.isIdle();
	}

	/**
	 * Linear scan over a key snapshot, so lookups cost one pass over all groups.
	 */
	public SttChannel2 findGroupById(int id) {
		for (String key : getGroupKeys()) {
			SttChannel2 group = getGroupByKey(key);
			if (group != null && group.getId() == id) {
				return group;
			}
		}
		return null;
	}

	public boolean isBluetoothAudio() {
		synchronized (SttServiceCore.class) {
			return bluetoothAudio;
		}
	}

	@Override
	public void setAudioEnabled(boolean enabled) {
		AudioEngine.setEnabled(enabled, 1);
	}

	SttChannel2 getGroupByKey(String key) {
		synchronized (groupsByName) {
			return groupsByName.get(key);
		}
	}

	public boolean isWiredHeadset() {
		synchronized (SttServiceCore.class) {
			return wiredHeadset;
		}
	}

	/**
	 * Drops local purchase tokens whose pv bits meet pvMask and whose "ts" is older than beforeTs;
	 * a missing ts counts as 0. With mask 2, an entry with pv 2 and ts 100 goes when beforeTs is
	 * 500. Any removal triggers a sync, a save, state event 4 and a loop pass. Without a transport
	 * nothing is removed.
	 */
	@Override
	public boolean removeOldTokens(int pvMask, long beforeTs) {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		boolean removed = false;
		try {
			synchronized (SttServiceCore.class) {
				Iterator<String> it = purchasesJson.keys();
				while (it.hasNext()) {
					String token = it.next();
					JSONObject entry = purchasesJson.optJSONObject(token);
					if (entry == null || (entry.optInt("pv", 0) & pvMask) == 0 || entry.optLong("ts", 0L) >= beforeTs) {
						continue;
					}
					it.remove();
					removed = true;
					logDebug("SttService",
						"[BLN] TOKEN REMOVED [" + entry.optString("sku") + "], id: " + ByteUtils.md5Hex(token) + "\n");
				}
			}
			if (!removed) {
				return false;
			}
			transport.scheduleSync(null, 0L);
			savePrefs();
			sendStateEvent(4);
			requestUpdate(0, 1070);
		} catch (Throwable e) {
			logError("SttService", e);
		}
		return removed;
	}

	String getGuid() {
		synchronized (SttServiceCore.class) {
			return guid;
		}
	}

	@Override
	public void sendAudioCommand(int command, int arg) {
		AudioEngine audioCore = getAudioCore();
		if (audioCore == null) {
			return;
		}
		audioCore.command(command, arg);
	}

	/**
	 * True only once updateState has run with a transport, that is in states 10, 11 or 12.
	 */
	@Override
	public boolean isReady() {
		synchronized (SttServiceCore.class) {
			return state >= 10;
		}
	}

	byte[] getGuidBytes() {
		synchronized (SttServiceCore.class) {
			return guidBytes;
		}
	}

	@Override
	public int getMessagesTotal() {
		synchronized (SttServiceCore.class) {
			return messagesTotal;
		}
	}

	@Override
	public boolean isConnected() {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		// Connection state 1 is what updateState treats as connected.
		return transport.getConnectionState() == 1;
	}

	int getGuidCrc() {
		synchronized (SttServiceCore.class) {
			return guidCrc;
		}
	}

	@Override
	public boolean isTransportActive() {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		return transport.isActive();
	}

	/**
	 * Routes by group the same way getBannerState does, then always requests a pass, even when the
	 * group is missing.
	 */
	@Override
	public void setBannerState(int code, int value) {
		int bannerId = MyApp.getLowBits12(code);
		int groupId = MyApp.getUpperBits(code);
		if (groupId > 0) {
			SttChannel2 group = findGroupById(groupId);
			if (group != null) {
				group.setBannerState(bannerId, value);
			}
		} else {
			setLocalBannerState(bannerId, value);
		}
		requestUpdate(0, 1030);
	}

	/**
	 * Loads the purchase data. The first argument is the server list. Local tokens come from
	 * tokensStr as-is; otherwise the older sku-to-token object is converted, and with neither, the
	 * two single-token keys are. Returns true only for a conversion, which tells loadSettings to
	 * rewrite the preferences. A parse error is logged and keeps whatever was loaded before it.
	 */
	boolean parsePurchases(String purchasesStr, String tokensStr, String oldTokensStr, String premiumToken, String anywhereToken) {
		boolean converted = false;
		try {
			synchronized (SttServiceCore.class) {
				if (purchasesStr != null) {
					tokensJsonArray = new JSONArray(purchasesStr);
					tokensHash = purchasesStr.hashCode();
				}
				if (tokensStr != null) {
					purchasesJson = new JSONObject(tokensStr);
				} else if (oldTokensStr != null) {
					// older format: sku -> token
					JSONObject oldTokens = new JSONObject(oldTokensStr);
					Iterator<String> it = oldTokens.keys();
					while (it.hasNext()) {
						String sku = it.next();
						int pv = MyApp.getProductType(sku);
						// Skus with product type 0 and empty tokens are not carried over.
						if (pv == 0) {
							continue;
						}
						String token = oldTokens.optString(sku);
						if (token.isEmpty()) {
							continue;
						}
						JSONObject entry = new JSONObject();
						entry.put("pv", pv);
						entry.put("sku", sku);
						purchasesJson.put(token, entry);
						converted = true;
					}
				} else {
					if (premiumToken != null) {
						JSONObject entry = new JSONObject();
						entry.put("pv", 1);
						entry.put("sku", "sysaren_premium");
						purchasesJson.put(premiumToken, entry);
						converted = true;
					}
					if (anywhereToken != null) {
						JSONObject entry = new JSONObject();
						entry.put("pv", 2);
						entry.put("sku", "sysaren_anywhere");
						purchasesJson.put(anywhereToken, entry);
						converted = true;
					}
				}
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
		return converted;
	}

	/**
	 * Records a new purchase token keyed by the token, with pv taken from the sku. If the server
	 * list has no status for the token's md5 id yet, a pending bit is set: 4 for pv 1, 2 for pv 2.
	 * A known token only gets its ts updated and returns false, so no sync or save follows.
	 */
	@Override
	public boolean addPurchaseToken(String sku, String token, String orderId, long ts, int flow) {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		boolean added = false;
		String tokenId = null;
		try {
			synchronized (SttServiceCore.class) {
				JSONObject entry = purchasesJson.optJSONObject(token);
				if (entry == null) {
					tokenId = ByteUtils.md5Hex(token);
					int pv = MyApp.getProductType(sku);
					entry = new JSONObject();
					entry.put("pv", pv);
					entry.put("sku", sku);
					purchasesJson.put(token, entry);
					int status = getPurchaseStatus(tokenId);
					added = true;
					if (status == -1) {
						if (pv == 1) {
							pvFlags |= 4;
						} else if (pv == 2) {
							pvFlags = 2 | pvFlags;
						}
					}
				}
				entry.put("ts", ts);
			}
			if (!added) {
				return false;
			}
			transport.scheduleSync(null, 0L);
			savePrefs();
			sendStateEvent(4);
			requestUpdate(0, 1075);
			logDebug("SttService", "[BLN] TOKEN ADDED [" + sku + "], id: " + tokenId + ", flow: " + flow + ", orderId: " + orderId + "\n");
		} catch (Throwable e) {
			logError("SttService", e);
		}
		return added;
	}

	/**
	 * Keys are packed as groupId << 12 | code, as the comment on pendingTokens describes.
	 */
	@Override
	public int[] getPendingTokenKeys() {
		synchronized (pendingTokens) {
			return ArrayUtils.toPrimitive(pendingTokens.keySet().toArray(new Integer[0]));
		}
	}

	String getNickname() {
		synchronized (SttServiceCore.class) {
			return nickname;
		}
	}

	/**
	 * PTT-related suppression applies only to a group where PTT buttons are enabled, which
	 * isPttButtonsEnabled limits to the primary group.
	 */
	boolean isQasSuppressed(int groupId) {
		boolean noQas;
		synchronized (SttServiceCore.class) {
			noQas = this.noQasWhenPtt;
		}
		return noQas && isPttButtonsEnabled(groupId);
	}

	/**
	 * Adds the core's own visible, operational, non-local groups to the transport's discovery
	 * table, marks them with join mode 1, and returns them all sorted by name. Returns null when
	 * no transport exists.
	 */
	@Override
	public SttParcelables.FoundGroup[] getFoundGroups() {
		SttTransport transport = getCore();
		if (transport == null) {
			return null;
		}
		Hashtable found = transport.getFoundGroups();
		for (SttChannel2 group : getGroupsList()) {
			if (group.isNotLocalOnly() && !group.isHidden() && group.isOperational()) {
				SttParcelables.FoundGroup foundGroup = (SttParcelables.FoundGroup) found.get(group.getGuid());
				if (foundGroup == null) {
					foundGroup = new SttParcelables.FoundGroup();
					foundGroup.guid = group.getGuid();
					foundGroup.name = group.getName();
					found.put(foundGroup.guid, foundGroup);
				}
				foundGroup.joinMode = 1;
			}
		}
		ArrayList<SttParcelables.FoundGroup> list = new ArrayList<>(found.values());
		Collections.sort(list, new Comparator<SttParcelables.FoundGroup>() {
			@Override
			public int compare(SttParcelables.FoundGroup group1, SttParcelables.FoundGroup group2) {
				return StringUtils.compare(group1.name, group2.name);
			}
		});
		return list.toArray(new SttParcelables.FoundGroup[0]);
	}

	@Override
	public boolean removeBtDevice(String address) {
		BtPttManager btCore = getBtCore();
		if (btCore != null) {
			return btCore.removeDevice(address);
		}
		return false;
	}

	@Override
	public SttParcelables.BtDevice[] getBtDevices() {
		ArrayList<SttParcelables.BtDevice> list = new ArrayList<>();
		BtPttManager btCore = getBtCore();
		if (btCore != null) {
			list = btCore.getDeviceList();
			Collections.sort(list, new Comparator<SttParcelables.BtDevice>() {
				@Override
				public int compare(SttParcelables.BtDevice device1, SttParcelables.BtDevice device2) {
					return StringUtils.compare(device1.name, device2.name);
				}
			});
		}
		return list.toArray(new SttParcelables.BtDevice[0]);
	}

	/**
	 * In scan mode a press is only reported: a 45 ms vibration unless the last PTT intent came
	 * within 80 ms, scan flags 256 on press and 0 on release, and a bundle event 1024 carrying the
	 * button code with an immediate pass. Otherwise, with built-in buttons enabled, 1 and 2 press
	 * and release PTT while 4 and 5 move to the next or previous group. Other codes do nothing.
	 */
	void handlePttButton(int button, String info) {
		boolean useBuiltin;
		synchronized (SttServiceCore.class) {
			long now = System.currentTimeMillis();
			if (pttScanMode == 0) {
				useBuiltin = builtinButtonsEnabled;
			} else {
				// scan mode: report the pressed button to the UI instead of acting on it
				MyApp.logDebug("SttService", "[PTT SCAN] action: " + info + " / btn: " + button + "\n");
				if (now - lastPttTs > 80L) {
					Vibrator vibrator = (Vibrator) MyApp.getInstance().getSystemService("vibrator");
					if (vibrator != null) {
						vibrator.vibrate(45L);
					}
				}
				if (button == 1) {
					pttScanFlags = 256;
				} else if (button == 2) {
					pttScanFlags = 0;
				}
				Bundle extras = new Bundle();
				extras.putInt("com.sysaren.android.app.CODE", 1);
				extras.putInt("BTN_CODE", button);
				addBundleEvent(1024, extras);
				scheduleUpdate(0, 1100, 0L);
				useBuiltin = false;
			}
			lastPttTs = now;
		}
		if (useBuiltin) {
			if (button == 1) {
				setPttActive(true, 5);
			} else if (button == 2) {
				setPttActive(false, 5);
			} else if (button == 4) {
				switchPrimaryGroup(1, 5);
			} else if (button == 5) {
				switchPrimaryGroup(-1, 5);
			}
		}
	}

	long getInteractionTs() {
		synchronized (SttServiceCore.class) {
			return interactionTs;
		}
	}

	/**
	 * Acts on a PTT press once: pttHandled stays set until release, so later passes return early.
	 * The audio engine must accept talking, the primary group must exist, and nobody else may be
	 * talking. With direction 0 and a selected online user who can talk, the talk goes to that
	 * user, otherwise to 0 (the group).
	 */
	void pickPttTarget() {
		AudioEngine audioCore = getAudioCore();
		if (audioCore == null) {
			return;
		}
		int button;
		synchronized (SttServiceCore.class) {
			if (!pttActive || this.pttHandled) {
				return;
			}
			this.pttHandled = true;
			button = this.pttButton;
		}
		if (!audioCore.setTalking(true, 5)) {
			return;
		}
		int primaryId = getPrimaryGroupId();
		SttChannel2 group = findGroupById(primaryId);
		if (group == null) {
			return;
		}
		if (AudioEngine.getTalkingUser() != null) {
			return;
		}
		ChatUser selected;
		int userId;
		if (pttSendDirection == 0 && (selected = group.getSelectedUser()) != null && selected.isOnline() && selected.canTalk()) {
			userId = selected.getId();
		} else {
			userId = 0;
		}
		SttAudioRecord user = (SttAudioRecord) group.startTalk(userId, button);
		if (user == null) {
			// On failure the group's last result code is reported and talking is turned off again.
			audioCore.reportError(2, group.getLastResult().code);
			audioCore.setTalking(false, 8);
		} else if (!isPttActive()) {
			user.isEnabled(6);
		}
		int openMode = getIntParam("OptOpenByPtt");
		// Open mode 1 always opens the UI on PTT, mode 0 leaves it to the group, and any other
		// value never does.
		if (openMode == 1 || openMode == 0 && group.isOpenByPtt()) {
			Bundle extras = new Bundle();
			extras.putInt("com.sysaren.android.app.INTERRUPT", 5);
			extras.putInt("com.sysaren.android.app.CHANNEL_ID", primaryId);
			if (userId > 0) {
				extras.putInt("com.sysaren.android.app.USER_ID", userId);
			}
			addBundleEvent(8, extras);
			scheduleUpdate(0, 1085, 0L);
		}
	}

	@Override
	public boolean hasNearbyGroups() {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		return !transport.getPeers().isEmpty();
	}

	public int getLastActiveGroupId() {
		synchronized (SttServiceCore.class) {
			return lastActiveGroupId;
		}
	}

	/**
	 * Repeated presses or releases are ignored. A release clears pttHandled so the next press
	 * reaches pickPttTarget again, stops talking and notifies the current talking record. Every
	 * change wakes the loop at once.
	 */
	void setPttActive(boolean active, int source) {
		AudioEngine audioCore = getAudioCore();
		if (audioCore == null) {
			return;
		}
		synchronized (SttServiceCore.class) {
			if (active == this.pttActive) {
				return;
			}
			this.pttActive = active;
			this.pttButton = source;
			if (!active) {
				this.pttHandled = false;
			}
			markInteraction();
		}
		if (!active) {
			audioCore.setTalking(false, 4);
			SttAudioRecord user = AudioEngine.getTalkingUser();
			if (user != null) {
				user.isEnabled(5);
			}
		}
		scheduleUpdate(0, 1090, 0L);
	}

	@Override
	public void refreshNetwork() {
		resetTransport(1);
	}

	@Override
	public SttRecord getTalkingUser() {
		return AudioEngine.getTalkingUser();
	}

	@Override
	public boolean setBtScanning(boolean scanning) {
		BtPttManager btCore = getBtCore();
		if (btCore != null) {
			return btCore.startScan(scanning);
		}
		return false;
	}

	public SttChannel2 getLastActiveGroup() {
		return findGroupById(getLastActiveGroupId());
	}

	/**
	 * Cycles the primary group through getActiveGroupIds only while USB audio, or a wired headset
	 * with SCO, is active, and only with two or more groups. With ids [3, 7, 9], +1 from 9 wraps
	 * to 3 and -1 from 3 wraps to 9. A primary not in the list stays unchanged, but the UI event 8
	 * with the current id is still posted.
	 */
	public void switchPrimaryGroup(int direction, int source) {
		int primaryId = getPrimaryGroupId();
		if (getBoolParam("OptAllowNoPrimary") && primaryId <= 0) {
			return;
		}
		markInteraction();
		if (isUsbAudio() || isWiredHeadset() && isScoActive()) {
			int[] ids = getActiveGroupIds(null);
			if (ids.length >= 2) {
				int index = Arrays.asList(ArrayUtils.toObject(ids)).indexOf(primaryId);
				if (index >= 0) {
					if (direction > 0) {
						index++;
						if (index >= ids.length) {
							index = 0;
						}
					}
					if (direction < 0) {
						index--;
						if (index < 0) {
							index = ids.length - 1;
						}
					}
					primaryId = ids[index];
					setPrimaryGroup(primaryId);
				}
			}
		}
		Bundle extras = new Bundle();
		extras.putInt("com.sysaren.android.app.INTERRUPT", 5);
		extras.putInt("com.sysaren.android.app.CHANNEL_ID", primaryId);
		addBundleEvent(8, extras);
		scheduleUpdate(0, 1095, 0L);
	}

	/**
	 * Returns a copy so callers cannot change the stored account outside the lock.
	 */
	SttParcelables.LinkedAcc getLinkedAcc() {
		synchronized (SttServiceCore.class) {
			if (linkedAcc != null) {
				return new SttParcelables.LinkedAcc(linkedAcc);
			}
			return null;
		}
	}

	/**
	 * Final step of stop(). It empties the groups, sets state 0, delivers the last events and
	 * nulls every shared handle. After it the static getters return null and isRunning2 is false.
	 */
	void release() {
		try {
			clearGroups();
		} catch (Exception e) {
			logError("SttService", e);
		}
		setState(0);
		flushEvents();
		synchronized (SttServiceCore.class) {
			transport = null;
			dbHelper = null;
			audioCore = null;
			btCore = null;
			cpuWakeLock = null;
			appContext = null;
			instance = null;
			startTs = 0L;
		}
	}

	@Override
	public Bundle getTransportInfo() {
		SttTransport transport = getCore();
		if (transport == null) {
			return null;
		}
		return transport.getInfo();
	}

	public void applyUserSetting(int groupId, int userId, int value) {
		SttChannel2 group = findGroupById(groupId);
		if (group != null) {
			ChatUser user = group.getUserById(userId);
			if (user != null) {
				user.updateFlags(value, 0);
			}
		}
	}

	SttTasks.LogUpload.ReportState getLastLogChunk() {
		synchronized (SttServiceCore.class) {
			return lastLogChunk;
		}
	}

	/**
	 * Stops playback with mode 2 whatever group and user are passed.
	 */
	public void resetAudio(int groupId, int userId) {
		AudioEngine.stopPlayback(2);
	}

	public int getGroupsBlocked() {
		synchronized (SttServiceCore.class) {
			return groupsBlocked;
		}
	}

	/**
	 * Key example: group 3, code 5 gives 3 << 12 | 5 = 12293. State event 2048 is sent only when
	 * an entry was really removed.
	 */
	boolean removePendingToken(int groupId, int code) {
		int key = groupId << 12 | code & 0xfff;
		synchronized (pendingTokens) {
			boolean removed;
			if (pendingTokens.containsKey(key)) {
				pendingTokens.remove(Integer.valueOf(key));
				sendStateEvent(2048);
				removed = true;
			} else {
				removed = false;
			}
			return removed;
		}
	}

	public void resetUser(int groupId, int userId) {
		SttChannel2 group = findGroupById(groupId);
		if (group != null) {
			ChatUser user = group.getUserById(userId);
			if (user != null) {
				user.clearRev();
			}
		}
	}

	public int getGroupsTotal() {
		synchronized (SttServiceCore.class) {
			return groupsTotal;
		}
	}

	/**
	 * Without a transport nothing is removed, not even from the table. Otherwise the group leaves
	 * the table before the transport forgets it and the group is released.
	 */
	void removeGroup(String key) {
		SttTransport transport = getCore();
		if (transport == null) {
			return;
		}
		SttChannel2 group;
		synchronized (groupsByName) {
			group = groupsByName.remove(key);
		}
		if (group != null) {
			transport.removeGroup(key);
			group.release();
			sendStateEvent(16);
		}
	}

	/**
	 * A negative argument keeps the current value, 0 means off and positive means on. The route is
	 * used as a group id: when the route, mic or Bluetooth audio changed, the route's group
	 * becomes visible with the mic state. The previous route's group is hidden, so moving from
	 * route 2 to 4 with the mic on shows 4 and hides 2.
	 */
	@Override
	public void updateUiState(int wiredState, int btAudioState, int scoState, int usbState, int route, int micState) {
		try {
			BtPttManager btCore = getBtCore();
			if (!isRunning2() || btCore == null) {
				return;
			}
			boolean newMic;
			int prevRoute;
			boolean scoStarted;
			boolean stopScan;
			boolean noPushToken;
			synchronized (SttServiceCore.class) {
				boolean newWired = wiredState < 0 ? this.wiredHeadset : wiredState > 0;
				boolean newBtAudio = btAudioState < 0 ? this.bluetoothAudio : btAudioState > 0;
				boolean newSco = scoState < 0 ? this.scoActive : scoState > 0;
				boolean newUsb = usbState < 0 ? this.usbAudio : usbState > 0;
				newMic = micState < 0 ? this.micOn : micState > 0;
				prevRoute = this.audioRoute;
				if (prevRoute == route && this.micOn == newMic && this.bluetoothAudio == newBtAudio) {
					prevRoute = -1;
				}
				scoStarted = !this.scoActive && newSco;
				this.wiredHeadset = newWired;
				this.bluetoothAudio = newBtAudio;
				this.scoActive = newSco;
				this.usbAudio = newUsb;
				this.audioRoute = route;
				this.micOn = newMic;
				// Bluetooth scanning is switched off unless both a wired headset and SCO are
				// active.
				stopScan = !(newWired && newSco);
				markInteraction();
				noPushToken = pushToken == null;
			}
			if (stopScan) {
				btCore.setStateFlag(0);
			}
			// The first SCO start marks background audio as good, resets the scan timer and,
			// without a push token, reruns the app-start hook.
			if (scoStarted) {
				setBoolParam("ParamBgAudioGood", true);
				btCore.resetScanTime();
				if (noPushToken) {
					MyApp.AppHooks hooks = MyApp.getHooks();
					if (hooks != null) {
						hooks.onAppStart();
					}
				}
			}
			if (prevRoute != -1) {
				SttChannel2 group = findGroupById(route);
				if (group != null) {
					group.setVisible(newMic);
				}
				if (prevRoute > 0 && route != prevRoute) {
					SttChannel2 prevGroup = findGroupById(prevRoute);
					if (prevGroup != null) {
						prevGroup.setVisible(false);
					}
				}
			}
			sendStateEvent(256);
			requestUpdate(0, 1045);
			AudioEngine.onUiStateChanged();
		} catch (Throwable e) {
			logError("SttService", e);
		}
	}

	/**
	 * The bind time is refreshed even when the key already exists, which resets the 60 s window
	 * hasPendingToken uses.
	 */
	boolean addPendingToken(int groupId, int code, Bundle data) {
		int key = code & 0xfff | groupId << 12;
		synchronized (pendingTokens) {
			bindTimes.put(groupId, System.currentTimeMillis());
			boolean added;
			if (!pendingTokens.containsKey(key)) {
				pendingTokens.put(key, data);
				sendStateEvent(2048);
				added = true;
			} else {
				added = false;
			}
			return added;
		}
	}

	public int getPrimaryGroupId() {
		synchronized (SttServiceCore.class) {
			return primaryGroupId;
		}
	}

	/**
	 * Opens the main activity through a PendingIntent with a fixed request code. Group and user
	 * extras are added only for a positive group id. Any failure is logged.
	 */
	public void openMainActivity(int interrupt, int groupId, int userId) {
		try {
			Intent intent = new Intent(MyApp.getInstance(), ActivityMain.class);
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.putExtra("com.sysaren.android.app.INTERRUPT", interrupt);
			if (groupId > 0) {
				intent.putExtra("com.sysaren.android.app.CHANNEL_ID", groupId);
				intent.putExtra("com.sysaren.android.app.USER_ID", userId);
			}
			intent.setFlags(270532608);
			PendingIntent.getActivity(MyApp.getInstance(), 99995, intent, 0x8000000 | 0x4000000).send();
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	/**
	 * A group with the same guid replaces the old entry without releasing it. Event 65552 has a
	 * 0xff0000 bit, so it is queued under the group's own id.
	 */
	void addGroup(SttChannel2 group) {
		String key = group.getGuid();
		synchronized (groupsByName) {
			groupsByName.put(key, group);
		}
		addEventWithId(65552, group.getId());
	}

	/**
	 * Looks up an id in the server list; -1 means the id is not listed or has no status.
	 */
	int getPurchaseStatus(String id) {
		synchronized (SttServiceCore.class) {
			for (int i = 0; i < tokensJsonArray.length(); i++) {
				JSONObject entry = tokensJsonArray.optJSONObject(i);
				if (entry != null && TextUtils.equals(id, entry.optString("id"))) {
					return entry.optInt("status", -1);
				}
			}
			return -1;
		}
	}

	/**
	 * Writes the identity, nickname, flags, both purchase stores and the linked account from one
	 * consistent snapshot taken under the class lock. The three older token keys are always
	 * removed, so a migration in loadSettings happens once. apply() writes asynchronously.
	 */
	void savePrefs() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		synchronized (SttServiceCore.class) {
			editor.putString("device", Build.MANUFACTURER + " " + Build.MODEL);
			editor.putString("GUID", guid);
			editor.putString("DefaultNickname", nickname);
			editor.putBoolean("fg", foreground);
			editor.putInt("PV", pvFlagsValue);
			editor.putInt("pvFlags", pvFlags);
			editor.putString("pvPurchases", getPurchasesString());
			editor.putString("PvTokens2", getTokensString());
			SttParcelables.LinkedAcc acc = linkedAcc;
			if (acc != null) {
				editor.putInt("accType", acc.provider);
				editor.putString("accId", linkedAcc.id);
				editor.putString("accName", linkedAcc.displayName);
				editor.putString("accEmail", linkedAcc.email);
			} else {
				editor.remove("accType");
				editor.remove("accId");
				editor.remove("accName");
				editor.remove("accEmail");
			}
			editor.remove("PvToken");
			editor.remove("PvToken2");
			editor.remove("PvTokens");
		}
		editor.apply();
	}

	@Override
	public int getPvFlags() {
		synchronized (SttServiceCore.class) {
			return pvFlags;
		}
	}

	/**
	 * These two use the instance lock, the same one setPushToken takes.
	 */
	synchronized int getPushProviderId() {
		return pushProviderId;
	}

	synchronized String getPushToken() {
		return pushToken;
	}

	/**
	 * Swaps the queue out under its lock and delivers outside it, so listeners may queue new
	 * events; those wait for the next flush. Delivery runs from the highest key down: id-keyed
	 * events, then key 0, then bundle events.
	 */
	void flushEvents() {
		SparseArray<PendingEvent> events;
		synchronized (pendingRequests) {
			events = pendingRequests.clone();
			pendingRequests.clear();
		}
		for (int i = events.size() - 1; i >= 0; i--) {
			deliverEvent(events.keyAt(i), events.valueAt(i));
		}
	}

	/**
	 * Null rather than "[]" when the server list is empty, so the stored key holds null.
	 */
	String getPurchasesString() {
		synchronized (SttServiceCore.class) {
			return tokensJsonArray.length() > 0 ? tokensJsonArray.toString() : null;
		}
	}

	/**
	 * A stored value changes only for a known banner whose state differs. A non-zero value keeps
	 * the current time above the low byte; 0 stores a plain 0. The pending-token list is updated
	 * whatever happened: 1 adds the banner, any other value removes it.
	 */
	void setLocalBannerState(int code, int value) {
		synchronized (SttServiceCore.class) {
			int current = getLocalBannerState(code);
			if (current >= 0 && current != value) {
				int bannerId = MyApp.getLowBits12(code);
				String key = (String) BANNER_KEY_MAP.get(bannerId);
				if (key != null) {
					// low byte holds the state, the rest the time it was set
					long stored = value;
					if (value != 0) {
						stored |= System.currentTimeMillis() & ~0xffL;
					}
					bannerState.putLong(key, stored);
					SharedPreferences prefs = getPrefs();
					if (prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(key, stored);
						editor.apply();
					}
				}
			}
		}
		// a raised (1) banner is on the UI's banner list, as the groups' are
		if (value == 1) {
			addPendingToken(0, code, new Bundle());
		} else {
			removePendingToken(0, code);
		}
	}

	@Override
	public int getTransportStatus() {
		SttTransport transport = getCore();
		if (transport == null) {
			return 0;
		}
		return transport.getStatus();
	}

	@Override
	public boolean isAudioActive() {
		AudioEngine audioCore = getAudioCore();
		return audioCore != null && audioCore.isActive();
	}

	/**
	 * The first reading and each unplug request flag 4, so the loop starts a new statistics
	 * period. A drop from 20% or more to below 20% sets lowBatteryNotified once per period; 21
	 * then 19 sets it.
	 */
	void setBatteryLevel(int level, boolean isCharging) {
		synchronized (SttServiceCore.class) {
			int prevLevel = batteryLevel;
			boolean first = prevLevel < 0;
			boolean chargingChanged = this.charging != isCharging;
			if (prevLevel >= 20 && level < 20 && !lowBatteryNotified) {
				lowBatteryNotified = true;
			}
			batteryLevel = level;
			this.charging = isCharging;
			if (first || chargingChanged && !isCharging) {
				requestUpdate(4, 1036);
			}
		}
	}

	@Override
	public boolean isAudioPlaying() {
		return AudioEngine.isPlaying();
	}

	/**
	 * Every key is copied as a string, with missing values turned into "", before the map is
	 * queued as a push task.
	 */
	@Override
	public void onPushBundle(Bundle data) {
		try {
			Map map = new Hashtable();
			for (String key : data.keySet()) {
				map.put(key, data.getString(key, ""));
			}
			onPushMessage(map);
		} catch (Throwable e) {
			MyApp.logError("SttService", e);
		}
	}

	/**
	 * Null is ignored and an equal name is not saved again.
	 */
	void setNickname(String name) {
		boolean changed;
		synchronized (SttServiceCore.class) {
			if (name != null && (nickname == null || !name.contentEquals(nickname))) {
				nickname = name;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			savePrefs();
		}
	}

	@Override
	public int getState() {
		synchronized (SttServiceCore.class) {
			return state;
		}
	}

	/**
	 * Only two keys are accepted. The timeout lives in memory and in the preferences. The session
	 * timestamp lives only in the preferences, and a change also refreshes the UI. An unchanged
	 * value, or any other key, returns false.
	 */
	@Override
	public boolean setLongParam(String key, long value) {
		if (getLongParam(key) == value) {
			return false;
		}
		boolean changed;
		boolean notify;
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "OptAutoCloseTimeout":
					this.autoCloseTimeout = value;
					changed = true;
					notify = false;
					break;
				case "ParamLastServerSessionTs":
					changed = true;
					notify = true;
					break;
				default:
					changed = false;
					notify = false;
					break;
			}
		}
		if (changed) {
			Map keyMap = PREF_KEY_MAP;
			if (keyMap.containsKey(key)) {
				SharedPreferences prefs = getPrefs();
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong((String) keyMap.get(key), value);
					editor.apply();
				}
			}
		}
		if (notify) {
			sendStateEvent(1);
			requestUpdate(0, 1025);
		}
		return changed;
	}

	/**
	 * Null stores zeros, which loadSettings treats as no previous report.
	 */
	void setLastLogChunk(SttTasks.LogUpload.ReportState chunk) {
		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		synchronized (SttServiceCore.class) {
			lastLogChunk = chunk;
			editor.putLong("LogLastChunkTs", chunk != null ? chunk.createdAt : 0L);
			editor.putInt("LogLastChunkSize", chunk != null ? chunk.reportLength : 0);
		}
		editor.apply();
	}

	/**
	 * Returns the first server entry with a positive status whose sku's product type meets pvMask,
	 * or null.
	 */
	@Override
	public String getPurchaseJson(int pvMask) {
		synchronized (SttServiceCore.class) {
			for (int i = 0; i < tokensJsonArray.length(); i++) {
				JSONObject entry = tokensJsonArray.optJSONObject(i);
				if (entry != null && entry.optInt("status", -1) > 0 && (MyApp.getProductType(entry.optString("sku")) & pvMask) != 0) {
					return entry.toString();
				}
			}
			return null;
		}
	}

	/**
	 * Also true when the group has not been bound for 60 s, including never: a group never bound
	 * gives now - 0, far above 60,000.
	 */
	boolean hasPendingToken(int groupId, int code) {
		int key = code & 0xfff | groupId << 12;
		synchronized (pendingTokens) {
			return pendingTokens.containsKey(key) || System.currentTimeMillis() - bindTimes.get(groupId, 0L) > 60000L;
		}
	}

	/**
	 * Sends event 65536 for the old and the new primary, each under its own id, persists "pgId"
	 * and wakes the loop. Setting the current id does nothing.
	 */
	void setPrimaryGroup(int groupId) {
		synchronized (SttServiceCore.class) {
			int prevId = this.primaryGroupId;
			if (prevId == groupId) {
				return;
			}
			if (prevId > 0) {
				addEventWithId(65536, prevId);
			}
			this.primaryGroupId = groupId;
			if (groupId > 0) {
				addEventWithId(65536, groupId);
			}
			SharedPreferences prefs = getPrefs();
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("pgId", this.primaryGroupId);
				editor.apply();
			}
			requestUpdate(0, 1050);
		}
	}

	/**
	 * Needs the Bluetooth manager, as getIntParam does. Only the five option keys count as changed
	 * and are persisted. The built-in scan mode is kept in memory only. The update-available value
	 * raises or clears banner 3008. The Bluetooth scan mode is handed to the manager. The last
	 * three return false.
	 */
	@Override
	public boolean setIntParam(String key, int value) {
		BtPttManager btCore = getBtCore();
		boolean changed = false;
		if (btCore == null) {
			return false;
		}
		if (getIntParam(key) == value) {
			return false;
		}
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "OptDayNight":
					this.dayNight = value;
					changed = true;
					break;
				case "OptOrientation":
					orientation = value;
					changed = true;
					break;
				case "OptTalkButtonBehavior":
					talkButtonBehavior = value;
					changed = true;
					break;
				case "OptOpenByPtt":
					openByPtt = value;
					changed = true;
					break;
				case "OptPttSendDirection":
					pttSendDirection = value;
					changed = true;
					break;
				case "ParamPttBuiltinScanMode":
					pttScanMode = value;
					break;
				case "ParamUpdateAvailable": {
					updateAvailable = value;
					int current = getBannerState(3008);
					if (updateAvailable > 0) {
						if (current == 0) {
							setLocalBannerState(3008, 1);
						}
					} else if (current != 0) {
						setLocalBannerState(3008, 0);
					}
					break;
				}
				default:
					break;
			}
		}
		if (key.equals("ParamPttBtScanMode")) {
			btCore.setStateFlag(value);
		}
		if (changed) {
			Map keyMap = PREF_KEY_MAP;
			if (keyMap.containsKey(key)) {
				SharedPreferences prefs = getPrefs();
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt((String) keyMap.get(key), value);
					editor.apply();
				}
			}
		}
		return changed;
	}

	public void handleMediaIntent(Intent intent) {
		AudioEngine audioCore = getAudioCore();
		if (audioCore != null) {
			audioCore.handleIntent(intent);
		}
	}

	/**
	 * Applies the pv value and purchase list from the server. Moving between zero and non-zero
	 * raises one activation banner and clears the other. The list is reparsed only when pv or its
	 * hash changes, and an empty string counts as no list.
	 */
	void updatePv(int pv, int serverFlags, String purchases) {
		boolean changed = false;
		try {
			synchronized (SttServiceCore.class) {
				if (pvFlagsValue == 0 && pv != 0) {
					logDebug("SttService", "[BLN] ACTIVATED (" + pv + ")!!!\n");
					setLocalBannerState(2099, 1);
					setLocalBannerState(2130, 0);
				}
				if (pvFlagsValue != 0 && pv == 0) {
					logDebug("SttService", "[BLN] DEACTIVATED!!!\n");
					setLocalBannerState(2130, 1);
					setLocalBannerState(2099, 0);
				}
				if (purchases != null && purchases.isEmpty()) {
					purchases = null;
				}
				int hash = purchases != null ? purchases.hashCode() : 0;
				if (pvFlagsValue != pv || tokensHash != hash) {
					pvFlagsValue = pv;
					tokensJsonArray = purchases != null ? new JSONArray(purchases) : new JSONArray();
					tokensHash = hash;
					changed = true;
				}
				// The high byte comes from the server and the low byte stays local. Bit 1 clears
				// when pv has 4 or the server sets 0x100, bit 2 when pv has 2, bit 4 when pv has
				// 1. The 0x10 request bit survives only while pv has 2.
				int flags = serverFlags & 0xff00 | pvFlags & 0xff;
				if ((pv & 4) != 0 || (flags & 0x100) != 0) {
					flags &= ~1;
				}
				int anywhere = pv & 2;
				if (anywhere != 0) {
					flags &= ~2;
				}
				if ((pv & 1) != 0) {
					flags &= ~4;
				}
				if ((flags & 0x10) != 0 && anywhere == 0) {
					flags &= ~0x10;
				}
				// tokens the server does not know yet keep their pending flags
				Iterator<String> it = purchasesJson.keys();
				boolean noPendingPremium = true;
				boolean noPendingAnywhere = true;
				while (it.hasNext()) {
					String token = it.next();
					JSONObject entry = purchasesJson.optJSONObject(token);
					if (entry == null || -1 != getPurchaseStatus(ByteUtils.md5Hex(token))) {
						continue;
					}
					int entryPv = entry.optInt("pv", 0);
					if (entryPv == 1) {
						noPendingPremium = false;
					}
					if (entryPv == 2) {
						noPendingAnywhere = false;
					}
				}
				// A pending bit survives only while a local token of that pv is still unknown to
				// the server. Server flags 0x0100 with local 0x06, pv 0 and no unknown tokens give
				// 0x0100.
				if (noPendingPremium) {
					flags &= ~4;
				}
				if (noPendingAnywhere) {
					flags &= ~2;
				}
				if (pvFlags != flags) {
					pvFlags = flags;
					changed = true;
				}
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
		if (changed) {
			savePrefs();
			sendStateEvent(5);
			requestUpdate(0, 1080);
		}
	}

	/**
	 * Takes a short wake lock and queues the message for the transport; without a transport the
	 * message is dropped.
	 */
	public void onPushMessage(Map data) {
		logStep(1020);
		SttTransport transport = getCore();
		if (transport != null) {
			transport.enqueue(new SttTasks.PushTask(data));
		}
	}

	void setScreenOn(boolean on) {
		synchronized (SttServiceCore.class) {
			screenOn = on;
			sendStateEvent(1);
		}
	}

	/**
	 * On a real change it saves, tells every group, clears account data when the account was
	 * removed, schedules a sync and requests flag 8 so the loop resets connections.
	 */
	@Override
	public void setLinkedAcc(SttParcelables.LinkedAcc acc) {
		boolean changed;
		synchronized (SttServiceCore.class) {
			if (!SttParcelables.LinkedAcc.areEqual(linkedAcc, acc)) {
				linkedAcc = acc;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			savePrefs();
			for (SttChannel2 group : getGroupsList()) {
				group.onLinkedAccChanged();
				if (acc == null) {
					group.clearAccData();
				}
			}
			SttTransport transport = getCore();
			if (transport != null) {
				transport.scheduleSync(null, 0L);
			}
			requestUpdate(8, 1105);
		}
	}

	public boolean isBtPttReady() {
		BtPttManager btCore = getBtCore();
		return btCore != null && btCore.isA2dpActive();
	}

	/**
	 * Every change updates the public status text and sends state event 1; setting the same state
	 * sends nothing.
	 */
	void setState(int newState) {
		synchronized (SttServiceCore.class) {
			if (this.state != newState) {
				this.state = newState;
				statusText = "state " + newState;
				sendStateEvent(1);
			}
		}
	}

	@Override
	public int[] getGroupIds() {
		return getActiveGroupIds(null);
	}

	/**
	 * The overlay permission is checked through Settings. The two Bluetooth runtime permissions
	 * count as granted below API 31, where they do not exist. When granted, the matching disabled
	 * flag is cleared. Fine location clears the background flag too, but only when the
	 * fine-location flag itself changed.
	 */
	public boolean checkPermission(String permission) {
		Context context = getAppContext();
		if (context == null) {
			return false;
		}
		if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
			return Settings.canDrawOverlays(context);
		}
		if ((permission.equals("android.permission.BLUETOOTH_CONNECT") || permission.equals("android.permission.BLUETOOTH_SCAN"))
				&& Build.VERSION.SDK_INT < 31) {
			return true;
		}
		boolean granted = ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == 0;
		if (granted) {
			synchronized (SttServiceCore.class) {
				switch (permission) {
					case "android.permission.RECORD_AUDIO":
						setBoolParam("FtrMicDisabled", false);
						break;
					case "android.permission.CAMERA":
						setBoolParam("FtrCameraDisabled", false);
						break;
					case "android.permission.ACCESS_FINE_LOCATION":
						if (setBoolParam("FtrLocationDisabled", false)) {
							setBoolParam("FtrLocationBgDisabled", false);
						}
						break;
					case "android.permission.ACCESS_BACKGROUND_LOCATION":
						setBoolParam("FtrLocationBgDisabled", false);
						break;
					case "android.permission.BLUETOOTH_CONNECT":
						setBoolParam("FtrBluetoothDisabled", false);
						break;
					default:
						break;
				}
			}
		}
		return granted;
	}

	/**
	 * State 1 means a stop is in progress, and start does nothing. Any other non-zero state is
	 * logged but startup goes on. State 2 is set before the thread starts so NamedThread.run's
	 * running check passes.
	 */
	public void start() {
		int state = getState();
		if (state == 1) {
			return;
		}
		if (state != 0) {
			logError("SttService", new Exception("_2: " + state));
		}
		logStep(1005);
		setState(2);
		loadSettings();
		synchronized (SttServiceCore.class) {
			audioThread = new CoreThread();
			audioThread.start();
		}
	}

	@Override
	public void setTalking(boolean talking) {
		AudioEngine audioCore = getAudioCore();
		if (audioCore != null) {
			audioCore.setTalking(talking, 0);
		}
	}

	public void refreshAudio() {
		AudioEngine audioCore = getAudioCore();
		if (audioCore != null) {
			audioCore.refresh();
		}
	}

	/**
	 * Used for automatic switches: ignored when auto-switching is off, or when an empty primary is
	 * allowed and none is set.
	 */
	void switchPrimaryTo(int groupId) {
		synchronized (SttServiceCore.class) {
			if (!autoSwitchPrimary) {
				return;
			}
			if (allowNoPrimary && primaryGroupId <= 0) {
				return;
			}
			setPrimaryGroup(groupId);
		}
	}

	/**
	 * Updates one boolean option, or returns false when it already has that value. Each case
	 * records what must follow: persisting, audio or Bluetooth refresh, a network refresh, a UI
	 * refresh. Options held as ints are stored with putInt so loadSettings can read them back.
	 * Only keys in PREF_KEY_MAP reach the file. Returns whether the key was recognised.
	 */
	@Override
	public boolean setBoolParam(String key, boolean value) {
		if (getBoolParam(key) == value) {
			return false;
		}
		boolean persist = false;
		boolean refreshAudio = false;
		boolean refreshBt = false;
		boolean refreshNetwork = false;
		boolean notifyUi = false;
		Integer intValue = null;
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "FtrMicDisabled":
					micDisabled = value;
					persist = true;
					notifyUi = !value;
					break;
				case "FtrCameraDisabled":
					cameraDisabled = value;
					persist = true;
					notifyUi = !value;
					break;
				case "FtrLocationDisabled":
					locationDisabled = value;
					persist = true;
					notifyUi = !value;
					refreshNetwork = !value;
					break;
				case "FtrLocationBgDisabled":
					locationBgDisabled = value;
					persist = true;
					notifyUi = !value;
					refreshNetwork = !value;
					break;
				case "FtrBluetoothDisabled":
					bluetoothDisabled = value;
					persist = true;
					refreshAudio = !value;
					notifyUi = !value;
					refreshBt = !value;
					break;
				case "OptSupportBluetooth":
					supportBluetooth = value;
					persist = true;
					refreshAudio = true;
					refreshBt = true;
					break;
				case "OptSpeakerAlways":
					speakerAlways = value;
					persist = true;
					refreshAudio = true;
					break;
				case "OptAutoRecVolumeControl":
					autoRecVolumeControl = value;
					persist = true;
					break;
				case "OptAutoplayWoDelay":
					autoplayWoDelay = value;
					persist = true;
					break;
				case "OptAudioReleaseAsap":
					audioReleaseAsap = value;
					persist = true;
					break;
				case "OptOpenWithoutUnlock":
					intValue = value ? 1 : 0;
					openWithoutUnlock = intValue;
					persist = true;
					break;
				case "OptVolumeKeysEnabled":
					intValue = value ? 1 : 0;
					volumeKeysEnabled = intValue;
					persist = true;
					notifyUi = true;
					break;
				case "OptBluetoothButtonsEnabled":
					bluetoothButtonsEnabled = value;
					persist = true;
					refreshAudio = true;
					notifyUi = true;
					refreshBt = true;
					break;
				case "OptBuiltinButtonsEnabled":
					builtinButtonsEnabled = value;
					persist = true;
					notifyUi = true;
					break;
				case "OptAutoSwitchPrimary":
					autoSwitchPrimary = value;
					persist = true;
					break;
				case "OptAllowNoPrimary":
					allowNoPrimary = value;
					persist = true;
					break;
				case "OptNoQasWhenPtt":
					noQasWhenPtt = value;
					persist = true;
					break;
				case "ParamBgAudioGood":
					bgAudioGood = value;
					persist = true;
					break;
				default:
					break;
			}
		}
		if (persist) {
			Map keyMap = PREF_KEY_MAP;
			if (keyMap.containsKey(key)) {
				SharedPreferences prefs = getPrefs();
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (intValue != null) {
						editor.putInt((String) keyMap.get(key), intValue);
					} else {
						editor.putBoolean((String) keyMap.get(key), value);
					}
					editor.apply();
				}
			}
		}
		if (refreshAudio) {
			AudioEngine audioCore = getAudioCore();
			if (audioCore != null) {
				audioCore.onSettingsChanged();
			}
		}
		if (refreshBt) {
			BtPttManager btCore = getBtCore();
			if (btCore != null) {
				btCore.refreshBondedDevices();
			}
		}
		if (refreshNetwork) {
			SttTransport transport = getCore();
			if (transport != null) {
				transport.onNetworkChanged(true);
				requestUpdate(0, 1015);
			}
		}
		if (notifyUi) {
			sendStateEvent(1);
			// The UI refresh requests flag 8 as well, so clearing a disabled feature also resets
			// the transport connections.
			requestUpdate(8, 1020);
		}
		return persist;
	}

	@Override
	public String getTokensString() {
		synchronized (SttServiceCore.class) {
			return purchasesJson.length() > 0 ? purchasesJson.toString() : null;
		}
	}

	@Override
	public boolean isForeground() {
		synchronized (SttServiceCore.class) {
			return foreground;
		}
	}

	/**
	 * Only replaces the GUID when the caller's old value is still current, so two callers that saw
	 * the same GUID produce one new value. Afterwards it saves, syncs, tells the transport and
	 * requests flag 8 for new connections.
	 */
	void regenerateGuid(String oldGuid) {
		SttTransport transport = getCore();
		if (transport == null) {
			return;
		}
		String current = getGuid();
		if (!TextUtils.equals(oldGuid, current)) {
			return;
		}
		synchronized (SttServiceCore.class) {
			guid = UUID.randomUUID().toString().replace("-", "");
			guidBytes = ByteUtils.parseHex(guid);
			CRC32 crc = new CRC32();
			crc.update(guidBytes);
			guidCrc = (int) crc.getValue();
		}
		savePrefs();
		transport.scheduleSync(null, 0L);
		transport.onGuidChanged();
		requestUpdate(8, 1040);
		MyApp.logDebug("SttService", "!!! CHANGE GUID 2 !!! / was: " + current + "\n");
	}

	/**
	 * Choosing the current primary again means clearing it to 0, which is allowed only with
	 * allowNoPrimary. With primary 5, toggling 5 asks for 0 and toggling 7 sets 7.
	 */
	void togglePrimaryGroup(int groupId) {
		synchronized (SttServiceCore.class) {
			if (groupId > 0 && primaryGroupId == groupId) {
				groupId = 0;
			}
			if (!allowNoPrimary && groupId <= 0) {
				return;
			}
			setPrimaryGroup(groupId);
		}
	}

	/**
	 * Returns -1 when the Bluetooth manager is not ready or the key is unknown. The built-in scan
	 * flags also report 256 while PTT is active, and both Bluetooth keys are answered by the
	 * manager.
	 */
	@Override
	public int getIntParam(String key) {
		BtPttManager btCore = getBtCore();
		int value = -1;
		if (btCore == null) {
			return -1;
		}
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "OptTalkButtonBehavior":
					value = talkButtonBehavior;
					break;
				case "OptDayNight":
					value = dayNight;
					break;
				case "OptOrientation":
					value = orientation;
					break;
				case "OptOpenByPtt":
					value = openByPtt;
					break;
				case "OptPttSendDirection":
					value = pttSendDirection;
					break;
				case "ParamPttBuiltinScanMode":
					value = pttScanMode;
					break;
				case "ParamPttBuiltinScanFlags":
					value = pttScanFlags | (pttActive ? 256 : 0);
					break;
				case "ParamUpdateAvailable":
					value = updateAvailable;
					break;
				default:
					break;
			}
		}
		if (key.equals("ParamPttBtScanFlags")) {
			value = btCore.getPttFlags();
		} else if (key.equals("ParamPttBtScanMode")) {
			value = btCore.getStateFlags();
		}
		return value;
	}

	/**
	 * Stored options are read under the class lock. Live Bluetooth and group answers come after
	 * it, so those calls never run while the lock is held. Unknown keys return false.
	 */
	@Override
	public boolean getBoolParam(String key) {
		boolean value;
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "FtrMicDisabled":
					value = micDisabled;
					break;
				case "FtrCameraDisabled":
					value = cameraDisabled;
					break;
				case "FtrLocationDisabled":
					value = locationDisabled;
					break;
				case "FtrLocationBgDisabled":
					value = locationBgDisabled;
					break;
				case "FtrBluetoothDisabled":
					value = bluetoothDisabled;
					break;
				case "OptSupportBluetooth":
					value = supportBluetooth;
					break;
				case "OptSpeakerAlways":
					value = speakerAlways;
					break;
				case "OptAutoRecVolumeControl":
					value = autoRecVolumeControl;
					break;
				case "OptAutoplayWoDelay":
					value = autoplayWoDelay;
					break;
				case "OptAudioReleaseAsap":
					value = audioReleaseAsap;
					break;
				case "OptOpenWithoutUnlock":
					value = openWithoutUnlock == 1;
					break;
				case "OptBluetoothButtonsEnabled":
					value = bluetoothButtonsEnabled;
					break;
				case "OptBuiltinButtonsEnabled":
					value = builtinButtonsEnabled;
					break;
				case "OptAutoSwitchPrimary":
					value = autoSwitchPrimary;
					break;
				case "OptAllowNoPrimary":
					value = allowNoPrimary;
					break;
				case "OptNoQasWhenPtt":
					value = noQasWhenPtt;
					break;
				case "ParamBgAudioGood":
					value = bgAudioGood;
					break;
				case "OptVolumeKeysEnabled":
					value = volumeKeysEnabled == 1;
					break;
				default:
					value = false;
					break;
			}
		}
		switch (key) {
			case "ParamPttBtAllowed": {
				BtPttManager btCore = getBtCore();
				if (btCore != null) {
					value = btCore.isBtAvailable();
				}
				break;
			}
			case "ParamPttBtConnected": {
				BtPttManager btCore = getBtCore();
				if (btCore != null) {
					value = btCore.isScoActive();
				}
				break;
			}
			case "ParamPttBtReady": {
				BtPttManager btCore = getBtCore();
				if (btCore != null) {
					value = btCore.isA2dpActive();
				}
				break;
			}
			case "ParamCanHaveMoreGroups":
				value = canSwitchGroups();
				break;
			case "ParamPttBtIsScanning": {
				BtPttManager btCore = getBtCore();
				if (btCore != null) {
					value = btCore.isScanning();
				}
				break;
			}
			default:
				break;
		}
		return value;
	}

	boolean hasLinkedAcc() {
		synchronized (SttServiceCore.class) {
			return linkedAcc != null;
		}
	}

	/**
	 * Adds the gap since the previous call, capped at 20 s: a call 5 s later adds 5,000 and one 2
	 * min later adds 20,000.
	 */
	public void markInteraction() {
		synchronized (SttServiceCore.class) {
			long now = System.currentTimeMillis();
			long last = this.interactionTs;
			if (last > 0L) {
				interactionTimeMs += Math.min(now - last, 20000L);
			}
			this.interactionTs = now;
		}
	}

	/**
	 * Runs at most once per 900,000 ms (15 min), whatever flag 2 requests. The sections come from
	 * the listener, the groups, each subsystem, the CPU counters and the threads, joined into one
	 * debug log entry.
	 */
	public void dumpDiagnostics() {
		long now = System.currentTimeMillis();
		synchronized (SttServiceCore.class) {
			if (now - lastDumpTs < 900000L) {
				return;
			}
			lastDumpTs = now;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n---=== DUMP START ===---\t\t/ ").append(now).append("\n");
		Context context = getAppContext();
		if (context instanceof CoreListener) {
			sb.append(((CoreListener) context).describeState());
		}
		sb.append(buildServiceDump());
		sb.append(buildGroupsDump());
		SttTransport transport = getCore();
		if (transport != null) {
			sb.append(transport.dumpConnections());
			sb.append(transport.dumpPeers());
			sb.append(transport.dumpQueue());
			sb.append(transport.dumpStats());
			sb.append(transport.dumpSessions());
		}
		AudioEngine audioCore = getAudioCore();
		if (audioCore != null) {
			sb.append("\n--- AUDIO -----------------\n");
			sb.append(audioCore.dumpState());
			sb.append(audioCore.dumpRecorder());
			sb.append(audioCore.dumpPlayer());
			sb.append(audioCore.dumpFocus());
			sb.append(audioCore.dumpRoutes());
			sb.append(audioCore.dumpQueue());
		}
		BtPttManager btCore = getBtCore();
		if (btCore != null) {
			sb.append(btCore.getDebugInfo());
		}
		MyApp.logDebug("SttService", sb.append(buildCpuDump()).append(NamedThread.dumpThreads()).append("\n---===  DUMP END  ===---\n\n").toString());
	}

	boolean isSupportBluetooth() {
		synchronized (SttServiceCore.class) {
			return supportBluetooth;
		}
	}

	/**
	 * Only the two server-address keys and the Bluetooth device list are accepted; they live only
	 * in the preferences.
	 */
	@Override
	public boolean setStringParam(String key, String value) {
		if (TextUtils.equals(getStringParam(key), value)) {
			return false;
		}
		boolean changed;
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "ParamLastServerIp":
				case "ParamLastServerIp6":
				case "ParamBtPttDevices":
					changed = true;
					break;
				default:
					changed = false;
					break;
			}
		}
		if (changed) {
			Map keyMap = PREF_KEY_MAP;
			if (keyMap.containsKey(key)) {
				SharedPreferences prefs = getPrefs();
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString((String) keyMap.get(key), value);
					editor.apply();
				}
			}
		}
		return changed;
	}

	public boolean isUsbAudio() {
		synchronized (SttServiceCore.class) {
			return usbAudio;
		}
	}

	boolean shouldUseSpeaker() {
		return isSpeakerAlways() || !AudioEngine.isIdle();
	}

	/**
	 * Level 3 requests flags 10 (a connection reset and a diagnostics dump); every other level
	 * requests 8 alone.
	 */
	@Override
	public void requestRefresh(int level) {
		if (getCore() == null) {
			return;
		}
		int flags = level == 3 ? 10 : 8;
		try {
			requestUpdate(flags, 1005);
		} catch (Exception e) {
			logError("SttService", e);
		}
	}

	/**
	 * Shutdown order: unregister the receiver, set state 1 so the loop and receiver stop, wake the
	 * loop, interrupt every NamedThread, shut down the subsystems, wait up to 2.5 s for threads to
	 * finish, then release all handles.
	 */
	public void stop() {
		ActionReceiver last;
		synchronized (SttServiceCore.class) {
			last = receiver;
			receiver = null;
			audioThread = null;
		}
		try {
			Context context = getAppContext();
			if (last != null && context != null) {
				context.unregisterReceiver(last);
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
		setState(1);
		requestUpdate(0, 1010);
		NamedThread.interruptAll();
		try {
			SttTransport transport = getCore();
			if (transport != null) {
				transport.shutdown();
			}
			AudioEngine audioCore = getAudioCore();
			if (audioCore != null) {
				audioCore.shutdown();
			}
			BtPttManager btCore = getBtCore();
			if (btCore != null) {
				btCore.resetProfiles();
			}
		} catch (Exception e) {
			logError("SttService", e);
		}
		NamedThread.waitForThreads(2500L);
		release();
	}

	/**
	 * Only the auto-close timeout is kept in memory; any other key is read from the preferences
	 * under its mapped key, with -1 when missing.
	 */
	@Override
	public long getLongParam(String key) {
		boolean fromPrefs;
		long value;
		synchronized (SttServiceCore.class) {
			if (key.equals("OptAutoCloseTimeout")) {
				fromPrefs = false;
				value = autoCloseTimeout;
			} else {
				fromPrefs = true;
				value = -1L;
			}
		}
		if (fromPrefs) {
			SharedPreferences prefs = getPrefs();
			if (prefs != null) {
				value = prefs.getLong((String) PREF_KEY_MAP.get(key), -1L);
			}
		}
		return value;
	}

	boolean isRecentlyInteracted() {
		return System.currentTimeMillis() - getInteractionTs() < 20000L;
	}

	/**
	 * The GUID and nickname come from memory; the server-address keys and the device list are read
	 * from the preferences with the defaults set here. Unknown keys return null.
	 */
	@Override
	public String getStringParam(String key) {
		boolean fromPrefs = true;
		String defValue = null;
		String value = null;
		synchronized (SttServiceCore.class) {
			switch (key) {
				case "ParamClientGuid":
					value = getGuid();
					fromPrefs = false;
					break;
				case "ParamDefaultNickname":
					value = getNickname();
					fromPrefs = false;
					break;
				case "ParamLastServerIp":
					defValue = "203.0.113.10";
					break;
				case "ParamLastServerIp6":
					defValue = "2001:db8::10";
					break;
				case "ParamBtPttDevices":
					break;
				default:
					fromPrefs = false;
					break;
			}
		}
		if (fromPrefs) {
			SharedPreferences prefs = getPrefs();
			if (prefs != null) {
				value = prefs.getString((String) PREF_KEY_MAP.get(key), defValue);
			}
		}
		return value;
	}

	public boolean isKeyguardLocked() {
		Context context = getAppContext();
		if (context == null) {
			return false;
		}
		KeyguardManager km = (KeyguardManager) context.getSystemService("keyguard");
		return km != null && km.isKeyguardLocked();
	}

	/**
	 * Starts a new statistics period: wake and lock counters clear, the battery level is noted as
	 * the start level, and the transport resets its own statistics. Thread counters follow on the
	 * next resetOnStatsChange.
	 */
	void resetStats() {
		synchronized (SttServiceCore.class) {
			statsStartTs = System.currentTimeMillis();
			wakeCounts.clear();
			totalWakeHits = 0;
			batteryAtStats = batteryLevel;
			lowBatteryNotified = false;
			lockCounts.clear();
			totalLockHits = 0;
		}
		SttTransport transport = getCore();
		if (transport != null) {
			transport.resetStats();
		}
	}

	public boolean isKeyguardSecureLocked() {
		Context context = getAppContext();
		if (context == null) {
			return false;
		}
		KeyguardManager km = (KeyguardManager) context.getSystemService("keyguard");
		return km != null && km.isKeyguardLocked() && km.isKeyguardSecure();
	}

	/**
	 * Returns -2 when a group with the given guid already exists. A null guid creates a new group,
	 * and a given one joins it; the event name sent to the sink reflects which. A non-zero setup
	 * result is returned as the error, and an exception returns -1.
	 */
	@Override
	public int createGroup(Bundle data) {
		try {
			String guid = data.getString("Guid");
			if (guid != null && getGroupByKey(guid) != null) {
				return -2;
			}
			SttChannel2 group = new SttChannel2();
			group.init(guid, 0);
			int err = group.setup(data);
			if (err != 0) {
				return err;
			}
			Resources res = MyApp.getAppResources();
			Bundle extras = new Bundle();
			extras.putString("locale", res.getConfiguration().locale.toString());
			putExtras(guid == null ? "stt_group_created" : "stt_group_joined", extras);
			return group.getId();
		} catch (Exception e) {
			logError("SttService", e);
			return -1;
		}
	}

	public void resetTransport(int mode) {
		SttTransport transport = getCore();
		if (transport != null) {
			transport.reset(mode);
			requestUpdate(0, 1055);
		}
	}

	/**
	 * Any location mode other than off counts as enabled; a missing setting leaves it false.
	 */
	boolean isLocationEnabled() {
		Context context = getAppContext();
		boolean enabled = false;
		if (context == null) {
			return false;
		}
		try {
			if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0) {
				enabled = true;
			}
		} catch (Exception ignored) {}
		return enabled;
	}

	/**
	 * Stores the token and provider under the instance lock. Only a changed token is counted and
	 * passed to the transport. From the 21st to the 25th change each one is also logged as an
	 * error.
	 */
	@Override
	public void setPushToken(int providerId, String token) {
		logStep(1010);
		boolean changed;
		synchronized (this) {
			if (!TextUtils.equals(pushToken, token)) {
				this.pushProviderId = providerId;
				pushToken = token;
				tokenUpdateCount++;
				changed = true;
				if (tokenUpdateCount > 20 && tokenUpdateCount < 26) {
					MyApp.logError("SttService", new Exception("[PUSH] WTF! / " + this.pushProviderId + " / " + pushToken));
				}
			} else {
				changed = false;
			}
		}
		if (changed) {
			SttTransport transport = getCore();
			if (transport != null) {
				transport.onPushTokenChanged();
			}
		}
	}

	/**
	 * Operational groups, active SCO, or an interaction within the last 60 s all count.
	 */
	public boolean isOperationalNow() {
		long now = System.currentTimeMillis();
		synchronized (SttServiceCore.class) {
			return operational || scoActive || now - interactionTs < 60000L;
		}
	}

	@Override
	public void putExtras(String event, Bundle extras) {
		MyApp.EventSink sink = this.listener;
		if (sink != null) {
			sink.dispatchEvent(event, extras);
		}
	}

	@Override
	public SttRecord getPlayingUser() {
		return AudioEngine.getPlayingUser();
	}

	public List<SttChannel2> getGroupsList() {
		synchronized (groupsByName) {
			return new ArrayList<>(groupsByName.values());
		}
	}

	/**
	 * Only the primary group can use PTT buttons: built-in buttons always, Bluetooth buttons only
	 * while the manager reports A2DP active.
	 */
	boolean isPttButtonsEnabled(int groupId) {
		BtPttManager btCore = getBtCore();
		if (btCore == null) {
			return false;
		}
		boolean builtin;
		boolean bt;
		boolean isPrimary;
		synchronized (SttServiceCore.class) {
			builtin = builtinButtonsEnabled;
			bt = bluetoothButtonsEnabled;
			isPrimary = groupId == primaryGroupId;
		}
		return isPrimary && (builtin || bt && btCore.isA2dpActive());
	}

	/**
	 * Sets bit 0x10 only while pv has bit 2 and no request is pending; updatePv drops that bit
	 * once pv loses bit 2. A new request syncs, saves and refreshes the UI.
	 */
	@Override
	public boolean requestSubsCancel() {
		SttTransport transport = getCore();
		if (transport == null) {
			return false;
		}
		synchronized (SttServiceCore.class) {
			boolean requested;
			if ((pvFlagsValue & 2) != 0 && (pvFlags & 0x10) == 0) {
				pvFlags = pvFlags | 0x10;
				requested = true;
			} else {
				requested = false;
			}
			if (requested) {
				transport.scheduleSync(null, 0L);
				savePrefs();
				sendStateEvent(4);
				requestUpdate(0, 1060);
				logDebug("SttService", "[BLN] REQ SUBS CANCEL\n");
			}
			return requested;
		}
	}

	/**
	 * Sorted by name with the id breaking ties, so the order stays stable when names repeat.
	 */
	public List<SttChannel2> getSortedGroups() {
		synchronized (groupsByName) {
			ArrayList<SttChannel2> list = new ArrayList<>(groupsByName.values());
			Collections.sort(list, new Comparator<SttChannel2>() {
				@Override
				public int compare(SttChannel2 group1, SttChannel2 group2) {
					int res = StringUtils.compare(group1.getName(), group2.getName());
					return res == 0 ? Integer.compare(group1.getId(), group2.getId()) : res;
				}
			});
			return list;
		}
	}

	/**
	 * True only with a primary group, Bluetooth buttons enabled and SCO active on the manager.
	 */
	public boolean isBtPttConnected() {
		BtPttManager btCore = getBtCore();
		if (btCore == null) {
			return false;
		}
		boolean bt;
		boolean hasPrimary;
		synchronized (SttServiceCore.class) {
			bt = bluetoothButtonsEnabled;
			hasPrimary = primaryGroupId > 0;
		}
		return hasPrimary && bt && btCore.isScoActive();
	}

}
