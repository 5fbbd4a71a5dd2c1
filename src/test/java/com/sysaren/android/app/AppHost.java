/*
 * Gives the tests one static lifecycle for MyService. start builds the service, wires its binder
 * to MyApp and waits for the core. stop destroys it while trapping its process exit, then notifies
 * the connections and drains the main looper. restart chains the two, and await is the shared poll
 * that moves Robolectric's clock while the core's real threads run.
 */
package com.sysaren.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.android.app.service.MyService;
import com.sysaren.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the app's start under Robolectric. The app (MyApp, from the manifest) binds
 * MyService in onCreate; a bound service is not created by Robolectric itself, so this creates
 * MyService and hands its binder to the connection MyApp bound, as the system would. Robolectric
 * runs both of the app's processes in one: MyApp.svcProcess() is false here (the process is not
 * ":svc"), so MyApp reaches the core through the binder, which is the core itself in-process.
 */
public final class AppHost {
	/**
	 * Null means no service is running; stop checks it, so stop can be called twice or before any
	 * start.
	 */
	private static ServiceController<MyService> controller;

	private AppHost() {}

	public static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	public static MyService service() {
		return controller.get();
	}

	// creates MyService, connects MyApp and waits until the core thread has started its loop
	public static SttServiceCore start() {
		MyApp app = app();
		controller = Robolectric.buildService(MyService.class).create();
		// onBind is called directly, with the same component that MyApp's bind names.
		IBinder binder = controller.get().onBind(new Intent(app, MyService.class));
		ComponentName name = new ComponentName(app, MyService.class);
		// Later bindService calls for this component receive the same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		// Connections bound before the service existed get the binder here, since none was
		// delivered to them.
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			c.onServiceConnected(name, binder);
		}
		// Returns only once the core instance exists and getState reports 10 or more; await fails
		// the test if that takes too long.
		await(() -> SttServiceCore.getInstance() != null && SttServiceCore.getInstance().getState() >= 10);
		return SttServiceCore.getInstance();
	}

	// the stand-in server on loopback (port 0: any free one), with the app's server settings pointed at it
	public static StubServer startServer(File logDir, int port) throws IOException {
		StubServer server = new StubServer("127.0.0.1", port, logDir);
		server.start();
		// Both address settings name the IPv4 loopback with the port the server really bound, so a
		// 0 passed in becomes the chosen free port.
		SttServiceCore.putStringPref(app(), "ParamLastServerIp", "127.0.0.1:" + server.getPort());
		SttServiceCore.putStringPref(app(), "ParamLastServerIp6", "127.0.0.1:" + server.getPort());
		return server;
	}

	// the :svc process ends (MyService.onDestroy exits it) and starts again
	public static SttServiceCore restart() {
		stop();
		return start();
	}

	public static void stop() {
		if (controller == null) {
			return;
		}
		ComponentName name = new ComponentName(app(), MyService.class);
		SecurityManager prev = System.getSecurityManager();
		// With ExitTrap installed, a System.exit inside destroy throws ProcessExit instead of
		// ending the test JVM; the finally puts the previous manager back either way.
		System.setSecurityManager(new ExitTrap());
		try {
			controller.destroy();
		} catch (Throwable e) {
			if (!isExit(e)) {
				throw e;
			}
		} finally {
			System.setSecurityManager(prev);
		}
		controller = null;
		// Every connection still bound gets onServiceDisconnected for the component.
		for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
			c.onServiceDisconnected(name);
		}
		// Runs what the disconnects posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper, moving Robolectric's SystemClock (the handlers' clock) on 50 ms a step,
	// while the core's real threads work, until the condition holds
	public static void await(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// The limit allows 2001 checks: at most about 100 s of looper time (2001 × 50 ms) and
			// at least about 10 s of real sleep.
			if (i > 2000) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean isExit(Throwable e) {
		// Follows the cause chain, because the exit may arrive wrapped in another exception.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ProcessExit) {
				return true;
			}
		}
		return false;
	}

	static final class ProcessExit extends SecurityException {
		ProcessExit(int status) {
			super("exit " + status);
		}
	}

	// turns the process exit of MyService.onDestroy into an exception
	static final class ExitTrap extends SecurityManager {
		/**
		 * Every other permission check passes, so only exit behaves differently.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new ProcessExit(status);
		}
	}
}
