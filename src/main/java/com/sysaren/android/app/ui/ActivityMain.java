package com.sysaren.android.app.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import utils.UiUtils;

import com.sysaren.android.app.core.SttParcelables;

/**
 * Besides being the activity, it turns preference clicks into SubSettings navigation, reacts to
 * proximity sensor readings, and keeps panels and the current screen name in step with back stack
 * changes.
 */
public class ActivityMain extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SensorEventListener,
		FragmentManager.OnBackStackChangedListener {

	/**
	 * Weak reference to the live instance, set at the start of onCreate and cleared in onDestroy.
	 * getInstance reads it, so static helpers see null once the activity is gone instead of
	 * keeping it alive.
	 */
	private static WeakReference mainRef = null;
	/**
	 * Static handler on the main looper, recreated by each onCreate and nulled in onDestroy;
	 * sendDelayedMessage and rescheduleAutoClose do nothing while it is null.
	 */
	private static ActivityMain.MainHandler handler = null;
	/**
	 * The one popup menu currently tracked; trackPopup dismisses the previous one before storing a
	 * new one, and navigate dismisses it before changing screens.
	 */
	private static WeakReference popupRef = null;
	private final ActionReceiver eventReceiver = new ActionReceiver();
	private DialogKeyListener dialogKeyListener = null;
	private ViewKeyListener viewKeyListener = null;
	private PowerManager.WakeLock screenWakeLock = null;
	/**
	 * Tinted drawables keyed by the drawable ID and color ID packed into one long; see
	 * getCachedDrawable.
	 */
	final LongSparseArray<Drawable> drawableCache = new LongSparseArray<>();
	/**
	 * Guarded by synchronizing on the set itself, both in add/removeBundleListener and while
	 * ActionReceiver iterates it to deliver parameters.
	 */
	private final Set<BundleListener> bundleListeners = new ArraySet<>();
	ConstraintLayout rootLayout = null;
	FrameLayout containerRoot = null;
	Group contentGroup = null;
	View statusBarView = null;
	View navBarView = null;
	Toolbar toolbar = null;
	Toast toast = null;
	/**
	 * Last color passed to setTaskColor, which returns early when asked to apply the same color
	 * again.
	 */
	private volatile int statusBarColor = -1;
	/**
	 * Read by the delayed message 15 so that a pending orientation restore does not override a
	 * lock set in the meantime.
	 */
	volatile boolean orientationLocked = false;
	/**
	 * True from the moment UnlockCallback is created until the keyguard dismissal succeeds, fails
	 * or is cancelled; while set, the auto-close message re-arms the timer instead of exiting.
	 */
	volatile boolean unlockPending = false;
	/**
	 * This and the next four hooks stay null when MyApp.getHooks returns null; the code that calls
	 * them checks for null first.
	 */
	MyApp.EventSink accountLinker = null;
	MyApp.ReadyHook promoPresenter = null;
	MyApp.ScreenHooks premiumBilling = null;
	MyApp.LifecycleHooks updateManager = null;
	MyApp.ActivityHooks accountSession = null;
	/**
	 * Registered in onCreate; launchForResult stores the launched intent in the view model first,
	 * so ActivityResultHandler can tell which request returned.
	 */
	ActivityResultLauncher activityLauncher = null;
	/** The action bar's menu (the toolbar's); FragmentStart sets up its own menu only once it exists. */
	Menu mainMenu = null;
	/**
	 * Set when isInstallValid fails; handleIntent then navigates to this screen instead of reading
	 * the intent, and navigate shows it without building or replacing a root fragment.
	 */
	String forcedScreen = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		// The statics are set before anything else so getInstance and sendDelayedMessage work for
		// the calls that follow.
		mainRef = new WeakReference(this);
		handler = new ActivityMain.MainHandler(this);

		ActivityMain self = this;
		SttViewModel vm = self.getViewModel();

		// A failed resource probe switches the activity to showing only the bad-installation
		// dialog.
		if (!self.isInstallValid())
			self.forcedScreen = "DlgBadInstallation";

		// The receiver listens for the app's EVENT action and for ACTION_USER_PRESENT, which ends
		// the lock-screen state in ActionReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sysaren.android.app.EVENT");
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// On API 33+ the receiver is registered as not exported, and below that it asks for a
		// permission that only this app holds, so only this app's own EVENT broadcasts arrive.
		// ACTION_USER_PRESENT is a system broadcast and still arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			self.registerReceiver(self.eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			self.registerReceiver(self.eventReceiver, filter, self.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

		self.applyNightMode();
		// Night mode, orientation and the first periodic message (what 5, 30000 ms, re-posted by
		// MainHandler) are all set up before super.onCreate runs, ahead of any view inflation.
		self.applyRequestedOrientation();
		// periodic update
		self.sendDelayedMessage(5, 30000L);

		super.onCreate(savedInstanceState);

		// Registered during onCreate because the Activity Result API requires registration before
		// the activity is started.
		activityLauncher = self.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityMain.ActivityResultHandler());

		// Each hook factory receives this activity; with no hooks available the five fields remain
		// null.
		MyApp.AppHooks services = MyApp.getHooks();
		if (services != null) {
			self.premiumBilling = services.createScreenHooks( self);
			self.accountLinker = services.createEventSink( self);
			self.promoPresenter = services.createReadyHook( self);
			self.updateManager = services.createLifecycleHooks( self);
			self.accountSession = services.createActivityHooks( self);
		}

		self.setContentView(R.layout.activity_main);
		self.rootLayout = self.findViewById(R.id.root);
		self.containerRoot = self.findViewById(R.id.container_root);
		self.contentGroup = self.findViewById(R.id.group);
		self.statusBarView = self.findViewById(R.id.statusbar);
		self.navBarView = self.findViewById(R.id.navbar);
		self.toolbar = self.findViewById(R.id.toolbar);
		self.setSupportActionBar(self.toolbar);
		// mainMenu holds the toolbar's own menu; onCreateOptionsMenu inflates nothing into it.
		self.mainMenu = self.toolbar.getMenu();
		self.toolbar.setTitleMarginStart(0);

		ActionBar actionBar = self.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// From Lollipop on, insets arrive through InsetsListener, so the view model starts with an
		// empty Rect and the bars stay hidden until the first dispatch. Earlier versions read the
		// bar sizes once from UiUtils and lay out immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			vm.setRectValue(new Rect());
			ViewCompat.setOnApplyWindowInsetsListener( self.rootLayout, self.new InsetsListener());
		} else {
			vm.setRectValue( UiUtils.getSystemBarInsets(self));
			self.applyWindowInsets();
		}

		// The usage counter drives the rating prompt and the first arming of the auto-close timer;
		// see CounterObserver.
		vm.getUsageCounter().observe(self, self.new CounterObserver());

		self.getSupportFragmentManager().addOnBackStackChangedListener(self);

		// After a recreation the fragment manager restores the screens itself, so the original
		// launch intent is marked handled and handleIntent in onResume does not replay it.
		if (savedInstanceState != null) {
			Intent intent = self.getIntent();
			if (intent != null)
				intent.putExtra("com.sysaren.android.app.HANDLED", true);
		}

		// Syncs the two containers with whatever back stack was restored.
		self.updatePanels();

		// Posted so it runs after the first layout pass; the view model is fetched again because
		// the activity may already be finishing by then.
		self.rootLayout.post(new Runnable() {
			@Override public void run() {
				SttViewModel vm = SttViewModel.getInstance();
				if (vm == null)
					return;

				if (self.accountSession != null)
					self.accountSession.signInSilently();
				// Sets channel status 3, the same value lockIfNeeded sets after leaving
				// lock-screen mode.
				vm.setChannelStatus(3);
				self.checkRatingPrompt();
			}
		});
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one and has no HANDLED extra, so handleIntent
		// processes it; the onResume that follows then finds it marked handled and skips it.
		if (intent != null) {
			this.setIntent(intent);
			this.handleIntent();
		}
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		// Replays a navigation that navigate stored while fragment state was saved, now that
		// transactions can be committed again.
		this.handlePendingNavigation();
	}

	@Override protected void onResume() {
		super.onResume();
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		// pausedAt is cleared before handleIntent runs below, so the elapsed time computed there
		// equals the current epoch time and outOfAuxLock is true on this path. Only a call from
		// onNewIntent while paused sees the real pause time.
		vm.resumedAt = System.currentTimeMillis();
		vm.pausedAt = 0L;
		vm.setListenEnabled(true);
		vm.onActivityResumed();

		// When there is no fresh intent to act on, lock-screen mode still restarts the auto-close
		// countdown.
		if (!this.handleIntent()) {
			if (vm.isLockScreenMode())
				this.rescheduleAutoClose();
		}

		if (this.premiumBilling != null)
			this.premiumBilling.onDismiss();
	}

	@Override protected void onPause() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm != null) {
			// The pause time feeds handleIntent's 100 ms window, which tells a quick pause-resume
			// apart from a real return to the app.
			vm.pausedAt = System.currentTimeMillis();
			vm.resumedAt = 0L;
			vm.setListenEnabled(false);
		}

		super.onPause();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		this.unregisterReceiver(this.eventReceiver);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (this.screenWakeLock != null) {
				if (this.screenWakeLock.isHeld())
					this.screenWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
				this.screenWakeLock = null;
			}

			SensorManager sm = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
		}

		// Clearing the statics makes getInstance return null and stops the periodic message from
		// re-posting itself.
		ActivityMain.handler = null;
		ActivityMain.mainRef = null;
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();

		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		// Lock-screen mode both shows the window over the keyguard and turns the screen on;
		// otherwise both flags are cleared.
		boolean fullscreen = vm.isLockScreenMode();
		this.applyWindowFlags(fullscreen, fullscreen);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Paints the recents entry in the current channel color.
			int color = this.getResources().getColor(vm.getCurrentColor());
			this.setTaskColor(color);
		}
	}

	@Override public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
			return;

		// Readings at medium accuracy or lower are ignored, so only SENSOR_STATUS_ACCURACY_HIGH
		// events pass.
		if (event.accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
			return;

		// Near means the reading is below the sensor's maximum range; for example, 0 cm against a
		// 5 cm range counts as near, and 5 cm does not.
		boolean isNear = (event.values[0] < event.sensor.getMaximumRange());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			if (!vm.isLockScreenMode())
				return;

			// Outside lock-screen mode nothing happens; inside it, near acquires the proximity
			// wake lock (screen off) and far releases it.
			this.setScreenWakeLock(isNear);
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nothing to do
	}

	@Override public void onUserInteraction() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm != null)
			vm.onUserInteraction();
		// Each touch or key press restarts the auto-close countdown and bumps its sequence number.
		this.rescheduleAutoClose();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated here; returning true keeps the options menu enabled for items the
		// toolbar already holds.
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The overflow is closed first so a dialog opened by the action does not appear under it.
		if (this.toolbar != null)
			this.toolbar.hideOverflowMenu();

		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		// These items act on a channel, so they carry the current channel ID; every other item
		// passes 0 and handleMenuAction looks up no channel.
		boolean isGroupAction = ((itemId == R.id.action_channel_settings) ||
				(itemId == R.id.action_channel_history) || (itemId == R.id.action_channel_remove) ||
				(itemId == R.id.action_channel_enable) || (itemId == R.id.action_channel_speaker) ||
				(itemId == R.id.action_channel_primary));
		int grpId = isGroupAction ? vm.getCurrentChannelId() : 0;

		// Items that handleMenuAction does not recognize fall back to the default handling.
		if (this.handleMenuAction(itemId, grpId, 0))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		try {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			// The request codes match the request methods below: 1 microphone, 2 location, 3
			// camera, 4 Bluetooth. The FtrXDisabled flags record a denial the system will not ask
			// about again, and the request methods then open settings or a dialog instead of
			// asking again.
			switch (requestCode) {
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				// A denial that still shows a rationale only shows the dialog; a denial without a
				// rationale also sets the disabled flag.
				case 1: { // microphone
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						vm.setCoreBoolean("FtrMicDisabled", false);
					} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
						this.navigateTo("DlgPermissionMic");
					} else {
						vm.setCoreBoolean("FtrMicDisabled", true);
						this.navigateTo("DlgPermissionMic");
					}
				} break;
				// A denial that still shows a rationale leaves the flag as it is; a grant clears
				// it, and a denial without a rationale sets it.
				case 2: { // location
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						vm.setCoreBoolean("FtrLocationDisabled", false);
					} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						vm.setCoreBoolean("FtrLocationDisabled", true);
					}

				} break;
				case 4: { // bluetooth
					// Both CONNECT and SCAN must be granted; the flag is set only when neither
					// permission would show a rationale any more.
					if ((grantResults.length >= 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
						vm.setCoreBoolean("FtrBluetoothDisabled", false);
					} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
						vm.setCoreBoolean("FtrBluetoothDisabled", true);
					}

				} break;
				case 3: { // camera
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						vm.setCoreBoolean("FtrCameraDisabled", false);
						// A camera grant goes straight on to the QR scanner that asked for it.
						this.navigateTo("ScanQr");
					} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
						this.navigateTo("DlgPermissionCamera");
					} else {
						vm.setCoreBoolean("FtrCameraDisabled", true);
						this.navigateTo("DlgPermissionCamera");
					}

				} break;
			}
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	@Override public void onBackPressed() {
		try {
			FragmentManager fm = this.getSupportFragmentManager();

			int fc = fm.getBackStackEntryCount();
			Fragment f = fm.getPrimaryNavigationFragment();
			String tag = (f != null) ? f.getTag() : null;
			// A fragment whose StateHooks.isReady returns true takes the back press, and nothing
			// else happens.
			if (this.hasBlockingFragment()) {
				return;
			}

			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			// With a single entry left, popping it would reveal the root container. If the root
			// for the current data is missing, it is created instead; for example, two channels
			// and no fragment tagged Main leads to navigateTo("Main").
			if (fc == 1) {
				// keep main or start screen always present in the back stack
				String name = (vm.getChannelCount() > 0) ? "Main" : "Start";
				Fragment cf = fm.findFragmentByTag(name);
				if (cf == null) {
					this.navigateTo(name);
					return;
				}
			}

			super.onBackPressed();
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	@Override public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		try {
			ActivityMain self = ActivityMain.getInstance();
			if (self == null)
				return false;

			// The caller's fragment tag is the key that tells FragmentSettings which screen the
			// preference belongs to.
			String key = caller.getTag();
			if (key == null)
				return false;

			// allow only known fragments to be processed as navigators here
			FragmentSettings fragment = (caller instanceof FragmentSettings) ? (FragmentSettings)caller : null;
			if (fragment == null)
				return false;

			// allow only known preferences to be processed as navigators here
			Bundle params = fragment.buildPrefArgs(key, pref);
			// buildPrefArgs returns null for preferences it does not map to a subscreen; returning
			// false then lets the default preference handling run.
			if (params == null)
				return false;

			self.navigateWithBundle("SubSettings", params);
			return true;
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
		return false;
	}

	static void postScreen(String scrID) {
		// Goes through the main handler so it can be called from any thread; the instance is
		// looked up when the runnable runs, not when it is posted.
		ActivityMain.handler.post(new Runnable() {
			@Override public void run() {
				ActivityMain self = ActivityMain.getInstance();
				if (self != null)
					self.navigateTo(scrID);
			}
		});
	}

	void popBackStackNow() {
		try {
			FragmentManager fm = this.getSupportFragmentManager();
			// Pops synchronously; popBackStackImmediate throws IllegalStateException after state
			// is saved, and that case is logged.
			fm.popBackStackImmediate();
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	@Override public void onBackStackChanged() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		FragmentManager fm = this.getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		Fragment cf = fm.getPrimaryNavigationFragment();
		String tag = (cf != null) ? cf.getTag() : null;

		// With neither a back stack entry nor a primary fragment left, nothing would be on screen,
		// so the app exits without vibrating.
		if ((count == 0) && (cf == null)) {
			// quit app when the last screen is gone
			this.exitApp(false);
			return;
		}

		this.updatePanels();
		// The primary fragment's tag becomes the view model's current screen name, so a pop back
		// to Main makes Main current again.
		if (tag != null) {
			// onTick fires only when setCurrentScreen reports a change.
			if (vm.setCurrentScreen(tag)) {
				if (cf instanceof MyApp.StateHooks)
					((MyApp.StateHooks)cf).onTick();
			}
		}
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return false;

			int code = event.getKeyCode();
			int action = event.getAction();

			// Only the Menu key's release is intercepted. It opens the toolbar overflow when the
			// toolbar is shown, otherwise the channel fragment's overflow inside FragmentMain,
			// otherwise FragmentStart's; the FragmentStart case and all other keys still reach
			// super.dispatchKeyEvent.
			if ((code == KeyEvent.KEYCODE_MENU) &&
					(action == KeyEvent.ACTION_UP)) {
				boolean isShown = (this.toolbar.getVisibility() == View.VISIBLE);
				if (isShown) {
					this.toolbar.showOverflowMenu();
					return true;
				}

				FragmentManager fm = this.getSupportFragmentManager();
				Fragment fragment = fm.getPrimaryNavigationFragment();

				if (fragment instanceof FragmentMain) {
					FragmentChannel fc = ((FragmentMain)fragment).getChannelFragment();
					if (fc != null) {
						fc.showOverflowMenu();
						return true;
					}
				}

				if (fragment instanceof FragmentStart) {
					((FragmentStart)fragment).openOverflowMenu();
				}
			}
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
		return super.dispatchKeyEvent(event);
	}

	static int colorIndex(int color) {
		// Twelve color values, compared by value next to MyApp.palette at the same index.
		int[] light = {
				-15460789, -8812853, -11336629, -4560696, -8646640, -4039074,
				-15514858, -14784922, -8161503, -5262293, -11255024, -7508381
		};
		// Without a live activity, or with no match, the input comes back unchanged; a match
		// returns its index 0..11, for example a color equal to light[3] returns 3.
		if (ActivityMain.getInstance() != null) {
			for (int i = 0; i < 12; i++) {
				if ((color == light[i]) || (color == MyApp.palette[i]))
					return i;
			}
		}
		return color;
	}

	Fragment getCurrentFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		// navigate sets the primary navigation fragment on each commit, so this is the screen last
		// navigated to or restored.
		return fm.getPrimaryNavigationFragment();
	}

	void setToolbarColor(boolean allow, int color) {
		// With allow false nothing changes, not even the task color.
		if ((this.toolbar == null) || !allow)
			return;

		this.toolbar.setBackground(UiUtils.createBackground(this, color));
		// The new background comes with a fresh overflow callback, which re-hooks the key listener
		// on the overflow popup.
		ActivityMain.attachToolbarCallbacks(this.toolbar);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			this.setTaskColor(color);
	}

	static void trackPopup(Object popup) {
		// Only one popup is tracked at a time; the previous one is closed before the new one
		// replaces it.
		ActivityMain.dismissPopup();
		ActivityMain.popupRef = new WeakReference(popup);
	}

	static void dismissPopup() {
		Reference ref = ActivityMain.popupRef;
		Object obj = (ref != null) ? ref.get() : null;
		// The reference is cleared before dismissing, so a dismissal that calls back into
		// trackPopup or dismissPopup finds nothing stale.
		ActivityMain.popupRef = null;

		try {
			// Only the two popup types used here are dismissed; any other tracked object is just
			// dropped.
			if (obj instanceof PopupMenu)
				((PopupMenu)obj).dismiss();
			else if (obj instanceof MenuPopupHelper)
				((MenuPopupHelper)obj).dismiss();
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	static void applyLinkColor(TextView view, int colorID) {
		ActivityMain atm = ActivityMain.getInstance();
		if ((view == null) || (atm == null))
			return;

		// Without LinkLovementMethod the link spans would be colored but not clickable.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setLinkTextColor(atm.getResources().getColor(colorID));
	}

	static void applyAccentLinks(TextView view) {
		ActivityMain.applyLinkColor(view, R.color.colorAccent);
	}

	static ActivityMain getInstance() {
		return (ActivityMain.mainRef != null) ? (ActivityMain)ActivityMain.mainRef.get() : null;
	}

	static void attachToolbarCallbacks(Toolbar tb) {
		try {
			ActivityMain self = ActivityMain.getInstance();
			if (self == null)
				return;

			// do not hook the menu when touch exploration is enabled
			if (self.isAccessibilityTouchEnabled())
				return;

			// The presenter callback is left null; the menu builder callback is
			// OverflowMenuCallback, which hooks the key listener each time the menu mode changes.
			tb.setMenuCallbacks(null, new OverflowMenuCallback( tb));
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	static void attachPopupKeyListener(PopupMenu menu) {
		try {
			ActivityMain self = ActivityMain.getInstance();
			if (self == null)
				return;

			// The popup is tracked before the accessibility check, so navigate can still dismiss
			// it when touch exploration is on.
			ActivityMain.trackPopup(menu);

			// do not hook the menu when touch exploration is enabled
			if (self.isAccessibilityTouchEnabled())
				return;

			// getMenuListView is not public on PopupMenu, so it is reached by reflection; a
			// missing method throws and is logged, and the popup works without the listener.
			Method m = PopupMenu.class.getDeclaredMethod("getMenuListView");
			if (m != null) {
				m.setAccessible(true);
				ListView list = (ListView)m.invoke(menu);
				if (list != null)
					list.setOnKeyListener(self.getViewKeyListener());
			}
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	SttViewModel getViewModel() {
		// Returns null while finishing; the provider is scoped to this activity, so the same view
		// model survives configuration changes.
		if (this.isFinishing())
			return null;

		ViewModelProvider ft = new ViewModelProvider(this);
		return (SttViewModel)ft.get( SttViewModel.class);
	}

	public void hideKeyboard(View v, boolean useSafetyChecks) {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;

		// With safety checks on, the keyboard is hidden only when the input method is in
		// fullscreen extract mode.
		if (useSafetyChecks) {
			if (!imm.isFullscreenMode())
				return;
		}

		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void showSoftKeyboard(View view) {
		// The keyboard is requested only when the view actually took focus.
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public boolean isKeyguardLocked() {
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		return (km != null) && km.isKeyguardLocked();
	}

	public boolean isLockedSecurely() {
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		// Secure means the keyguard needs a PIN, pattern or password; an unsecured swipe lock
		// returns false.
		return (km != null) && km.isKeyguardLocked() && km.isKeyguardSecure();
	}

	boolean isSecureLockScreenMode() {
		SttViewModel vm = SttViewModel.getInstance();
		// Lock-screen mode alone is not enough; the device must also be locked securely.
		return (vm != null) && vm.isLockScreenMode() && this.isLockedSecurely();
	}

	boolean isAccessibilityTouchEnabled() {
		AccessibilityManager am = (AccessibilityManager)this.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return (am != null) && am.isEnabled() && am.isTouchExplorationEnabled();
	}

	boolean hasBluetooth() {
		try {
			// Only checks that the device has an adapter; a SecurityException or similar is logged
			// and reported as false.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return (adapter != null);
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
		return false;
	}

	boolean isBluetoothEnabled() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return (adapter != null) && adapter.isEnabled();
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
		return false;
	}

	boolean hasBlockingFragment() {
		// true if any fragment has consumed the back press
		FragmentManager fm = this.getSupportFragmentManager();
		boolean calls = false;
		for (Fragment f : fm.getFragments()) {
			if (!(f instanceof MyApp.StateHooks))
				continue;
			// The short-circuit OR stops calling isReady once one fragment returns true, so later
			// fragments are not asked.
			calls = calls || ((MyApp.StateHooks)f).isReady();
		}
		return calls;
	}

	void rescheduleAutoClose() {
		if (ActivityMain.handler == null)
			return;

		Handler h = ActivityMain.handler;
		// Any pending auto-close message is removed first, even when no new one is armed below.
		h.removeMessages(10);

		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		// Without an active service the sequence number is left untouched and no timer runs.
		if (!vm.serviceActive)
			return;

		// Bumping the sequence turns a message already being handled with the old number into a
		// no-op in MainHandler; for example, a message carrying 4 is ignored once this has made it
		// 5.
		vm.autoCloseSeq++;

		boolean enabled = (vm.isLockScreenMode());
		// The timer is armed only in lock-screen mode while the view model reports no engagement,
		// with OptAutoCloseTimeout as the delay.
		if (enabled && !vm.isEngaged()) {
			Message msg = new Message();
			msg.what = 10;
			msg.arg1 = vm.autoCloseSeq;
			h.sendMessageDelayed(msg, vm.getOptionLong("OptAutoCloseTimeout"));
		}
	}

	void refreshToolbarColor(boolean animate) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		int color = this.getResources().getColor(vm.getCurrentColor());
		// animate is passed as setToolbarColor's allow flag, so false makes this call a no-op.
		this.setToolbarColor(animate, color);
	}

	void exitApp(boolean vibrate) {
		if (vibrate) {
			// A 60 ms vibration marks an automatic close; exits from the back stack pass false.
			Vibrator vb = (Vibrator)MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			if (vb != null)
				vb.vibrate(60);
		}

		// Show-when-locked, turn-screen-on and keep-screen-on are cleared before finishing, so
		// they do not linger on the departing window.
		this.applyWindowFlags(false, false);
		this.finish();
	}

	Drawable getCachedDrawable(int drawableID, int colorID) {
		Drawable drawable = null;
		// The drawable ID fills the high 32 bits and the color ID the low 32; masking with
		// 0xffffffffL stops a negative ID from sign-extending over the other half. For example,
		// 0x7f080001 and 0x7f060002 give 0x7f0800017f060002.
		long key = ((long)drawableID & 0xffffffffL) << 32 | ((long)colorID & 0xffffffffL);
		drawable = this.drawableCache.get(key);

		if (drawable == null) {
			drawable = ContextCompat.getDrawable(this, drawableID);
			if (drawable != null) {
				// mutate gives this drawable its own state, so the color filter does not tint
				// other users of the same resource.
				drawable.mutate();
				drawable.setColorFilter(this.getResources().getColor(colorID), PorterDuff.Mode.SRC_IN);
				// Only non-null drawables are cached, so a failed load is retried on the next
				// call.
				this.drawableCache.put(key, drawable);
			}
		}
		return drawable;
	}

	public Drawable getTintedDrawable(int resID, int colorID) {
		// Unlike getCachedDrawable, this builds a new tinted copy on each call, and the second
		// argument is applied directly as a color value rather than resolved as a resource.
		AppCompatDrawableManager adm = AppCompatDrawableManager.get();
		Drawable drawable =  adm.getDrawable( this, resID);

		drawable.mutate();
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.setAlpha(255);
		drawable.setColorFilter(colorID, android.graphics.PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	public boolean requestBluetoothPermission(boolean notifyUIPermissionDenied) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		// Both Bluetooth permissions must already be granted for true; the disabled flag is
		// cleared to match.
		if ((ContextCompat.checkSelfPermission(this.getApplicationContext(),
						Manifest.permission.BLUETOOTH_CONNECT) ==
				PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this.getApplicationContext(),
						Manifest.permission.BLUETOOTH_SCAN) ==
						PackageManager.PERMISSION_GRANTED)) {
			vm.setCoreBoolean("FtrBluetoothDisabled", false);
			return true;
		}

		// A silent check just reports false without prompting.
		if (!notifyUIPermissionDenied)
			return false;

		// After a permanent denial the system dialog would not appear, so the app's details page
		// in system settings is opened instead.
		if (vm.getOptionBool("FtrBluetoothDisabled")) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + this.getPackageName()));
			this.startActivity(intent);
		} else {
			String[] permissions = new String[] {
					Manifest.permission.BLUETOOTH_CONNECT
					, Manifest.permission.BLUETOOTH_SCAN
			};
			// Code 4 routes the answer to the Bluetooth case in onRequestPermissionsResult; this
			// call still returns false because the result arrives later.
			ActivityCompat.requestPermissions(this, permissions, 4);
		}

		return false;
	}

	public boolean requestMicPermission(boolean notifyUIPermissionDenied) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.RECORD_AUDIO) ==
				PackageManager.PERMISSION_GRANTED) {
			vm.setCoreBoolean("FtrMicDisabled", false);
			return true;
		}

		if (!notifyUIPermissionDenied)
			return false;

		// A recorded permanent denial shows the app's own dialog instead of the system prompt.
		if (vm.getOptionBool("FtrMicDisabled")) {
			this.navigateTo("DlgDisabledAudio");
			return false;
		}

		String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO,};
		// Code 1 routes the answer to the microphone case, which can open DlgPermissionMic.
		ActivityCompat.requestPermissions(this, permissions, 1);

		return false;
	}

	/**
	 * Unlike the other request methods, this one always prompts or shows the disabled dialog when
	 * the permission is missing.
	 */
	public boolean requestCameraPermission() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED) {
			vm.setCoreBoolean("FtrCameraDisabled", false);
			return true;
		}

		if (vm.getOptionBool("FtrCameraDisabled")) {
			this.navigateTo("DlgDisabledCamera");
			return false;
		}

		String[] permissions = new String[] {Manifest.permission.CAMERA,};
		ActivityCompat.requestPermissions(this, permissions, 3);

		return false;
	}

	void showToast(CharSequence text) {
		if (this.toast != null)
			this.toast.cancel();

		// The previous toast is cancelled first, so repeated messages replace each other instead
		// of queuing long toasts.
		this.toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		this.toast.show();
	}

	boolean requestLocationPermission(boolean notifyUIPermissionDenied) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		try {
			// Checks against the activity itself; the other request methods use the application
			// context.
			if (ContextCompat.checkSelfPermission( this,
					Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) {
				vm.setCoreBoolean("FtrLocationDisabled", false);
				return true;
			}

			if (!notifyUIPermissionDenied)
				return false;

			// Same pattern as Bluetooth: settings page after a permanent denial, otherwise a
			// system prompt with code 2.
			if (vm.getOptionBool("FtrLocationDisabled")) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + this.getPackageName()));
				this.startActivity(intent);
			} else {
				String[] permissions = new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
				};
				ActivityCompat.requestPermissions(this, permissions, 2);
			}
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}

		return false;
	}

	/**
	 * Synchronized so that two callers cannot interleave the flag and wake lock steps on one
	 * window.
	 */
	synchronized void applyWindowFlags(boolean preAppear, boolean wakeupScreen) {
		Window win = this.getWindow();
		if (win == null)
			return;

		int f = 0;
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		if (km != null) {
			km.isKeyguardLocked();
			km.isKeyguardSecure();
		}

		// atomic flags
		if (preAppear)
			f |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// Waking also keeps the screen on while the window is shown.
		if (wakeupScreen) {
			f |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			f |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

			// acquire a short wake lock on turning screen ON
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the 3000 ms
				// timeout releases it without an explicit call.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
						"com.sysaren.android.app:scrOn");
				wl.acquire(3000);
			}
		}

		// The mask makes all three flags match f exactly; for example, preAppear true and
		// wakeupScreen false sets SHOW_WHEN_LOCKED and clears TURN_SCREEN_ON and KEEP_SCREEN_ON.
		win.setFlags(f, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// From API 27 the activity-level calls are the supported way to show over the keyguard and
		// turn the screen on, so both mechanisms are applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			this.setShowWhenLocked(preAppear);
			this.setTurnScreenOn(wakeupScreen);
		}

		// The system bars are made transparent so that the statusbar and navbar views sized in
		// applyWindowInsets paint behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			win.setNavigationBarColor(Color.TRANSPARENT);
		}
	}

	void launchForResult(Intent intent) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		// ActivityResult does not carry the request intent, so it is kept in the view model. A
		// second launch before the first result arrives overwrites it.
		vm.setLaunchIntent(intent);
		this.activityLauncher.launch(intent);
	}

	boolean dismissKeyguard(int menuID, int channelID, int userID) {
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		if (km == null)
			return false;

		// An unlocked device needs no dismissal, and the caller goes on with the action.
		if (!km.isKeyguardLocked())
			return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 the dismissal is asynchronous; true makes handleMenuAction stop, and
			// UnlockCallback replays the same action once unlocking succeeds.
			km.requestDismissKeyguard( this, new UnlockCallback( menuID, channelID, userID));
			return true;
		}

		// On older versions an unsecured keyguard is dismissed through the window flag, and false
		// lets the action run now.
		if (!km.isKeyguardSecure()) {
			// The mask also clears SHOW_WHEN_LOCKED, leaving only FLAG_DISMISS_KEYGUARD set among
			// the two.
			Window win = this.getWindow();
			if (win != null)
				win.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			return false;
		}

		// A secure keyguard below API 26 returns true with no callback registered, so the calling
		// action does not run.
		return true;
	}

	DialogInterface.OnKeyListener getDialogKeyListener() {
		// Created on first use and then shared by every dialog that asks for it.
		if (this.dialogKeyListener == null)
			this.dialogKeyListener = new DialogKeyListener();

		return this.dialogKeyListener;
	}

	View.OnKeyListener getViewKeyListener() {
		if (this.viewKeyListener == null)
			this.viewKeyListener = new ViewKeyListener();

		return this.viewKeyListener;
	}

	void handlePendingNavigation() {
		try {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			// The bundle navigate stored while state was saved; its keys mirror navigate's own
			// arguments.
			Bundle params = vm.takePendingScreen();
			if (params == null)
				return;

			String type = params.getString("TYPE");
			if (type == null)
				return;

			// Missing IDs default to 0, the same as navigateTo passes.
			this.navigate(type, params.getInt("CHANNEL_ID", 0), params.getInt("USER_ID", 0),
					params.getInt("RECORD_ID", 0), params.getBundle("STORE"));
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	void navigateTo(String screen) {
		this.navigate(screen, 0, 0, 0, null);
	}

	void navigateWithIds(String screen, int channelID, int userID, int recordID) {
		this.navigate(screen, channelID, userID, recordID, null);
	}

	void navigateWithBundle(String screen, Bundle params) {
		this.navigate(screen, 0, 0, 0, params);
	}

	void addBundleListener(BundleListener l) {
		// Set semantics ignore a listener added twice; the lock matches the one held while
		// ActionReceiver delivers parameters.
		synchronized (this.bundleListeners) {
			this.bundleListeners.add(l);
		}
	}

	void removeBundleListener(BundleListener l) {
		synchronized (this.bundleListeners) {
			this.bundleListeners.remove(l);
		}
	}

	public void lockIfNeeded() {
		SttViewModel vm = SttViewModel.getInstance();
		// Once the user has unlocked while the app is in lock-screen mode, the interrupt state is
		// dropped.
		if ((vm != null) && vm.isLockScreenMode() && !this.isKeyguardLocked()) {
			// State 0 clears the show-when-locked and wake flags, stores interrupt mode 0 and
			// restarts auto-close handling.
			this.setActivityState(0);
			vm.setChannelStatus(3);
		}
	}

	boolean canSendAudio(boolean checkMember) {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		SttViewModel.ChannelItem channel = vm.getCurrentChannel();
		if (channel == null)
			return false;

		// With checkMember the decision rests on the active member's presence bits; without it, on
		// the channel's audio quota.
		if (checkMember) {
			if (channel.activeUserId <= 0)
				return false;

			// The final false asks getOrCreateUser not to create a missing user, which then counts
			// as a refusal.
			SttViewModel.UserItem member = vm.getOrCreateUser(channel.id, channel.activeUserId, false);
			if (member == null)
				return false;

			byte flags = member.presence;
			if (flags == 0)
				return false;

			// Either of the two low presence bits allows sending, as do premium or unlimited
			// channels. For example, presence 4 on a limited, non-premium channel fails and falls
			// through to the audio-limit dialog.
			if (((flags & 3) != 0) || channel.isPremium || !channel.hasAudioLimit)
				return true;
		} else {
			// A quota of zero or less refuses at once without showing the dialog.
			if (channel.audioQuota <= 0)
				return false;

			if ((channel.audioLeft > 0) || channel.isPremium || !channel.hasAudioLimit)
				return true;
		}

		// Only the two limit checks reach this point; the earlier returns for a missing channel or
		// user show nothing.
		this.handleMenuAction(R.string.dlg_audio_limit, 0, 0);
		return false;
	}

	/**
	 * Handles toolbar IDs, button IDs and string resource IDs that serve as action codes. Returns
	 * true when the ID is recognized, even for one that does nothing, and false for unknown IDs, a
	 * pending unlock, a finishing activity or an exception.
	 */
	boolean handleMenuAction(int menuID, int channelID, int userID) {
		try {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return false;

			if (this.isFinishing())
				return false;

			// These three run on top of the lock screen without asking to unlock.
			boolean isHomeAction = ((menuID == android.R.id.home) ||
					(menuID == R.id.action_channel_speaker) ||
					(menuID == R.id.action_channel_primary));
			if (!isHomeAction) {
				// When an unlock is pending, the action is dropped here and UnlockCallback calls
				// this method again with the same arguments after success.
				if (this.dismissKeyguard(menuID, channelID, userID))
					return false;
				// Runs after dismissKeyguard reports no wait, so an unlocked lock-screen session
				// is reset before the action.
				this.lockIfNeeded();
			}

			Resources res = this.getResources();
			Bundle params = new Bundle();

			// With an account hook present, subscribing and purchasing first require a linked
			// account that has an ID.
			if ((this.accountSession != null) && ((menuID == R.id.btn_subscribe) || (menuID == R.id.btn_purchase))) {
				SttParcelables.LinkedAcc acc = (SttParcelables.LinkedAcc)vm.getLinkedAccLive().getValue();
				if ((acc == null) || (acc.id == null)) {
					this.navigateTo("DlgLinkedAccountRequired");
					return true;
				}
			}

			SttViewModel.UserItem user = null;
			SttViewModel.ChannelItem channel = null;
			// The IDs are copied into params for the dialogs opened below; a user is looked up
			// only when a channel ID is given.
			if (channelID != 0) {
				channel = vm.getChannel(channelID);
				params.putInt("CHANNEL_ID", channelID);
				if (userID != 0) {
					user = vm.getOrCreateUser(channelID, userID, false);
					params.putInt("USER_ID", userID);
				}
			}

			if (menuID == android.R.id.home) {
				this.onBackPressed();
			} else if ((menuID == R.id.action_channel_create) || (menuID == R.id.btn_create)) {
				// The option is read with true as its fallback argument; false sends the user to
				// the group limit dialog instead of creation.
				if (vm.loadOptionBool("ParamCanHaveMoreGroups", true))
					this.navigateTo("Create");
				else
					this.navigateTo("DlgGroupsLimit");
			} else if ((menuID == R.id.action_joining) || (menuID == R.id.btn_join)) {
				this.navigateTo("Joining");
			} else if (menuID == R.id.action_general_settings) {
				this.navigateTo("GeneralSettings");
			} else if (menuID == R.id.action_about) {
				this.navigateTo("About");
			} else if ((menuID == R.id.premium_btn) || (menuID == R.string.bnr_audio_limit)) {
				this.navigateTo("Premium");
			} else if (menuID == R.string.dlg_audio_limit) {
				this.navigateTo("DlgAudioLimit");
			} else if (menuID == R.id.action_show_start) {
				// nothing to do
			} else if (menuID == R.id.btn_signout) {
				if (this.accountSession != null)
					this.accountSession.signOut();
			} else if (menuID == R.id.btn_unsubscribe) {
				this.navigateTo("DlgUnsubscribe");
			} else if (menuID == R.id.btn_subscribe) {
				if (this.premiumBilling != null)
					this.premiumBilling.onCode( 2);
			} else if (menuID == R.id.btn_purchase) {
				if (this.premiumBilling != null)
					this.premiumBilling.onCode( 1);
			} else if (menuID == R.id.action_app_info) {
				try {
					this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + this.getPackageName())));
				} catch (Exception e) {
					this.navigateTo("DlgNoSuitableApp");
				}
			} else if (menuID == R.id.btn_settings) {
				try {
					this.startActivity(new Intent(Settings.ACTION_SETTINGS));
				} catch (Exception e) {
					MyApp.logError("SttActivityMain", e);
				}
			} else if (menuID == R.id.btn_bt_adapter) {
				try {
					this.launchForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				} catch (Exception e) {
					MyApp.logError("SttActivityMain", e);
				}
			} else if (menuID == R.id.action_scan_nearby_devices) {
				vm.setCoreFlag(false);
			} else if (menuID == R.id.action_dbg_switch_wlan) {
				vm.flushCore();
			} else if (menuID == R.id.action_dbg_switch_srv) {
				vm.flushCore();
			} else if (menuID == R.id.btn_ntf) {
				try {
					Intent intent;
					// From API 26 the package is passed in the platform's APP_PACKAGE extra; older
					// versions receive app_package and app_uid extras.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
								.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
					} else {
						intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
								.putExtra("app_package", this.getPackageName())
								.putExtra("app_uid", this.getApplicationInfo().uid);
					}
					this.startActivity(intent);
				} catch (Exception e) {
					MyApp.logError("SttActivityMain", e);
				}
			} else if (menuID == R.id.btn_perm_overlay) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + this.getPackageName())));
					} catch (Exception e) {
						MyApp.logError("SttActivityMain", e);
					}
				}
			} else if (menuID == R.string.bnr_permissions_qas) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + this.getPackageName()));
						// The channel ID rides on the settings intent and is read back in
						// ActivityResultHandler, which reopens quick answer for that channel once
						// overlays are allowed.
						intent.putExtra("CHANNEL_ID", channelID);
						this.launchForResult(intent);
					} catch (Exception e) {
						MyApp.logError("SttActivityMain", e);
					}
				}
			} else if (menuID == R.string.lbl_quick_answer) {
				// Before API 23 drawing overlays needs no runtime grant, so the preference list
				// opens directly.
				boolean drawOverlayEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
						Settings.canDrawOverlays(this) : true;
				if (drawOverlayEnabled) {
					params.putString("PREF_KEY", "QuickAnswer");
					this.navigateWithBundle("DlgListPref", params);
				} else {
					this.navigateWithBundle("DlgPermissionQas", params);
				}

			} else if (menuID == R.id.btn_perm_mic)
				this.requestMicPermission(true);
			else if (menuID == R.id.btn_perm_bt) {
				// The runtime Bluetooth permissions exist from API 31; on older versions this
				// button does nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					this.requestBluetoothPermission(true);
			} else if (menuID == R.id.btn_perm_geo)
				this.requestLocationPermission(true);
			else if (menuID == R.id.action_channel_settings) {
				this.navigateWithIds("Settings", channelID, 0, 0);
			} else if (menuID == R.id.action_channel_history) {
				// History opens at the user's last record when a user was resolved, otherwise at
				// record 0.
				int recordID = (user != null) ? user.lastRecordId : 0;
				this.navigateWithIds("History", channelID, 0, recordID);
			} else if (menuID == R.id.action_channel_enable) {
				if (channel != null)
					channel.syncChannel();
			} else if (menuID == R.id.action_channel_speaker) {
				if (channel != null)
					channel.markChannelRead();
			} else if (menuID == R.id.action_channel_primary) {
				if (channel != null)
					channel.resetChannel();
			} else if (menuID == R.id.action_channel_remove) {
				if (channel != null)
					this.navigateTo("DlgDeleteGroup");
			} else if (menuID == R.id.action_invite)
				this.showInvite();
			else if (menuID == R.id.agree_text) {
				this.handleInvitation();
			} else if (menuID == R.string.bnr_silent) {
				params.putString("PREF_KEY", "IgnoreSilentMode");
				this.navigateWithBundle("DlgListPref", params);
			} else if (menuID == R.string.bnr_dnd) {
				params.putString("PREF_KEY", "IgnoreDnd");
				this.navigateWithBundle("DlgListPref", params);
			}
			else if (menuID == R.string.bnr_home_nets_no_perm) {
				params.putInt("TYPE", -98765);
				params.putString("PREF_KEY", "HomeNets");
				params.putString("PREF_TITLE", res.getString(R.string.lbl_home_nets));
				this.navigateWithBundle("SubSettings", params);
			} else if (menuID == R.id.btn_battery) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						this.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
								Uri.parse("package:" + this.getPackageName())));
				} catch (Exception e) {
					MyApp.logError("SttActivityMain", e);
				}
			} else if (menuID == R.string.bnr_battery_optimizations) {
				params.putInt("TYPE", -98765);
				params.putString("PREF_KEY", "OptBgProcess");
				params.putString("PREF_TITLE", res.getString(R.string.lbl_bg_process));
				this.navigateWithBundle("SubSettings", params);
			}
			else if (menuID == R.string.bnr_update_available) {
				if (this.updateManager != null)
					this.updateManager.onPause();

			}
			else if (menuID == R.id.action_user_rename) {
				if (user != null)
					this.navigateWithBundle("DlgRenameUser", params);
			} else if (menuID == R.id.action_user_admin_grant) {
				// Admin changes need a secured, selected channel and a resolved user; otherwise
				// the ID is still reported as handled without showing anything.
				if ((channel != null) && (channel.secured) && (channel.selectedFlag) &&
						(user != null))
					this.navigateWithBundle("DlgAdminGrant", params);
			} else if (menuID == R.id.action_user_admin_revoke) {
				if ((channel != null) && (channel.secured) && (channel.selectedFlag) &&
						(user != null))
					this.navigateWithBundle("DlgAdminRevoke", params);
			} else if (menuID == R.id.action_user_deny) {
				if ((channel != null) && (channel.secured) && (channel.selectedFlag) &&
						(user != null))
					this.navigateWithBundle("DlgDenyAccess", params);
			} else if (menuID == R.id.action_user_allow) {
				if ((channel != null) && (channel.secured) && (channel.selectedFlag) &&
						(user != null))
					this.navigateWithBundle("DlgAllowAccess", params);
			} else if (menuID == R.id.action_user_delete) {
				if (user != null)
					this.navigateWithBundle("DlgDeleteUser", params);
			} else if (menuID == R.id.action_account_linking) {
				// A separate bundle is used so that no channel or user IDs travel to the account
				// linking settings.
				Bundle linkParams = new Bundle();
				linkParams.putInt("TYPE", -98765);
				linkParams.putString("PREF_KEY", "OptLinkedAccount");
				linkParams.putString("PREF_TITLE", res.getString(R.string.lbl_account_linking));
				this.navigateWithBundle("SubSettings", linkParams);
			} else
				return false;
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
			// Any failure while dispatching counts as not handled.
			return false;
		}
		// Reached by recognized IDs, including those whose guards skipped their work.
		return true;
	}

	void navigate(String screen, int channelID, int userID, int recordID, Bundle params) {
		try {
			// childName becomes the tag of the child fragment and, at the end, the view model's
			// current screen name.
			String childName = screen;
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			FragmentManager fm = this.getSupportFragmentManager();
			if (fm.isStateSaved()) {
				// store the request, it is repeated from onPostResume()
				Bundle store = new Bundle();
				store.putString("TYPE", screen);
				store.putInt("CHANNEL_ID", channelID);
				store.putInt("USER_ID", userID);
				store.putInt("RECORD_ID", recordID);
				store.putBundle("STORE", params);
				vm.setPendingScreen(store);
				return;
			}

			// A positive ID must name a known channel, otherwise the throw is logged and nothing
			// changes; zero and negative IDs, such as the -1 from handleIntent, skip this check.
			if ((channelID > 0) && (vm.getChannel(channelID) == null))
				throw new Exception("WTF GROUP: " + channelID);

			// root fragment: Main if there are groups, else Start
			Fragment rootFragment;
			String rootName;
			boolean rootExists;
			if (!vm.forceStartScreen && (vm.getChannelCount() > 0) && !screen.contentEquals("Start")) {
				rootFragment = fm.findFragmentByTag("Main");
				// An existing Main root is kept and only told which channel and user to select.
				if (rootFragment != null) {
					((FragmentMain)rootFragment).selectChannelUser(channelID, userID);
					rootExists = true;
				} else {
					rootFragment = FragmentMain.newInstance(channelID, userID);
					rootExists = false;
				}
				rootName = "Main";
			} else {
				rootFragment = fm.findFragmentByTag("Start");
				if (rootFragment != null) {
					rootExists = true;
				} else {
					rootFragment = FragmentStart.newInstance();
					rootExists = false;
				}
				rootName = "Start";
			}

			// checkRoot asks for the correct root directly under the child; replaceRoot rebuilds
			// the root and clears the back stack.
			Fragment childFragment = null;
			boolean checkRoot = false;
			boolean replaceRoot = false;
			switch (screen) {
				case "Start":
				case "Main": {
					replaceRoot = true;
				} break;
				case "GeneralSettings": {
					childFragment = FragmentSettings.newInstance(R.id.action_general_settings, 0, null);
					checkRoot = true;
				} break;
				// The subscreen's tag comes from PREF_KEY, so these cases need a non-null params
				// bundle.
				case "SubSettings": {
					childFragment = FragmentSettings.newInstanceFromArgs(params);
					childName = params.getString("PREF_KEY");
				} break;
				case "About": {
					childFragment = FragmentAbout.newInstance();
					checkRoot = true;
				} break;
				case "Settings": {
					childFragment = FragmentSettings.newInstance(R.id.action_channel_settings, channelID, null);
					checkRoot = true;
				} break;
				case "History": {
					childFragment = FragmentHistory.newInstance(channelID, recordID);
					checkRoot = true;
				} break;
				case "Invite": {
					childFragment = FragmentInvite.newInstance(channelID);
					checkRoot = true;
				} break;
				case "Joining": {
					childFragment = FragmentJoining.newInstance();
					checkRoot = true;
				} break;
				case "ScanQr": {
					childFragment = FragmentScan.newInstance();
				} break;
				case "Search": {
					childFragment = FragmentSearch.newInstance();
				} break;
				case "Create": {
					childFragment = FragmentSettings.newInstance(R.string.act_create, 0, null);
					checkRoot = true;
				} break;
				case "Join": {
					childFragment = FragmentSettings.newInstance(R.string.act_join, channelID, params);
				} break;
				case "Premium": {
					childFragment = FragmentPremium.newInstance();
				} break;
				case "DlgColor": {
					childFragment = DialogColor.newInstance(params);
					childName = params.getString("PREF_KEY");
				} break;
				case "DlgListPref": {
					childFragment = DialogList.newInstance(params);
					childName = params.getString("PREF_KEY");
				} break;
				case "DlgEditPref": {
					childFragment = DialogEdit.newInstance(screen, params);
					childName = params.getString("PREF_KEY");
				} break;
				case "DlgRenameUser": {
					childFragment = DialogEdit.newInstance(screen, params);
				} break;
				case "DlgUserAgree":
				case "DlgMembershipAgree":
				case "DlgClearHistory":
				case "DlgAdminGrant":
				case "DlgAdminRevoke":
				case "DlgDenyAccess":
				case "DlgAllowAccess":
				case "DlgDeleteGroup":
				case "DlgDeleteUser":
				case "DlgDeleteMessages":
				case "DlgDeleteHomeNet":
				case "DlgDeleteBtDevice":
				case "DlgDisabledAudio":
				case "DlgDisabledCamera":
				case "DlgNoInvitation":
				case "DlgInvitationBad":
				case "DlgInvitationOld":
				case "DlgWrongPassword":
				case "DlgInfoUpdated":
				case "DlgNoSuitableApp":
				case "DlgPermissionMic":
				case "DlgPermissionCamera":
				case "DlgPermissionQas":
				case "DlgPurchaseUnavailable":
				case "DlgPurchaseNoService":
				case "DlgPurchaseInProgress":
				case "DlgUnsubscribe":
				case "DlgGroupsLimit":
				case "DlgAudioLimit":
				case "DlgLinkedAccountRequired":
				case "DlgLinkedAccountRequiredSync":
				case "DlgBadInstallation": {
					childFragment = DialogAlert.newInstance(screen, params);
				} break;
				// An unknown name is logged and returns before any dialog or popup is touched.
				default:
					MyApp.logError("SttActivityMain", new Exception("WTF SCR: " + screen));
					return;
			} // switch

			// close all open dialogs and find the visible fragment
			boolean dialogsClosed = false;
			Fragment current = null;
			// Every open DialogFragment is dismissed first. The last non-dialog fragment for which
			// isVisible() holds becomes the reference for the root check and for child placement.
			for (Fragment f : fm.getFragments()) {
				try {
					// Non-dialog fragments are only checked for visibility; the inner and outer
					// catches keep one failing fragment from stopping the loop.
					if (!(f instanceof DialogFragment)) {
						if (f.isVisible())
							current = f;
						continue;
					}
					try {
						((DialogFragment)f).dismissAllowingStateLoss();
					} catch (Exception ignored) {}
				} catch (Exception ignored) {
					continue;
				}
				dialogsClosed = true;
			}
			// Executes the dismissals now so they are finished before the new transactions are
			// built.
			if (dialogsClosed)
				fm.executePendingTransactions();

			ActivityMain.dismissPopup();

			// With no visible non-dialog fragment, the primary navigation fragment becomes the
			// reference.
			if (current == null)
				current = fm.getPrimaryNavigationFragment();

			// Child tags carry their root's tag as a prefix, so a visible child such as Main.About
			// does not equal Main. Opening GeneralSettings from there rebuilds the root instead of
			// stacking settings on top of About.
			if (checkRoot && (current != null) && !TextUtils.equals(rootName, current.getTag()))
				replaceRoot = true;

			// a forced screen is shown above whatever root is present
			if (this.forcedScreen != null) {
				// A forced screen never builds or replaces the root, so it appears over whatever
				// is on screen.
				rootFragment = null;
				replaceRoot = false;
				rootExists = true;
			}

			if (replaceRoot || !rootExists) {
				// The back stack is emptied first so the new root is not left under stale
				// children.
				while (fm.getBackStackEntryCount() > 0)
					fm.popBackStackImmediate( null, 0);

				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container_root, rootFragment, rootName);
				ft.setPrimaryNavigationFragment(rootFragment);
				ft.commit();

				// The root container is shown and the child area hidden, which matches
				// updatePanels for an empty stack.
				this.contentGroup.setVisibility(View.INVISIBLE);
				this.containerRoot.setVisibility(View.VISIBLE);
				current = rootFragment;
			}

			// Without a child, Start and Main navigation ends with the root alone.
			if (childFragment != null) {
				if (current == null)
					current = rootFragment;
				// child tags are prefixed by the tag of their parent
				if (current != null)
					childName = current.getTag() + "." + childName;

				FragmentTransaction ft = fm.beginTransaction();
				if (childFragment instanceof DialogFragment) {
					// Dialogs are added without a back stack entry and dismiss themselves.
					ft.add(childFragment, childName);
				} else {
					// Full screens go on the back stack, and the current fragment is hidden so
					// that Back restores it.
					ft.addToBackStack(null);
					ft.hide(current);
					// The root lives in container_root, so replacing in container only swaps the
					// child area; a deeper child is added so the hidden one remains underneath.
					if (current == rootFragment)
						ft.replace(R.id.container, childFragment, childName);
					else
						ft.add(R.id.container, childFragment, childName);
					ft.setPrimaryNavigationFragment(childFragment);
					this.containerRoot.setVisibility(View.INVISIBLE);
					this.contentGroup.setVisibility(View.VISIBLE);
				}
				ft.commit();
			}

			// Commits now so the fragment state is settled before the screen name is published.
			fm.executePendingTransactions();
			vm.setCurrentScreen(childName);
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
		}
	}

	void updatePanels() {
		if ((this.containerRoot == null) || (this.contentGroup == null))
			return;

		FragmentManager fm = this.getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		// Exactly one of the two containers is visible: children while the back stack has entries,
		// the root otherwise.
		this.containerRoot.setVisibility((count > 0) ? View.INVISIBLE : View.VISIBLE);
		this.contentGroup.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
	}

	boolean handleIntent() {
		Intent intent = this.getIntent();
		if (intent == null)
			return false;

		// Returns false for an intent already handled, and the caller then treats the resume as
		// one with no new target.
		if (intent.getBooleanExtra("com.sysaren.android.app.HANDLED", false))
			return false;

		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		// The forced screen takes the place of the whole intent, and the intent is dropped.
		if (this.forcedScreen != null) {
			this.navigateTo(this.forcedScreen);
			vm.launched = true;
			this.setIntent((Intent)null);
			return true;
		}

		int channelID = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
		int userID = intent.getIntExtra("com.sysaren.android.app.USER_ID", 0);
		int recordID = intent.getIntExtra("com.sysaren.android.app.RECORD_ID", 0);
		int notifyFlags = intent.getIntExtra("com.sysaren.android.app.INTERRUPT", 0);
		// A launch from recents replays its old extras, so it is treated as a plain reopen and the
		// IDs are zeroed below.
		boolean closeOnly = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

		String action = intent.getAction();
		if ((action != null)) {
			// invitation data comes as an extra or as a URI query parameter
			String code = intent.getStringExtra("d");
			if (code == null) {
				Uri data = intent.getData();
				if (data != null)
					code = data.getQueryParameter("d");
			}
			// An invitation code counts only for VIEW or NFC NDEF intents, and it is stored for
			// handleInvitation rather than opened here.
			if ((code != null) && (action.contentEquals(Intent.ACTION_VIEW) || action.contentEquals("android.nfc.action.NDEF_DISCOVERED"))) {
				if (!closeOnly) {
					vm.pendingInvitation = code;
				}
			}
			String scheme = intent.getScheme();
			// Billing deep links go to the billing hook, and the rest of the intent handling is
			// skipped.
			if ((scheme != null) && scheme.contentEquals("sysaren_premium")) {
				if (this.premiumBilling != null)
					this.premiumBilling.onIntent( intent);
				intent.putExtra("com.sysaren.android.app.HANDLED", true);
				return true;
			}
		}

		boolean isLocked = this.isKeyguardLocked();
		boolean showAlways = true;

		long tm = System.currentTimeMillis() - vm.pausedAt;
		// Resuming within 100 ms of the last pause counts as not having left the app.
		boolean outOfAuxLock = (tm > 100L);
		if (closeOnly) {
			channelID = userID = recordID = notifyFlags = 0;
		}

		// On a first launch with no target and no invitation, channel -1 is passed on to
		// FragmentMain.newInstance.
		if (!vm.launched && !closeOnly && (channelID == 0) && (vm.pendingInvitation == null)) {
			channelID = -1;
		}

		// showAlways starts true, and the checks below override one another in order, so the last
		// one that applies wins. For example, a launched app paused 50 ms ago with channel 7 goes
		// false here, true at the channel check, and navigates unless navigation is suppressed.
		if (vm.launched && !outOfAuxLock)
			showAlways = false;

		// A notification arriving on a locked device outside lock-screen mode is still shown.
		if (isLocked) {
			if ((notifyFlags != 0) && !vm.isLockScreenMode())
				showAlways = true;
		}

		if (channelID > 0) {
			showAlways = true;
		}
		// Interrupt flag 1 is not shown after a quick resume when the app is outside lock-screen
		// mode or already in an interrupt.
		if ((notifyFlags == 1) && vm.launched && !outOfAuxLock && (!vm.isLockScreenMode() || vm.interruptActive)) {
			showAlways = false;
		}
		if (vm.navigationSuppressed) {
			showAlways = false;
		}

		// Flags are dropped for a quick resume on an unlocked device outside lock-screen mode; a
		// locked device with no flags falls back to the view model's interrupt mode.
		if (notifyFlags != 0) {
			if (!vm.isLockScreenMode() && vm.launched && !outOfAuxLock && !isLocked) {
				notifyFlags = 0;
			}
		} else {
			if (isLocked)
				notifyFlags = vm.getInterruptMode();
		}

		if (showAlways) {
			// Applies the window flags for the resulting mode before the screen is built.
			this.setActivityState(notifyFlags);

			// A record ID opens that record's history; otherwise Main is selected with the channel
			// and user.
			if (recordID > 0) {
				this.navigateWithIds("History", channelID, userID, recordID);
			} else {
				this.navigateWithIds("Main", channelID, userID, 0);
			}

			// On a first launch, or after more than 100 ms away, an open event carrying the
			// current locale string is queued.
			if (!vm.launched || outOfAuxLock) {
				Bundle b = new Bundle();
				String l = MyApp.getAppResources().getConfiguration().locale.toString();
				b.putString("locale", l);
				vm.queueEvent("stt_open_ui", b);
			}
		}

		// On the first launch this call is skipped; later launches try the stored invitation at
		// once.
		if (vm.launched) {
			this.handleInvitation();
		}

		vm.launched = true;

		// Marking the intent handled stops the next onResume from processing it again.
		intent.putExtra("com.sysaren.android.app.HANDLED", true);
		return true;
	}

	boolean isInstallValid() {
		try {
			// Loading a bundled drawable serves as the probe; a Throwable is caught so that
			// missing resources or classes report false instead of crashing.
			if (ResourcesCompat.getDrawable(this.getResources(), R.drawable.logo, null) != null)
				return true;
		} catch (Throwable err) {
			MyApp.logDebug("SttActivityMain", "Bad installation?\n");
		}
		return false;
	}

	void setScreenWakeLock(boolean make) {
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			if (this.screenWakeLock == null) {
				// Created once and reused; a proximity wake lock turns the screen off while
				// something is near the sensor.
				this.screenWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.sysaren.android.app:scrOff");
			}
			// The acquire timeout is 10*60*1000 = 600000 ms, after which the lock releases itself.
			if (make) {
				// auto-release wake lock 10 minutes later
				this.screenWakeLock.acquire(10*60*1000L);
			} else {
				// Releasing an unheld lock would throw, hence the isHeld check.
				if (this.screenWakeLock.isHeld())
					this.screenWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
			}
		}
	}

	void setOrientationLocked(boolean locked) {
		this.orientationLocked = locked;
		// Locking pins the current orientation. Unlocking waits 2000 ms (message 15) and restores
		// the preference only if no new lock has been set by then.
		if (locked)
			this.setRequestedOrientation( UiUtils.getCurrentOrientation(this));
		else
			this.sendDelayedMessage(15, 2000L);
	}

	boolean handleInvitation() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return false;

		String link = vm.pendingInvitation;
		if (link == null)
			return false;

		// If the core cannot resolve the code yet, it stays pending for a later call.
		Bundle grp = vm.getCoreBundle(link);
		if (grp == null)
			return false;

		// Cleared only once resolved, so one invitation is acted on at most once.
		vm.pendingInvitation = null;

		String name = grp.getString("Name", "");
		int id = grp.getInt("Id", 0);
		long invitedTs = grp.getLong("InvitedTs", 0L);
		boolean expired = false;

		// A zero timestamp means no age check.
		if (invitedTs > 0L) {
			long ageMs = System.currentTimeMillis() - invitedTs;
			// The limit is 86400000 ms × 2 = 172800000 ms (two days); an invitation from three
			// days ago, about 259200000 ms old, is rejected.
			expired = (ageMs > 86400000L * 2L);
		}

		if (expired)
			this.navigateTo("DlgInvitationBad");
		else if (id > 0) {
			Bundle params = new Bundle();
			params.putString("PARAM1", name);
			// found group
			SttViewModel.ChannelItem ci = vm.getChannel(id);
			// A known group that is not secured and accepts the newer invite timestamp gets
			// DlgInfoUpdated; any other known group gets DlgInvitationOld.
			if ((ci != null) && !ci.secured && ci.setChannelLongOption("InvitedTs", invitedTs))
				this.navigateWithBundle("DlgInfoUpdated", params);
			else
				this.navigateWithBundle("DlgInvitationOld", params);

		} else if (!name.isEmpty()) {
			boolean hasPremium = grp.getBoolean("Premium", false);
			boolean count = vm.loadOptionBool("ParamCanHaveMoreGroups", true);
			// A premium invitation can be joined even when the group limit is reached.
			if (!hasPremium && !count) {
				this.navigateTo("DlgGroupsLimit");
			} else {
				this.navigateWithBundle("Join", grp);
			}
		} else
			this.navigateTo("DlgInvitationBad");
		return true;
	}

	void showInvite() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		SttViewModel.ChannelItem ci = vm.getCurrentChannel();
		// Invites are offered only for a secured channel that is also selected.
		if ((ci != null) && ci.secured && ci.selectedFlag)
			this.navigateWithIds("Invite", ci.getId(), 0, 0);
	}

	void checkRatingPrompt() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		int cnt = vm.getUsageCount();
		// The prompt needs at least 10 uses, the view model's permission, and no earlier check in
		// this view model's lifetime.
		boolean show = ((cnt >= 10) && vm.canPromptRating() && !vm.ratingPromptChecked);

		if (!show)
			return;

		// The flag is set before the hooks run, so repeated counter updates do not prompt again.
		vm.ratingPromptChecked = true;
		if (this.premiumBilling != null)
			this.premiumBilling.onDismiss();
		if (this.updateManager != null)
			this.updateManager.onDestroy();

		// A pending invitation takes priority; the promo hook runs only when none was shown.
		if (!this.handleInvitation() && vm.shouldShowRatingPrompt()) {
			if (this.promoPresenter != null)
				this.promoPresenter.onReady();
		}
	}

	void setActivityState(int notifyFlags) {
		// Any non-zero mode shows the window over the keyguard and wakes the screen; zero clears
		// both.
		boolean entered = (notifyFlags != 0);
		this.applyWindowFlags(entered, entered);

		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		// The mode is stored before the auto-close check, which depends on lock-screen mode.
		vm.setInterruptMode(notifyFlags);
		this.rescheduleAutoClose();
	}

	void applyWindowInsets() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		Rect r = (Rect)vm.getRectLive().getValue();
		if (r == null)
			return;

		boolean statusVisible, navVisible;
		// A zero inset hides the matching bar view, for example when insets have not arrived yet.
		statusVisible = (r.top > 0);
		navVisible = ((r.bottom > 0) || (r.left > 0) || (r.right > 0));

		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(this.rootLayout);
		if (statusVisible) {
			// The status bar view is exactly as tall as the top inset.
			constraints.constrainHeight(R.id.statusbar, r.top);
		}
		constraints.setVisibility(R.id.statusbar, statusVisible ? View.VISIBLE : View.GONE);

		if (navVisible) {
			// A bottom bar gets width left+right = 0 and a side bar gets height 0; 0 is
			// ConstraintSet's MATCH_CONSTRAINT value, so for example a right-hand bar 126 wide
			// stretches to its vertical constraints.
			constraints.constrainHeight(R.id.navbar, r.bottom);
			constraints.constrainWidth(R.id.navbar, r.left + r.right);
			// The bias pushes the view to the left edge when the left inset is set, otherwise to
			// the right.
			constraints.setHorizontalBias(R.id.navbar, (r.left > 0) ? 0f : 1f);
		}
		constraints.setVisibility(R.id.navbar, navVisible ? View.VISIBLE : View.GONE);
		constraints.applyTo(this.rootLayout);

		// The padding keeps toolbar content clear of the status bar and side insets, while its
		// background still extends under them.
		this.toolbar.setPadding(r.left, r.top, r.right, 0);
	}

	void applyNightMode() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		int ui = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
		// 1 forces light, 2 forces dark, and any other value follows the system.
		switch (vm.dayNightMode) {
			case 1:	ui = AppCompatDelegate.MODE_NIGHT_NO; break;
			case 2:	ui = AppCompatDelegate.MODE_NIGHT_YES; break;
		}
		AppCompatDelegate.setDefaultNightMode(ui);
	}

	void applyRequestedOrientation() {
		SttViewModel vm = SttViewModel.getInstance();
		if (vm == null)
			return;

		int o = ActivityInfo.SCREEN_ORIENTATION_USER;
		// 1 is portrait, 2 landscape; any other value lets the user's rotation setting decide.
		switch (vm.orientationMode) {
			case 1:	{ o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; } break;
			case 2:	{ o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; } break;
			default: break;
		}
		this.setRequestedOrientation(o);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}

	@Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	void sendDelayedMessage(int msgID, long delayMs) {
		// Before onCreate or after onDestroy this does nothing, which is also what ends the
		// 30-second cycle.
		if (ActivityMain.handler == null)
			return;

		Message msg = new Message();
		msg.what = msgID;
		ActivityMain.handler.sendMessageDelayed(msg, delayMs);
	}

	void setTaskColor(int color) {
		// Skips rebuilding the task description when the color is unchanged.
		if (this.statusBarColor == color)
			return;
		this.statusBarColor = color;

		ActivityManager.TaskDescription td;
		// From API 28 the icon is given as a resource ID; older versions need a decoded bitmap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			td = new ActivityManager.TaskDescription(this.getResources().getString(R.string.str_app_name),
					R.drawable.ic_status_normal, color);
		} else {
			Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_status_normal);
			td = new ActivityManager.TaskDescription(this.getResources().getString(R.string.str_app_name),
					logo, color);
		}
		this.setTaskDescription(td);
	}

	Bitmap createQrBitmap(String invite) {
		Bitmap bitmap = null;
		try {
			QRCodeWriter wr = new QRCodeWriter();
			int dim = 512;
			// 512 × 512 is the requested size; the matrix reports its own width and height, and
			// those drive the bitmap.
			BitMatrix qrW = wr.encode(invite, BarcodeFormat.QR_CODE, dim, dim);
			int width = qrW.getWidth();
			int height = qrW.getHeight();

			// RGB_565 holds no alpha, which is enough for black and white modules.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// Set module bits become black, the rest white; a 512 × 512 matrix means
					// 262144 setPixel calls.
					int color = (qrW.get(x, y)) ? Color.BLACK : Color.WHITE;
					bitmap.setPixel(x, y, color);
				}
			}
		} catch (Exception e) {
			MyApp.logError("SttActivityMain", e);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Static with only a weak reference, so queued messages do not keep a destroyed activity
	 * alive.
	 */
	static class MainHandler extends Handler {
		private final WeakReference activityRef;

		MainHandler(ActivityMain activity) {
			super(activity.getMainLooper());
			this.activityRef = new WeakReference(activity);
		}

		@Override public void handleMessage(Message msg) {
			try {
				ActivityMain self = (ActivityMain)this.activityRef.get();
				if (self == null)
					return;

				SttViewModel vm = SttViewModel.getInstance();
				if (vm == null)
					return;

				switch (msg.what) {
					// Runs 2000 ms after an unlock and respects a lock set in the meantime.
					case 15: { // restore requested orientation
						if (!self.orientationLocked) {
							self.applyRequestedOrientation();
						}
					} break;
					// The refresh re-posts itself through the static handler, which stops once
					// onDestroy has cleared it.
					case 5: { // periodic update every 30 secs
						vm.refreshDirty();
						self.sendDelayedMessage(5, 30000L);
					} break;
					case 10: { // auto close
						// A message whose sequence differs from the current autoCloseSeq was
						// superseded and does nothing.
						if (msg.arg1 == vm.autoCloseSeq) {
							if (vm.isLockScreenMode()) {
								// While a keyguard dismissal is pending, the timer is re-armed;
								// otherwise the app vibrates and exits.
								boolean show = self.unlockPending;
								if (show)
									self.rescheduleAutoClose();
								else
									self.exitApp(true);
							}
						}
					} break;
				} // switch
			} catch (Exception e) {
				MyApp.logError("SttActivityMain", e);
			}
		}
	}

	/**
	 * Pairs each result with the intent saved by launchForResult; results launched any other way
	 * find no intent and are ignored.
	 */
	class ActivityResultHandler
			implements ActivityResultCallback<ActivityResult> {

		@Override public void onActivityResult(ActivityResult result) {
			this.handleResult(result);
		}

		public void handleResult(ActivityResult result) {
			result.getResultCode();
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			Intent intent = vm.getLaunchIntent();
			if (intent != null) {
				// Cleared first so the same intent is not matched against a later result.
				vm.setLaunchIntent(null);

				String action = intent.getAction();
				int channelID = intent.getIntExtra("CHANNEL_ID", 0);
				switch (action) {
					case Settings.ACTION_MANAGE_OVERLAY_PERMISSION: {
						boolean hasPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
								Settings.canDrawOverlays( ActivityMain.this) : true;
						// Quick answer reopens only when the overlay grant is now present and the
						// launch carried a positive channel ID.
						if (hasPermission && (channelID > 0))
							ActivityMain.this.handleMenuAction(R.string.lbl_quick_answer, channelID, 0);
					} break;
				} // switch
			}
		}

	}

	/**
	 * Defers a menu action until the keyguard is gone; the constructor marks the unlock as pending
	 * so auto-close waits.
	 */
	static class UnlockCallback extends KeyguardManager.KeyguardDismissCallback {
		int menuID, channelID, userID;

		UnlockCallback(int menuID, int channelID, int userID) {
			this.menuID = menuID;
			this.channelID = channelID;
			this.userID = userID;

			ActivityMain self = ActivityMain.getInstance();
			if (self != null)
				self.unlockPending = true;
		}

		@Override public void onDismissCancelled() {
			super.onDismissCancelled();
			ActivityMain self = ActivityMain.getInstance();
			if (self != null)
				self.unlockPending = false;
		}

		@Override public void onDismissError() {
			super.onDismissError();
			ActivityMain self = ActivityMain.getInstance();
			if (self != null)
				self.unlockPending = false;
		}

		@Override public void onDismissSucceeded() {
			super.onDismissSucceeded();
			ActivityMain self = ActivityMain.getInstance();
			if (self != null) {
				// The keyguard is unlocked by now, so dismissKeyguard reports no wait and the
				// action runs.
				self.handleMenuAction(this.menuID, this.channelID, this.userID);
				self.unlockPending = false;
			}
		}
	}

	/**
	 * Listens to dialog keys but consumes none, so they all get default handling.
	 */
	static class DialogKeyListener implements DialogInterface.OnKeyListener {
		@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return false;

			ActivityMain self = ActivityMain.getInstance();
			if (self == null)
				return false;

			event.getKeyCode();
			return false;
		}
	}

	static class ViewKeyListener implements View.OnKeyListener {
		@Override public boolean onKey(View view, int keyCode, KeyEvent event) {
			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return false;

			ActivityMain self = ActivityMain.getInstance();
			if (self == null)
				return false;

			event.getKeyCode();
			return false;
		}
	}

	/**
	 * Copies the system window insets into the view model and lays out the bar views again; the
	 * insets are returned unconsumed so child views still see them.
	 */
	class InsetsListener
		implements OnApplyWindowInsetsListener {

		@Override public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
			Rect r = new Rect();
			r.left = insets.getSystemWindowInsetLeft();
			r.right = insets.getSystemWindowInsetRight();
			r.top = insets.getSystemWindowInsetTop();
			r.bottom = insets.getSystemWindowInsetBottom();

			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return insets;

			vm.setRectValue(r);
			ActivityMain.this.applyWindowInsets();
			return insets;
		}

	}

	/**
	 * Used only for its menu mode change, to reach the toolbar's overflow popup after it opens.
	 */
	static class OverflowMenuCallback
		implements MenuBuilder.Callback {

		WeakReference toolbarRef;

		OverflowMenuCallback(Toolbar tb) {
			this.toolbarRef = new WeakReference(tb);
		}

		@Override public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
			// False lets the item go on to the normal menu dispatch.
			return false;
		}

		@Override public void onMenuModeChange(MenuBuilder menu) {
			Toolbar tb = (Toolbar)this.toolbarRef.get();
			if (tb == null)
				return;

			// Posted so it runs after the toolbar has created its overflow popup.
			tb.post(new Runnable() {
				@Override public void run() {
					Toolbar tb = (Toolbar)OverflowMenuCallback.this.toolbarRef.get();
					if (tb == null)
						return;

					ActivityMain self = ActivityMain.getInstance();
					if (self == null)
						return;

					// hook the key listener into the toolbar's overflow popup
					try {
						// The toolbar's menu view, its presenter and the presenter's overflow
						// popup are private fields reached by reflection; any missing link throws
						// and is logged.
						Field f = tb.getClass().getDeclaredField("mMenuView");
						if (f != null) {
							f.setAccessible(true);
							Object o = f.get(tb);
							if (o != null) {
								f = o.getClass().getDeclaredField("mPresenter");
								if (f != null) {
									f.setAccessible(true);
									o = f.get(o);
									if (o != null) {
										f = o.getClass().getDeclaredField("mOverflowPopup");
										if (f != null) {
											f.setAccessible(true);
											o = f.get(o);
											if (o instanceof MenuPopupHelper) {
												MenuPopupHelper popup = (MenuPopupHelper)o;
												// Tracking the popup lets navigate dismiss it before
												// changing screens.
												ActivityMain.trackPopup(popup);
												View v = popup.getListView();
												if (v != null)
													v.setOnKeyListener(self.getViewKeyListener());
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						MyApp.logError("SttActivityMain", e);
					}
				}
			});
		}

	}

	class CounterObserver implements Observer<Integer> {
		@Override public void onChanged(Integer cnt) {
			onCounterChanged(cnt);
		}

		public void onCounterChanged(Integer val) {
			if (val == null)
				return;

			int cnt = val;
			// Crossing the 10-use threshold is also checked in checkRatingPrompt, which prompts at
			// most once.
			if (cnt >= 10)
				ActivityMain.this.checkRatingPrompt();

			SttViewModel vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			// An autoCloseSeq of 0 means the timer has never been armed since the view model
			// began.
			if (vm.autoCloseSeq == 0)
				ActivityMain.this.rescheduleAutoClose();
		}

	}

	class ActionReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			SttViewModel vm;
			if (intent == null)
				return;

			String action = intent.getAction();
			if (action == null)
				return;

			vm = SttViewModel.getInstance();
			if (vm == null)
				return;

			switch (action) {
				case "com.sysaren.android.app.DBG": {
					// nothing to do
				} break;
				case "com.sysaren.android.app.EVENT": {
					int event = intent.getIntExtra("com.sysaren.android.app.CODE", 0);
					int channelID = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
					ArrayList<Integer> userIDs = intent.getIntegerArrayListExtra("com.sysaren.android.app.USER_IDS");
					ArrayList<Integer> recordIDs = intent.getIntegerArrayListExtra("com.sysaren.android.app.RECORD_IDS");
					// Bit 0x400000 restarts the auto-close countdown and can combine with the bits
					// below.
					if ((event & 0x400000) != 0)
						ActivityMain.this.rescheduleAutoClose();

					// Bit 0x400 carries parameters for the listeners and ends handling there, so
					// such an event is not passed to onCoreChanged; for example, 0x400400 restarts
					// the timer and delivers parameters only.
					if ((event & 0x400) != 0) {
						// parameters received
						Bundle params = intent.getBundleExtra("com.sysaren.android.app.PARAMS");
						if (params != null) {
							// The set's lock is held while every listener runs.
							synchronized (ActivityMain.this.bundleListeners) {
								for (BundleListener l : ActivityMain.this.bundleListeners)
									l.onParamsReceived(params);
							}
						}
						break;
					}

					boolean appVisible = vm.serviceActive;
					vm.onCoreChanged(event, channelID, userIDs, recordIDs);
					// The rating check runs when the service turns active during this event.
					if (!appVisible && vm.serviceActive)
						ActivityMain.this.checkRatingPrompt();
				} break;
				case Intent.ACTION_USER_PRESENT: {
					// Unlocking the device ends the lock-screen state, the same as lockIfNeeded's
					// window reset.
					if (vm.isLockScreenMode()) {
						ActivityMain.this.setActivityState(0);
					}
				} return;
			} // switch
		}

	}

	boolean isDarkTheme() {
		// Follows the resources' current night bits, which applyNightMode can override.
		return (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/** Split screen: the window shares the display with another app. */
	boolean isDualMode() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && this.isInMultiWindowMode();
	}

	/** The service refused to create the group from the settings given. */
	void showChannelError() {
		this.showToast(this.getResources().getString(R.string.err_group_name));
	}

	/**
	 * Implemented by screens that want the parameter bundles delivered in EVENT broadcasts;
	 * registered via addBundleListener.
	 */
	interface BundleListener {
		void onParamsReceived(Bundle data);
	}

}
