/*
 * Each test starts a StubServer on a free loopback port and then checks what the server saw for
 * this client's ParamClientGuid. It waits with AppHost.await because the core reports over real
 * threads. The first two tests set a device token and switch MyApp to the :svc hooks before the
 * service starts; the third uses the default hooks and drives a push message through the provider
 * service.
 */
package com.sysaren.android.app.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.huawei.hms.aaid.HmsInstanceId;
import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * Push and analytics, from the hooks the app's providers set, to the core, its transport and the
 * stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHooksTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(folder.newFolder("logs"), 0);
	}

	@After
	public void tearDown() {
		// The service stops before its server, and both static tokens are cleared so no test
		// inherits the previous one's.
		AppHost.stop();
		server.stop();
		ii.f_2.setDeviceToken(null);
		HmsInstanceId.setDeviceToken(null);
	}

	// Robolectric runs both processes in one, where the UI's provider set the hooks last: this
	// gives MyApp what the :svc process has, the hooks of its own provider and the core in-process
	private static void asSvcProcess() {
		Context context = RuntimeEnvironment.getApplication();
		MyApp.setHooks((MyApp.AppHooks) context.getContentResolver()
				.acquireContentProviderClient("com.sysaren.android.app.svcentry").getLocalContentProvider());
		MyApp.svcProcess = true;
	}

	@Test
	public void theSvcHooksTakeRuStorePushAndItsTokenReachesTheServer() {
		ii.f_2.setDeviceToken("ru-token");
		asSvcProcess();
		SttServiceCore core = AppHost.start();
		String guid = core.getStringParam("ParamClientGuid");
		// The server stores the token behind a numeric prefix; the test waits for that exact
		// stored text.
		AppHost.await(() -> "3:ru-token".equals(server.getPushToken(guid)));
	}

	@Test
	public void onAHuaweiDeviceTheSvcHooksTakeHmsPushAndTheCoreEventsReachHiAnalytics() {
		PackageInfo hms = new PackageInfo();
		hms.packageName = "com.huawei.hwid";
		// Registers the package with the shadow package manager, so the app sees it as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
		HmsInstanceId.setDeviceToken("hms-token");
		asSvcProcess();
		SttServiceCore core = AppHost.start();
		String guid = core.getStringParam("ParamClientGuid");
		AppHost.await(() -> "4:hms-token".equals(server.getPushToken(guid)));
		// The core's start event shows up as a log line under the HiAnalytics tag.
		assertTrue(ShadowLog.getLogsForTag("HiAnalytics").stream().anyMatch(l -> l.msg.startsWith("stt_svc_started ")));
	}

	@Test
	public void aPushMessageToThePushServiceMakesTheTransportSyncWithTheServer() {
		SttServiceCore core = AppHost.start();
		String guid = core.getStringParam("ParamClientGuid");
		// The first sync after start is awaited and counted, so the later check sees only the sync
		// the push message caused.
		AppHost.await(() -> server.getSyncCount(guid) >= 1);
		int syncs = server.getSyncCount(guid);
		RustorePushProvider service = Robolectric.buildService(RustorePushProvider.class).create().get();
		// The message is handed straight to the created service, with a single ts entry.
		service.onMessageReceived(new aj.b_2(Collections.singletonMap("ts", "1")));
		AppHost.await(() -> server.getSyncCount(guid) > syncs);
	}
}
