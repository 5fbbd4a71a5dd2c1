/*
 * Opens each alert that ChannelJobsTest leaves out, from the screen or call that raises it, and
 * checks what its button leads to. No @Before is used: each test sets up the package manager,
 * permissions or Bluetooth state first and only then starts AppHost and launches ActivityMain,
 * since some of these dialogs depend on what the host finds at start. The open helper runs a
 * trigger and returns the TYPE argument of the dialog now showing, while confirm and alert act on
 * that dialog. Groups are made directly through the service with group().
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.ISttService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The alerts ChannelJobsTest does not open, each from the place that opens it, and what its button does. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Set in each test after AppHost has started, and closed by tearDown.
     */
    private ActivityMain main;

    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
    }

    @Test
    public void homeNetAndAccountDialogs() throws Exception {
        // a device with a sign-in service, and no account linked
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
        AppHost.start();
        ISttService service = MyApp.getService();
        int id = group("Crew", "");
        service.getGroup(id).addHomeNet("Home");
        main = Screen.launch();

        // a home network, removed from its list
        main.handleMenuAction(R.string.bnr_home_nets_no_perm, id, 0);
        ArrayList<View> remove = new ArrayList<>();
        // The remove button is found by its content description, not by its visible text.
        row("HomenetsList").findViewsWithText(remove, main.getString(R.string.tip_home_net_remove), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("DlgDeleteHomeNet", open(() -> remove.get(0).performClick()));
        confirm();
        assertEquals(0, service.getGroup(id).getExtras().getStringArray("HomeNets").length);

        // buying and syncing need a linked account: its screen is offered
        assertEquals("DlgLinkedAccountRequired", open(() -> main.handleMenuAction(R.id.btn_subscribe, 0, 0)));
        confirm();
        assertTrue(main.getSupportFragmentManager().getPrimaryNavigationFragment().getTag().endsWith("OptLinkedAccount"));
        main.handleMenuAction(R.id.action_channel_settings, id, 0);
        AppHost.await(() -> true);
        // Turning on sync in the group's settings asks for the account in its own variant of the
        // dialog.
        assertEquals("DlgLinkedAccountRequiredSync", open(() -> FragmentSettings.findPreferenceByKey("SyncEnabled").performClick()));
        alert().dismiss();
    }

    @Test
    public void permissionAppAndPurchaseDialogs() throws Exception {
        // Bluetooth permissions and an enabled adapter are set before the host starts, for the
        // Bluetooth button part of the test.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost.start();
        main = Screen.launch();

        // the microphone refused for good: first the reason, then the way to the app's settings
        main.requestMicPermission(true);
        assertEquals("DlgPermissionMic", open(() -> main.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED})));
        alert().dismiss();
        assertEquals("DlgDisabledAudio", open(() -> main.requestMicPermission(true)));
        confirm();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // the camera likewise
        main.requestCameraPermission();
        // The camera's request code is 3, and its dialogs follow the microphone's order.
        assertEquals("DlgPermissionCamera", open(() -> main.onRequestPermissionsResult(3,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED})));
        alert().dismiss();
        assertEquals("DlgDisabledCamera", open(() -> main.requestCameraPermission()));
        alert().dismiss();
        // the quick answer needs the overlay permission: its settings page is opened
        assertEquals("DlgPermissionQas", open(() -> main.handleMenuAction(R.string.lbl_quick_answer, 0, 0)));
        confirm();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // no app for the app's settings
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("DlgNoSuitableApp", open(() -> main.handleMenuAction(R.id.action_app_info, 0, 0)));
        alert().dismiss();

        // a Bluetooth button, removed from the selected ones
        MyApp.getService().setBoolParam("OptBluetoothButtonsEnabled", true);
        // A device named PTT-Z is connected with buttons enabled, so the selected devices list has
        // one row to remove.
        assertTrue(MyApp.getService().connectBtDevice("00:11:22:33:44:55", "PTT-Z", 2));
        main.handleMenuAction(R.id.action_general_settings, 0, 0);
        row("OptHardwareButtons").performClick();
        row("OptBluetoothButtons").performClick();
        ArrayList<View> remove = new ArrayList<>();
        row("BtSelectedDevsList").findViewsWithText(remove, main.getString(R.string.tip_bt_dev_remove), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("DlgDeleteBtDevice", open(() -> remove.get(0).performClick()));
        confirm();
        assertEquals(0, MyApp.getService().getBtDevices().length);

        assertEquals("DlgUnsubscribe", open(() -> main.handleMenuAction(R.id.btn_unsubscribe, 0, 0)));
        confirm();
        ((BillingHelper) main.premiumBilling).processing = true;
        assertEquals("DlgPurchaseInProgress", open(() -> main.handleMenuAction(R.id.btn_purchase, 0, 0)));
        alert().dismiss();
        assertEquals("DlgAudioLimit", open(() -> main.handleMenuAction(R.string.dlg_audio_limit, 0, 0)));
        confirm();
        // Confirming the audio limit dialog leads to the premium screen.
        assertTrue(main.getSupportFragmentManager().getPrimaryNavigationFragment() instanceof FragmentPremium);
    }

    @Test
    public void invitationDialogs() throws Exception {
        AppHost.start();
        ISttService service = MyApp.getService();
        int own = group("Crew", "");
        main = Screen.launch();

        // nothing pasted on the Joining screen
        main.handleMenuAction(R.id.action_joining, 0, 0);
        AppHost.await(() -> true);
        // Pressing the Joining screen's button with nothing on the clipboard gives the bad
        // invitation dialog.
        assertEquals("DlgInvitationBad", open(() -> main.getSupportFragmentManager().getPrimaryNavigationFragment().getView().findViewById(R.id.btn22).performClick()));
        alert().dismiss();
        // a scanned code that is no invitation
        main.navigateTo("ScanQr");
        // Text that is not an invitation link gives the no invitation dialog.
        assertEquals("DlgNoInvitation", open(() -> FragmentScan.handleScanResult("hello")));
        alert().dismiss();
        // an invitation to a group of our own
        assertEquals("DlgInvitationOld", invite(service.getGroup(own).describe(false)));
        alert().dismiss();
    }

    private static int group(String name, String password) throws Exception {
        Bundle b = new Bundle();
        b.putString("Name", name);
        b.putString("User", "Ann");
        b.putString("Password", password);
        // Returns the new group's id, which the tests pass to getGroup and handleMenuAction.
        return MyApp.getService().createGroup(b);
    }

    // the view of a row of the settings screen shown
    private View row(String key) {
        AppHost.await(() -> true);
        FragmentSettings settings = (FragmentSettings) main.getSupportFragmentManager().getPrimaryNavigationFragment();
        // The row must be scrolled into view and laid out, or the list has no view holder at its
        // position and the call returns null.
        settings.scrollToPreference(key);
        AppHost.await(() -> true);
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) settings.getListView().getAdapter())
                .getPreferenceAdapterPosition(key);
        return settings.getListView().findViewHolderForAdapterPosition(position).itemView;
    }

    private String invite(String code) {
        return open(() -> {
            // Sets the pending invitation on the view model, then lets the activity handle it as
            // it would handle an incoming link.
            SttViewModel.getInstance().pendingInvitation = code;
            main.handleInvitation();
        });
    }

    // runs the trigger and returns the type of the dialog it opened
    private String open(Runnable trigger) {
        // Settles before the trigger as well, so a dialog left over from earlier work is not taken
        // for the new one.
        AppHost.await(() -> true);
        trigger.run();
        AppHost.await(() -> true);
        DialogFragment dialog = dialog();
        // Gives null when no dialog is showing, so a trigger that opens nothing fails the equality
        // check.
        return dialog == null ? null : dialog.getArguments().getString("TYPE");
    }

    private DialogFragment dialog() {
        // Returns the first dialog fragment whose dialog is showing, so a dismissed dialog that is
        // still attached is skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return (DialogFragment) f;
        return null;
    }

    private AlertDialog alert() {
        // Fails with a null pointer when no dialog is showing.
        return (AlertDialog) dialog().getDialog();
    }

    private void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
    }
}
