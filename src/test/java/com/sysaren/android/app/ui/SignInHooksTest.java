/*
 * Signs a linked account in and out through the linked-account screen and checks what reaches the
 * core and a local server. The account package and the device account are set up before the host
 * starts, because the activity chooses its session class at launch. The server is read by the
 * client guid, which ties the UI's actions to what reached it. tearDown also clears the device
 * account, which is set through a static call and would otherwise remain for the next test.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.feature.service.AuthService;
import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The linked account, signed in and out on the OptLinkedAccount screen, to the core and the server. */
@RunWith(RobolectricTestRunner.class)
public class SignInHooksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer(folder.newFolder("logs"), 0);
    }

    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
        server.stop();
        AuthService.setDeviceAccount(null);
    }

    @Test
    public void onAHuaweiDeviceTheAccountSignedInAndOutReachesTheCoreAndTheServer() throws Exception {
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // Installed before the host starts and the activity launches, so the activity picks the
        // session class asserted below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
        AuthService.setDeviceAccount(new AuthAccount("union-1", "Ann H"));
        SttServiceCore core = AppHost.start();
        // The guid is read before sign-in; the server reports the account under it.
        String guid = core.getStringParam("ParamClientGuid");
        ActivityMain main = Screen.launch();
        assertTrue(main.accountSession instanceof HuaweiSignInHelper);

        main.handleMenuAction(R.id.action_account_linking, 0, 0);
        AppHost.await(() -> true);
        View screen = main.getSupportFragmentManager().getPrimaryNavigationFragment().getView();
        ViewGroup placeholder = screen.findViewById(R.id.btn_signin_placeholder);
        // The sign-in button is the first child of the placeholder.
        placeholder.getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.huawei.hms.account.SIGN_IN", signIn.intent.getAction());
        // Delivers RESULT_OK with an empty Intent as data to the sign-in request.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // After sign-in the server reports 1: followed by the account id; after sign-out it
        // reports -1: with nothing after it.
        AppHost.await(() -> "1:union-1".equals(server.getAccount(guid)));
        AppHost.await(() -> screen.findViewById(R.id.btn_signout).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) screen.findViewById(R.id.text_acc)).getText().toString().contains("Ann H"));

        screen.findViewById(R.id.btn_signout).performClick();
        AppHost.await(() -> "-1:".equals(server.getAccount(guid)));
        // After sign-out the placeholder and all its ancestors must be visible again.
        AppHost.await(() -> Screen.shown(placeholder));
    }
}
