package com.sysaren.android.app.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;

import com.sysaren.android.app.R;
import com.sysaren.android.app.core.ISttService;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.android.app.service.MyService;
import com.sysaren.android.app.ui.SttViewModel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Application object for every process of the app. The constructor stores the instance so static
 * helpers can reach it; getService and getAppResources need it to be set. svcProcess tells the
 * :svc process apart from the others.
 */
public class MyApp extends MultiDexApplication {
	private static volatile MyApp instance;

	private final BindingConnection connection = new BindingConnection();
	class BindingConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Only non-:svc processes keep a binder; in :svc the service field stays null.
			if (svcProcess) return;
			MyApp.this.service = ISttService.Stub.asInterface(service);

			// notify the UI
			SttViewModel vm = SttViewModel.getInstance();
			if (vm != null) vm.onCoreChanged(1, 0, null, null);
		}

		public void onServiceDisconnected(ComponentName className) {
			if (svcProcess) return;
			// getService() returns null from here until the next connect.
			service = null;

			// notify the UI
			SttViewModel vm = SttViewModel.getInstance();
			if (vm != null) vm.onCoreChanged(1, 0, null, null);
		}
	};

	/**
	 * Volatile because the binding callbacks write it on the main thread while getService() may
	 * read it from any thread.
	 */
	volatile ISttService service = null;
	public static @Nullable
	ISttService getService() { return instance.service; }

	public static AppHooks getHooks() { return hooks; }

	public MyApp() { instance = this; }

	public static MyApp getInstance() { return instance; }

	/**
	 * False if the application is not yet constructed or PowerManager is unavailable.
	 */
	public static boolean isBatteryUnrestricted()
	{
		if (instance != null) {
			PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
				return pm.isIgnoringBatteryOptimizations(instance.getPackageName());
		}

		return false;
	}

	public static @Nullable
	String getInstallSource()
	{
		// From API R on, getInstallSourceInfo is used instead of the older installer query. Any
		// failure, such as an unknown package, gives null.
		try {
			PackageManager pm = instance.getPackageManager();
			if (pm != null)
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R?
						pm.getInstallSourceInfo(instance.getPackageName()).getInstallingPackageName():
						pm.getInstallerPackageName(instance.getPackageName());
		} catch (Exception ignored) {
		}

		return null;
	}

	public static boolean isChannelEnabled(Context context, String channelId)
	{
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);

		boolean result = nm.areNotificationsEnabled();
		// Below Android O only the first check decides. From O on, the channel must also exist and
		// its importance must not be NONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result) {
			NotificationChannelCompat channel = nm.getNotificationChannelCompat(channelId);
			result = channel != null && channel.getImportance() != 0;
		}

		return result;
	}

	public static long getFirstInstallTime()
	{
		try {
			PackageManager pm = instance.getPackageManager();
			if (pm != null) {
				PackageInfo info = pm.getPackageInfo(instance.getPackageName(), 0);
				if (info != null)
					return info.firstInstallTime;
			}
		} catch (Exception ignored) {
		}

		// -1 means unavailable. describeHoursAgo and describeMinutesAgo print values of 0 or less
		// without an age.
		return -1L;
	}

	public static long getLastUpdateTime()
	{
		try {
			PackageManager pm = instance.getPackageManager();
			if (pm != null) {
				PackageInfo info = pm.getPackageInfo(instance.getPackageName(), 0);
				if (info != null)
					return info.lastUpdateTime;
			}
		} catch (Exception ignored) {
		}

		return -1L;
	}

	// product kind for a store product id: 1 premium, 2 subscription, 4 trial, 0 other
	public static int getProductType(String productId)
	{
		switch (productId) {
			case "sysaren_subscription1m":
			case "sysaren_subscription1y":
			case "sysaren_subscription3m":
			case "sysaren_subscription6m":
			case "sysaren_anywhere":
			case "sysaren_subscription":
				return 2;
			case "sysaren_trial":
				return 4;
			case "sysaren_premium2":
			case "sysaren_premium":
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Set once in onCreate, before the hooks run, and never changed after.
	 */
	static volatile boolean svcProcess = false;
	public static boolean svcProcess() { return svcProcess; }

	// 0: not the :svc process, 2: :svc as a foreground service, 1: :svc otherwise
	public static int getProcessImportance()
	{
		int pLevel = 0;

		try {
			ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				int pId = Process.myPid();
				List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
				if (l != null) {
					for (ActivityManager.RunningAppProcessInfo info : l) {
						// Matches on both this pid and the literal process name, so a same-pid
						// entry for another process name never counts.
						if (info.pid == pId && TextUtils.equals(info.processName, "com.sysaren.android.app:svc")) {
							// Any value above 0 means this is :svc, which onCreate relies on. Only
							// IMPORTANCE_FOREGROUND_SERVICE gives 2.
							pLevel = (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)?
									2: 1;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			MyApp.logError("SttMyApp", e);
		}

		return pLevel;
	}

	public static boolean isToday(long ts)
	{
		Calendar tsDate = Calendar.getInstance();
		tsDate.setTimeInMillis(ts);

		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == tsDate.get(Calendar.YEAR) &&
				now.get(Calendar.DAY_OF_YEAR) == tsDate.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isYesterday(long ts)
	{
		Calendar tsDate = Calendar.getInstance();
		tsDate.setTimeInMillis(ts);

		Calendar now = Calendar.getInstance();
		// Calendar.add rolls across the year, so on January 1 this matches December 31 of the
		// previous year.
		now.add(Calendar.DAY_OF_YEAR, -1);
		return now.get(Calendar.YEAR) == tsDate.get(Calendar.YEAR) &&
				now.get(Calendar.DAY_OF_YEAR) == tsDate.get(Calendar.DAY_OF_YEAR);
	}

	public static void sendCommand(int viewId, String param)
	{
		try {
			// In :svc the core is called directly, elsewhere through the binder. The call is
			// dropped without error while the core or the binding does not exist yet.
			if (svcProcess()) {
				SttServiceCore core = SttServiceCore.getInstance();
				if (core != null)
					core.setPushToken(viewId, param);
			} else {
				ISttService svc = getService();
				if (svc != null)
					svc.setPushToken(viewId, param);
			}
		} catch (Throwable e) {
			logError("SttMyApp", e);
		}
	}

	public static void sendSettings(Map<String, String> data)
	{
		try {
			if (svcProcess()) {
				SttServiceCore core = SttServiceCore.getInstance();
				if (core != null)
					core.onPushMessage(data);
			} else {
				ISttService svc = getService();
				if (svc != null) {
					// Values cross the binder as strings in a Bundle, one entry per map key.
					Bundle b = new Bundle();
					for (String k: data.keySet())
						b.putString(k, data.get(k));

					svc.onPushBundle(b);
				}
			}
		} catch (Throwable e) {
			logError("SttMyApp", e);
		}
	}

	public static void setHooks(AppHooks hooks) { MyApp.hooks = hooks; }
	private static AppHooks hooks = null;

	// returns the value of the "d" query parameter of a sysaren.app link
	public static @Nullable
	String extractDeepLinkId(String urlText)
	{
		if (urlText != null) {
			int host = urlText.indexOf("sysaren.app");
			if (host >= 0) {
				int q = urlText.indexOf("?d=", host);
				if (q < 0) q = urlText.indexOf("&d=", host);
				if (q >= 0) {
					// Skip the three characters of "?d=" or "&d=".
					q += 3;
					int q2 = urlText.indexOf("&", q);
					if (q2 < 0) q2 = urlText.indexOf("#", q);
					if (q2 >= 0)
						return urlText.substring(q, q2);
					else
						return urlText.substring(q);
				}
			}
		}

		return null;
	}

	public static boolean hasNotificationsEnabled(Context ctx)
	{ return NotificationManagerCompat.from(ctx).areNotificationsEnabled(); }

	private static long lastDebugCheck = 0L;
	private static final Object debugLock = new Object();

	/**
	 * True when the log has content and the reference time is over 120000 ms (2 minutes) old. The
	 * reference is seeded from the file's modification time on the first check, and trimDebugLog
	 * resets it when it empties the log.
	 */
	public static boolean isDebugLogStale()
	{
		if (instance == null) return false;

		synchronized (debugLock) {
			File f = new File(instance.getFilesDir(), "_debug.txt");
			if (f.length() <= 0L) return false;

			if (lastDebugCheck <= 0)
				lastDebugCheck = f.lastModified();

			return System.currentTimeMillis() - lastDebugCheck > 120*1000L;
		}
	}

	public static void logCrash(String tag, Throwable ex, boolean uncaught) { writeDebugLog(Log.getStackTraceString(ex), uncaught); }

	public static void logDebug(String tag, String msg) { writeDebugLog(msg, false); }
	public static void logError(String tag, Throwable ex) { logDebug(tag, Log.getStackTraceString(ex)); }
	public static void writeDebugLog(String msg, boolean inCrash)
	{
		try {
			if (instance == null) return;
			File f = new File(instance.getFilesDir(), "_debug.txt");

			// Must be computed before the file is opened below, because opening in "rwd" mode
			// creates the file.
			boolean first = !f.exists() || f.length() <= 0L;
			// Writing stops once the log passes 1048576 bytes (1 MiB). Every failure is swallowed,
			// so logging never throws to the caller.
			if (f.length() > 1024*1024) return;

			// append at the end of the file
			RandomAccessFile r = new RandomAccessFile(f, "rwd");
			r.seek(f.length());

			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			StringBuilder sb = new StringBuilder();
			// header on the first write into an empty log
			if (first) {
				sb.append("\n----------- ").append(fmt.format(new Date())).append(" ------------------------\n");

				sb.append("  appVer: 114015\n");

				sb.append("    installed: ").append(fmt.format(new Date(MyApp.getFirstInstallTime()))).append('\n');
				sb.append("    updated:   ").append(fmt.format(new Date(MyApp.getLastUpdateTime()))) .append('\n');
				sb.append("    source:    ").append(MyApp.getInstallSource()) .append('\n');

				sb.append("  device:  ").append(Build.MANUFACTURER).append(" / ").append(Build.MODEL).append("\n");
				sb.append("  android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(") / ")
						.append(MyApp.getAppResources().getConfiguration().locale).append("\n");
				sb.append("\n");
			}

			sb.append("----------- ").append(fmt.format(new Date()));
			if (inCrash) sb.append(" / -- UNCAUGHT --");
			sb.append("\n");
			sb.append(msg);

			r.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			r.close();
		} catch (Exception ignored) {
		}
	}

	public static @Nullable
	byte[] readDebugLog(int maxLen)
	{
		// Returns at most maxLen bytes from the start of the log. Gives null when there is no log,
		// it is empty, or reading fails.
		if (instance == null) return null;

		synchronized (debugLock) {
			try {
				File f = new File(instance.getFilesDir(), "_debug.txt");
				long len = f.length();
				if (f.exists() && len > 0L) {
					RandomAccessFile r = new RandomAccessFile(f, "r");
					byte[] data = new byte[(int) (len > maxLen ? maxLen : len)];
					r.read(data);
					r.close();
					return data;
				}
			} catch (Exception ignored) {
			}
		}

		return null;
	}

	/**
	 * Removes the first `kept` bytes and moves the rest to the front, looking only at the first
	 * 262144 bytes. Example: len 1000, kept 300 leaves 700 bytes. If len is 300000 and kept is
	 * 1000, the 261144 bytes from offset 1000 remain.
	 */
	public static void trimDebugLog(int kept)
	{
		if (instance == null || kept <= 0) return;

		synchronized (debugLock) {
			try {
				File f = new File(instance.getFilesDir(), "_debug.txt");
				long len = f.length();
				if (f.exists() && len > 0L) {
					if (len > 262144L) len = 262144L;

					RandomAccessFile r = new RandomAccessFile(f, "rwd");
					if (len > kept) {
						byte[] data = new byte[(int) (len - kept)];
						r.seek(kept);
						r.read(data);
						// Shrinking before the write is safe because the remaining bytes are
						// already held in data.
						r.setLength(data.length);

						r.seek(0L);
						r.write(data);
					} else {
						r.setLength(0L);
						// Emptied, so the next staleness check re-seeds from the file time.
						lastDebugCheck = 0L;
					}
					r.close();
				} else {
					lastDebugCheck = 0L;
				}
			} catch (Exception ignored) {
			}
		}
	}

	public static String describeHoursAgo(long ts) {
		StringBuilder sb = new StringBuilder();
		sb.append(ts);
		if (ts > 0L) {
			sb.append(" (");
			// Integer division rounds down, so 90 minutes ago prints "1 hrs ago".
			sb.append((System.currentTimeMillis() - ts) / (3600*1000L));
			sb.append(" hrs ago)");
		}
		return sb.toString();
	}

	public static String describeMinutesAgo(long ts) {
		StringBuilder sb = new StringBuilder();
		sb.append(ts);
		if (ts > 0L) {
			sb.append(" (");
			sb.append((System.currentTimeMillis() - ts) / (60*1000L));
			sb.append(" min ago)");
		}
		return sb.toString();
	}

	// times in the service's dumps; values of 0 or less are codes, printed as they are
	public static String formatTime(long ts)
	{ return ts > 0L? new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(ts)): String.valueOf(ts); }

	public static String formatDateTime(long ts)
	{ return ts > 0L? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts)): String.valueOf(ts); }

	public static byte[] allocBytes(int size) { return new byte[size]; }

	// a debuggable build
	public static boolean isDebug()
	{ return instance != null && (instance.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0; }

	// globals

	public static Resources getAppResources()
	{ return instance.getApplicationContext().getResources(); }

	// UTILS

	// message code fields: bits from 12 up, low 12 bits, low 3 bits
	final public static int getUpperBits(int message) { return message >> 12; }
	final public static int getLowBits12(int message) { return message & 0x0FFF; }
	final public static int getLowBits3(int message) { return message & 0x0007; }

	// date/time formatting

	public static String formatDate(Context ctx, long ts)
	{ return DateUtils.formatDateTime(ctx, ts, DateUtils.FORMAT_SHOW_TIME); }

	public static String formatRelativeDate(Context ctx, long ts)
	{ return formatRelativeDateWithWords(ctx, ts, true); }

	// "today"/"yesterday" (if words is set), else the date, with the year only if it is not the current one
	public static String formatRelativeDateWithWords(Context ctx, long ts, boolean words)
	{
		Calendar tsDate = Calendar.getInstance();
		tsDate.setTimeInMillis(ts);

		Calendar now = Calendar.getInstance();
		boolean year = now.get(Calendar.YEAR) == tsDate.get(Calendar.YEAR);

		if (words) {
			if (year && now.get(Calendar.DAY_OF_YEAR) == tsDate.get(Calendar.DAY_OF_YEAR))
				return ctx.getResources().getString(R.string.cap_today);

			now.add(Calendar.DAY_OF_YEAR, -1);
			if (now.get(Calendar.YEAR) == tsDate.get(Calendar.YEAR) &&
					now.get(Calendar.DAY_OF_YEAR) == tsDate.get(Calendar.DAY_OF_YEAR))
				return ctx.getResources().getString(R.string.cap_yesterday);
		}

		if (year)
			return DateUtils.formatDateTime(ctx, ts, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);

		return DateUtils.formatDateTime(ctx, ts, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	public static String formatDateTimeShort(Context ctx, long ts)
	{
		Calendar tsDate = Calendar.getInstance();
		tsDate.setTimeInMillis(ts);

		Calendar now = Calendar.getInstance();
		boolean year = now.get(Calendar.YEAR) == tsDate.get(Calendar.YEAR);
		int fmt = year?
				(DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE |
						DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY):
				(DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);

		return DateUtils.formatDateTime(ctx, ts, fmt);
	}

	public static String formatDuration(Context ctx, long ts)
	{
		Locale l = ctx.getResources().getConfiguration().locale;

		// ts is in seconds. 3725 gives "1:02:05", and 125 gives "2:05".
		long hrs = ts / 3600L, min = ts % 3600L / 60L, sec = ts % 60L;
		return hrs > 0L?
				String.format(l, "%d:%02d:%02d", hrs, min, sec):
				String.format(l, "%d:%02d", min, sec);
	}

	public static String formatHumanDuration(Context ctx, long seconds)
	{
		Resources res = ctx.getResources();
		NumberFormat nf = new DecimalFormat("#.#");

		// One decimal at most: 5400 seconds shows 1.5 hours, and 90 shows 1.5 minutes. Under 60,
		// the whole seconds are passed as a long.
		float hours = seconds / 3600.f;
		float minutes = seconds / 60.f;

		return hours >= 1.f?
				res.getString(R.string.str_n_hrs, nf.format(hours)):
				minutes >= 1.f?
						res.getString(R.string.str_n_min, nf.format(minutes)):
						res.getString(R.string.str_n_sec, seconds);
	}

	public static int dpToPx(Resources res, int dp)
	{ return (int) (dp * res.getDisplayMetrics().density + 0.5f); }

	/**
	 * Twelve entries, so an index must be 0 to 11.
	 */
	public static final int[] colorChannels = {
			R.color.colorChannel00, R.color.colorChannel01, R.color.colorChannel02, R.color.colorChannel03,
			R.color.colorChannel04, R.color.colorChannel05, R.color.colorChannel06, R.color.colorChannel07,
			R.color.colorChannel08, R.color.colorChannel09, R.color.colorChannel10, R.color.colorChannel11, };

	public static CharSequence colorize(CharSequence text, int color)
	{
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
		return span;
	}

	public void setAutostartEnabled(boolean enabled)
	{
		try {
			ComponentName compName = new ComponentName(this, Autostart.class);
			int status = getPackageManager().getComponentEnabledSetting(compName);
			// The state is written only when it differs. A component still at its default state
			// counts as not enabled, so disabling it does nothing.
			if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				if (!enabled)
					getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			} else {
				if (enabled) getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		} catch (Exception e) {
			logError("SttMyApp", e);
		}
	}

	// binds to the service unless already bound
	public void connectToService(String caller)
	{
		if (service != null) return;

		// Records the time and the caller of each bind attempt under dbg2 and dbg16.
		SttServiceCore.putLongPref(this, "dbg2", System.currentTimeMillis());
		SttServiceCore.putStringPref(this, "dbg16", caller);

		bindService(new Intent(this, MyService.class), connection, 585);
	}

	@Override
	public void onCreate()
	{
		// Installed first, so failures in the rest of onCreate reach the debug log.
		new CrashHandler();

		// From Android P on, each process that uses WebView needs its own data directory. Non-main
		// processes use their process name as the suffix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String procName = Application.getProcessName();
			String pkgName = this.getPackageName();
			if (!pkgName.equals(procName))
				android.webkit.WebView.setDataDirectorySuffix(procName);
		}

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// only a process other than :svc binds to the service
		svcProcess = getProcessImportance() > 0;
		if (!svcProcess) connectToService("SttMyApp");

		// Hooks come from a ContentProvider's onCreate, which Android runs before
		// Application.onCreate. This is null when no such provider exists in this process.
		if (hooks != null) hooks.onAppInit(this);

		super.onCreate();

		// Records the start time under dbg4 for :svc and dbg3 for other processes.
		SttServiceCore.putLongPref(this, svcProcess? "dbg4": "dbg3", System.currentTimeMillis());
	}

	public interface AppHooks
	{
		void onAppInit(Context ctx);
		void onAppStart();

		LifecycleHooks createLifecycleHooks(Context ctx);
		ScreenHooks createScreenHooks(Context ctx);
		ActivityHooks createActivityHooks(Context ctx);
		ReadyHook createReadyHook(Context ctx);

		EventSink createEventSink(Context ctx);
	}

	// logs uncaught exceptions to the debug log, then kills the process
	private static class CrashHandler implements Thread.UncaughtExceptionHandler
	{
		private final Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();

		CrashHandler() { Thread.setDefaultUncaughtExceptionHandler(this); }

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			// A failure to log is swallowed, so the process is still ended.
			try { MyApp.logCrash("SttMyApp", ex, true); } catch (Exception ignored) {}

			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}

	public interface EventSink {
		void dispatchEvent(String name, Bundle params);
	}

	public interface LifecycleHooks
	{
		void onPause();
		void onDestroy();
	}

	public interface ScreenHooks
	{
		void onIntent(Intent data);

		boolean onViewTouched(View v);

		void onDismiss();
		void onCode(int code);
	}

	public interface ActivityHooks
	{
		View createView();

		void onStart();
		void onStop();
	}

	public interface ReadyHook
	{
		void onReady();
	}

	public interface StateHooks
	{
		boolean isReady();
		void onTick();
	}

	public static final Map<Integer, String> messageCodes = new HashMap<>();
	static
	{
		messageCodes.put(2816, "Background");
		messageCodes.put(2832, "BatteryOptimizations");
		messageCodes.put(772, "AccessDenied");
		messageCodes.put(1028, "VpnBlocksTraffic");
		messageCodes.put(1282, "AutoplayFixed");
		messageCodes.put(1300, "DndMode");
		messageCodes.put(1316, "SilentMode");
		messageCodes.put(2099, "PremiumActivated");
		messageCodes.put(2130, "PremiumDeactivated");
		messageCodes.put(2178, "AudioLimit");
		messageCodes.put(2561, "InviteOthers");
		messageCodes.put(2644, "HomeNetsNoPerm");
		messageCodes.put(2660, "HomeNetsNoGeo");
		messageCodes.put(2692, "HomeNetsNoBgPerm");
		messageCodes.put(2676, "QasNoPerm");
		messageCodes.put(2864, "NotificationsDisabled");
		messageCodes.put(2848, "TryQas");
		messageCodes.put(3008, "UpdateAvailable");
		messageCodes.put(3072, "TryHomeNets");
		messageCodes.put(3088, "AddHomeNet");

	}
}
