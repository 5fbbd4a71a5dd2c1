/*
 * Drives the app's channel screens end to end in Robolectric, from the launched ActivityMain
 * through create, the three ways to join, invite, the member menu, the toolbar, the talk button
 * and the refusal dialogs. Each test starts AppHost and the launcher screen, and a second
 * OtherClient plays the other member, ticked by step() whenever the test waits for network
 * traffic. Helpers find screens by fragment tag, fill FragmentSettings stores, press buttons,
 * drive popup menus and feed touch events. After every action they call AppHost.await so that the
 * next step sees the settled screen.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.OtherClient;
import com.sysaren.android.app.core.SttServiceCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The channel jobs on screen, from ActivityMain as the launcher starts it: create, join (link, QR
 * code, LAN search), invite, the channel page and the talk button, and the rules they rest on.
 * The other member is a second client of the same transport (OtherClient) on the LAN ports on
 * loopback; it is also the creator of the groups that the app is invited to.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * The running activity; it is replaced when a test restarts the host and launches the screen
     * again.
     */
    private ActivityMain main;
    /**
     * The second member, set up per test; its create and join calls make the group and its
     * invitation descriptors.
     */
    private OtherClient other;

    /**
     * The port preference is written before AppHost.start so that the started host reads this
     * run's base port.
     */
    @Before
    public void setUp() throws Exception {
        // LAN ports of this run's own, away from other runs on the machine
        SttServiceCore.putLongPref(AppHost.app(), "ParamLanPort", 20000 + new Random().nextInt(10000) * 4);
        AppHost.start();
        other = new OtherClient();
        main = Screen.launch();
    }

    /**
     * Stops in the reverse order of setUp: the other client first, then the screen, then the host
     * it depends on.
     */
    @After
    public void tearDown() {
        other.stop();
        Screen.close();
        AppHost.stop();
    }

    /**
     * Creating from the launcher's button opens the new group's page, whose title is the name and
     * which the service counts as its only group.
     */
    @Test
    public void createMakesTheGroupThatMainShows() throws Exception {
        FragmentChannel page = createGroup("Crew", "");
        assertEquals("Crew", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(1, MyApp.getService().getGroupIds().length);
    }

    /**
     * The descriptor is stamped with the current time, and the link goes on the clipboard before
     * Join is pressed, so the Joining screen can offer it.
     */
    @Test
    public void aCopiedInvitationLinkJoinsTheGroupAndItsCreatorComesOnline() throws Exception {
        other.create("Link crew", "");
        other.start();
        clipboard().setPrimaryClip(ClipData.newPlainText("", link(other.invitation(System.currentTimeMillis(), false))));
        click(main.getCurrentFragment(), R.id.btn_join);
        Fragment joining = shown("Joining");
        assertTrue(texts(joining).contains("Join the group Link crew from the copied link"));

        // The Joining screen's button takes the copied link, and the Join screen is submitted with
        // no extra values because the group has no password.
        click(joining, R.id.btn22);
        submit("Join");
        assertEquals("Link crew", page().channelInfo.tag);
        // The creator counts as online only once the other client has ticked and reached the app.
        awaitOnline();
        assertTrue(texts(page()).contains("Other"));
    }

    /**
     * The scanner needs a granted permission, a camera feature and a camera at index 0 facing
     * back, or the scan screen cannot open a preview.
     */
    @Test
    public void aScannedQrCodeOpensTheJoinScreenOfItsGroup() throws Exception {
        other.create("Qr crew", "");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        click(main.getCurrentFragment(), R.id.btn_join);
        click(shown("Joining"), R.id.btn3);

        // the preview's surface comes up, the camera delivers a frame that shows the code
        Fragment scan = shown("ScanQr");
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.getView().findViewById(R.id.scanner_view)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Loops over a copy of the callbacks, so a callback that registers or removes callbacks
        // does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // Reads the scan fragment's private scanner, then its camera, to reach the Robolectric
        // camera that the preview uses.
        Camera camera = (Camera) field(field(scan, "scanner"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The invitation is stamped with time 0, like the one the invite screen puts into its QR
        // code.
        shadowOf(camera).invokePreviewCallback(frame(link(other.invitation(0L, false))));

        AppHost.await(() -> shown("Join") != null);
        assertNull(shown("ScanQr"));
        assertTrue(texts(shown("Join")).contains("Qr crew"));
    }

    /**
     * The group has the password pw, so the join from the search list must also fill in the
     * Password value.
     */
    @Test
    public void aGroupFoundOnTheLanIsJoinedFromTheSearchList() throws Exception {
        other.create("Lan crew", "pw");
        other.start();
        click(main.getCurrentFragment(), R.id.btn_join);
        click(shown("Joining"), R.id.btn4);
        Fragment search = shown("Search");
        // The other client must tick while waiting, or its LAN announcement never reaches the
        // search list.
        AppHost.await(() -> {
            other.step();
            return texts(search).contains("Lan crew");
        });

        click(search, R.id.btn_join);
        submit("Join", "Password", "pw");
        assertEquals("Lan crew", page().channelInfo.tag);
        awaitOnline();
    }

    /**
     * The QR code and the link are checked through the view model's core bundle of each, so both
     * must carry the group's id.
     */
    @Test
    public void inviteShowsTheQrCodeAndCopiesAndSharesTheLinkAndThePassword() throws Exception {
        FragmentChannel page = createGroup("Crew", "secret");
        // the group's first banner asks to invite others
        AppHost.await(() -> page.bannerType == inviteBanner(page));
        click(page, R.id.btn_confirm);
        Fragment invite = shown("Invite");

        ImageView qr = invite.getView().findViewById(R.id.qr);
        // The bitmap shown is decoded back to its text, then to a deep-link id and a bundle; the
        // QR code is expected to carry an InvitedTs of 0, while the link carries a time above 0.
        Bundle scanned = SttViewModel.getInstance().getCoreBundle(MyApp.extractDeepLinkId(decode(((BitmapDrawable) qr.getDrawable()).getBitmap())));
        assertEquals(page.channelInfo.id, scanned.getInt("Id"));
        assertEquals(0L, scanned.getLong("InvitedTs"));
        String link = ((TextView) invite.getView().findViewById(R.id.invitation_link)).getText().toString();
        assertTrue(SttViewModel.getInstance().getCoreBundle(MyApp.extractDeepLinkId(link)).getLong("InvitedTs") > 0L);

        click(invite, R.id.btn_copy_link);
        assertEquals(link, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.txt_link_copied), ShadowToast.getTextOfLatestToast());
        click(invite, R.id.btn_copy_pwd);
        assertEquals("secret", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        click(invite, R.id.btn_share_link);
        assertEquals(link, shared());
        click(invite, R.id.btn_share_pwd);
        assertEquals("secret", shared());

        // the invitation is done: the banner is gone
        main.onBackPressed();
        AppHost.await(() -> page().bannerType != inviteBanner(page));
    }

    /**
     * The other member joins with the group's Guid and password, so it shows in the page's member
     * list with its own menu.
     */
    @Test
    public void theMemberListShowsTheOnlineMemberWhoseOptionsRenameGrantDenyAllowRevokeAndDelete() throws Exception {
        FragmentChannel page = createGroup("Crew", "secret");
        other.join(page.channelInfo.getStringSetting("Guid"), "secret");
        other.start();
        awaitOnline();

        memberMenu();
        // While that member is online, the delete item is there but disabled.
        assertFalse(popupItem(main.getString(R.string.cap_user_delete)).isEnabled());
        choose(main.getString(R.string.cap_user_rename));
        DialogFragment rename = (DialogFragment) shown("DlgRenameUser");
        ((TextView) rename.getDialog().findViewById(android.R.id.edit)).setText("Bob");
        confirm("DlgRenameUser");
        AppHost.await(() -> texts(page()).contains("Bob"));

        // Each row is the item to choose, the tag of the dialog it opens, and the item the menu
        // must show afterwards; each step's result becomes the next step's starting item, so the
        // order of the rows matters.
        String[][] steps = {
                {main.getString(R.string.cap_admin_grant), "DlgAdminGrant", main.getString(R.string.cap_admin_revoke)},
                {main.getString(R.string.cap_user_deny), "DlgDenyAccess", main.getString(R.string.cap_user_allow)},
                {main.getString(R.string.cap_user_allow), "DlgAllowAccess", main.getString(R.string.cap_user_deny)},
                {main.getString(R.string.cap_admin_revoke), "DlgAdminRevoke", main.getString(R.string.cap_admin_grant)}};
        for (String[] step : steps) {
            memberMenu();
            choose(step[0]);
            confirm(step[1]);
            // Polls by opening and dismissing the menu until the expected item appears, since the
            // change comes back from the service.
            AppHost.await(() -> memberMenuShows(step[2]));
        }

        // offline (the app starts again without the other client), the member can be deleted
        other.stop();
        Screen.close();
        AppHost.restart();
        main = Screen.launch();
        memberMenu();
        choose(main.getString(R.string.cap_user_delete));
        confirm("DlgDeleteUser");
        AppHost.await(() -> texts(page()).contains(main.getString(R.string.txt_no_users_in_group)));
    }

    /**
     * The toolbar actions change the group through the service, so each check waits on the shared
     * ChannelItem rather than reading it once.
     */
    @Test
    public void theToolbarMenuAndTheBannersActOnTheGroup() throws Exception {
        FragmentChannel page = createGroup("Crew", "");
        AppHost.await(() -> page.bannerType == inviteBanner(page));
        // Dismissing, unlike confirming, leaves the invite screen closed and only drops the
        // banner.
        click(page, R.id.btn_dismiss);
        AppHost.await(() -> page().bannerType != inviteBanner(page));

        SttViewModel.ChannelItem crew = page.channelInfo;
        menu(R.id.action_channel_enable);
        AppHost.await(() -> crew.enabledMode == 2);
        menu(R.id.action_channel_speaker);
        AppHost.await(() -> crew.speakerMode == 2);
        // the menu is drawn again after the page has the group's new state
        AppHost.await(() -> main.getString(R.string.mnu_group_enabled_home).equals(toolbarItem(R.id.action_channel_enable).getTitle().toString()));

        menu(R.id.action_channel_create);
        // The create screen opened from the toolbar has the tag Main.Create, so it is named in
        // full.
        submit("Main.Create", "Name", "Second");
        SttViewModel.ChannelItem second = page().channelInfo;
        assertEquals("Second", second.tag);
        menu(R.id.action_channel_primary);
        // Making the second group primary must clear the flag on the first.
        AppHost.await(() -> second.primary && !crew.primary);

        String[] screens = {"History", "Invite", "Settings"};
        int[] items = {R.id.action_channel_history, R.id.action_invite, R.id.action_channel_settings};
        // Each screen is opened from the toolbar, checked by its tag and closed with back before
        // the next one opens.
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertNotNull(screens[i], shown(screens[i]));
            main.onBackPressed();
            AppHost.await(() -> true);
        }

        // Removing the shown group makes the page fall back to the remaining one, which leaves one
        // group.
        menu(R.id.action_channel_remove);
        confirm("DlgDeleteGroup");
        AppHost.await(() -> page().channelInfo == crew);
        assertEquals(1, MyApp.getService().getGroupIds().length);
    }

    /**
     * Recording needs the audio permission, and the talk button stays hidden until a member is
     * online.
     */
    @Test
    public void theTalkButtonShowsWithAMemberOnlineAndTalksWhileHeldOrLocked() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FragmentChannel page = createGroup("Crew", "");
        FragmentMain mainPage = (FragmentMain) main.getCurrentFragment();
        View fab = mainPage.getView().findViewById(R.id.fab);
        assertFalse(Screen.shown(fab));
        other.join(page.channelInfo.getStringSetting("Guid"), "");
        other.start();
        awaitOnline();
        AppHost.await(() -> Screen.shown(fab));

        // frames come with the looper's clock, so the ring's pulses wait for it
        ShadowChoreographer.setPaused(true);
        float x = fab.getWidth() / 2f, y = fab.getHeight() / 2f;
        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        // One second of holding inside the ring alone does not start talking.
        idle(1000);
        assertNull(MyApp.getService().getTalkingUser());
        // dragged out of the ring: talking; back into it and let go: locked, still talking
        touch(fab, MotionEvent.ACTION_MOVE, x + 300 * main.getResources().getDisplayMetrics().density, y);
        assertNotNull(MyApp.getService().getTalkingUser());
        touch(fab, MotionEvent.ACTION_MOVE, x, y);
        touch(fab, MotionEvent.ACTION_UP, x, y);
        // Letting go back inside the ring leaves the talk locked: the controller stays active and
        // a talking user remains.
        idle(100);
        assertTrue(mainPage.talkController.isActive());
        assertNotNull(MyApp.getService().getTalkingUser());

        // out of the ring again and let go: the talk ends
        View circle = mainPage.getView().findViewById(R.id.circle_view);
        touch(circle, MotionEvent.ACTION_DOWN, x, y);
        // 1000 by 1000 pixels is dragged outside the ring on the circle view, and letting go there
        // ends the locked talk.
        touch(circle, MotionEvent.ACTION_MOVE, 1000, 1000);
        touch(circle, MotionEvent.ACTION_UP, 1000, 1000);
        AppHost.await(() -> !mainPage.talkController.isRunning());
        assertNull(MyApp.getService().getTalkingUser());
    }

    /**
     * A blank name and an empty User both give the group name error, and the Create screen stays
     * open after both.
     */
    @Test
    public void refusedValuesGiveTheirMessages() throws Exception {
        click(main.getCurrentFragment(), R.id.btn_create);
        submit("Create", "Name", " ");
        assertEquals(main.getString(R.string.err_group_name), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The toast is reset first, so the second assertion checks a new toast rather than the one
        // from the first submit.
        submit("Create", "Name", "Crew", "User", "");
        assertEquals(main.getString(R.string.err_group_name), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown("Create"));

        // A wrong password opens DlgWrongPassword and adds no group.
        other.create("Locked crew", "pw");
        view(other.invitation(System.currentTimeMillis(), false));
        submit("Join", "Password", "wrong");
        assertNotNull(shown("DlgWrongPassword"));
        assertEquals(0, MyApp.getService().getGroupIds().length);
    }

    @Test
    public void expiredBadAndKnownInvitationsGiveTheirDialogs() throws Exception {
        long now = System.currentTimeMillis();
        other.create("Crew", "");
        // The invitation is stamped 49 hours ago (49 × 3600 × 1000 ms = 176,400,000 ms), and it
        // must be refused as bad.
        view(other.invitation(now - 49 * 3600 * 1000L, false));
        assertNotNull(shown("DlgInvitationBad"));

        OtherClient nameless = new OtherClient();
        // An invitation to a group with an empty name is refused as bad too.
        nameless.create("", "");
        view(nameless.invitation(now, false));
        assertNotNull(shown("DlgInvitationBad"));

        // joined (as the Join screen does), the group's invitations are known: a newer one updates it
        Bundle group = MyApp.getService().getGroupInfo(other.invitation(now - 3600 * 1000L, false));
        group.putString("User", "Ann");
        assertTrue(MyApp.getService().createGroup(group) > 0);
        AppHost.await(() -> main.getCurrentFragment() instanceof FragmentMain);
        view(other.invitation(now - 3600 * 1000L, false));
        assertNotNull(shown("DlgInvitationOld"));
        view(other.invitation(now, false));
        assertNotNull(shown("DlgInfoUpdated"));
    }

    @Test
    public void theGroupLimitGivesItsDialogUnlessTheInvitationIsPremium() throws Exception {
        // Three groups are created directly through the service, and with them a fourth, whether
        // created or joined by a plain invitation, is refused.
        for (String name : new String[] {"One", "Two", "Three"}) {
            Bundle data = new Bundle();
            data.putString("Name", name);
            data.putString("User", "Ann");
            assertTrue(MyApp.getService().createGroup(data) > 0);
        }
        AppHost.await(() -> main.getCurrentFragment() instanceof FragmentMain);

        menu(R.id.action_channel_create);
        assertNotNull(shown("DlgGroupsLimit"));
        other.create("Crew", "");
        view(other.invitation(System.currentTimeMillis(), false));
        assertNotNull(shown("DlgGroupsLimit"));
        // Only the invitation built with the premium flag set gets past the limit to the Join
        // screen.
        view(other.invitation(System.currentTimeMillis(), true));
        assertNotNull(shown("Join"));
    }

    // ------------------------------------------------------------------ helpers

    /** The screen or dialog shown under this name (its tag's last parts), null if none. */
    private Fragment shown(String name) {
        // A tag matches when it equals the name or ends with a dot and the name, so Create finds
        // Main.Create, while Join does not find Joining.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getTag() != null && (f.getTag().equals(name) || f.getTag().endsWith("." + name))) return f;
        return null;
    }

    private FragmentChannel page() {
        // The channel page is looked up afresh through the current FragmentMain each time, as it
        // can be replaced.
        return ((FragmentMain) main.getCurrentFragment()).getChannelFragment();
    }

    private static java.util.List<String> texts(Fragment f) {
        return Screen.texts(f.getView());
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // An await whose condition already holds serves as the settle step after each click.
        AppHost.await(() -> true);
    }

    /** Sets values on the Create or Join screen (as its dialogs do) and presses its button. */
    private void submit(String screen, String... values) {
        FragmentSettings settings = (FragmentSettings) shown(screen);
        // Values come as key and value pairs, so an odd count throws; they are written into the
        // screen's settings store, as its dialogs would write them.
        for (int i = 0; i < values.length; i += 2) settings.settingsStore.putString(values[i], values[i + 1]);
        // Scrolls first so the action button is bound in the list before it is clicked.
        settings.scrollToPreference("GroupActionBtn");
        AppHost.await(() -> true);
        click(settings, R.id.btn_group_action);
    }

    private FragmentChannel createGroup(String name, String password) {
        click(main.getCurrentFragment(), R.id.btn_create);
        submit("Create", "Name", name, "Password", password);
        return page();
    }

    /** The group's banner that asks to invite others (InviteOthers). */
    private static int inviteBanner(FragmentChannel page) {
        // The group id is shifted into the bits above the low 12, and 2561 sits below 4096, so the
        // OR is a sum: id 3 gives 3 × 4096 + 2561 = 14849.
        return page.channelInfo.id << 12 | 2561;
    }

    private android.view.MenuItem toolbarItem(int id) {
        return ((Toolbar) page().getView().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        // Calls the page's menu handler directly with the toolbar's item, as a tap on it would.
        page().onMenuItemClick(toolbarItem(id));
        AppHost.await(() -> true);
    }

    private void confirm(String dialog) {
        ((AlertDialog) ((DialogFragment) shown(dialog)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
    }

    /** Opens the link as a browser does: a VIEW intent for the running activity. */
    private void view(String descriptor) {
        // Screen.open hands the intent to the running activity, as a browser opening the link
        // would.
        Screen.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link(descriptor))));
    }

    private static String link(String descriptor) {
        return "https://sysaren.app/Invitation?d=" + descriptor;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private String shared() {
        // The share buttons start a chooser whose wrapped intent carries the text that is shared.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits, the other client ticking, until the other member shows online on the page. */
    private void awaitOnline() {
        String online = main.getString(R.string.str_user_online);
        // Ticks the other client on every poll, since its presence only arrives after it has run.
        AppHost.await(() -> {
            other.step();
            return texts(page()).contains(online);
        });
    }

    private void memberMenu() {
        // Opens the menu of the first member row in the page's list.
        page().getView().findViewById(R.id.my_list).findViewById(R.id.btn_menu).performClick();
        AppHost.await(() -> true);
    }

    private boolean memberMenuShows(String title) {
        memberMenu();
        boolean shows = popupItem(title) != null;
        // Each check dismisses the popup so that the next memberMenu call opens a fresh one.
        shadowOf(AppHost.app()).getLatestPopupWindow().dismiss();
        return shows;
    }

    private static View popupItem(String title) {
        // The item is searched among the popup list's child views, so only rows that have been
        // laid out can be found; null if none holds the title.
        ListView list = (ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screen.texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        return null;
    }

    private static void choose(String title) {
        ListView list = (ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        View item = popupItem(title);
        int position = list.indexOfChild(item);
        // Clicks through the list with the item's position and id, as a tap on the row would.
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        AppHost.await(() -> true);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, and no meta state is set.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper in 50 ms steps, rounding up: 1000 gives 20 steps, 120 gives 3
        // steps or 150 ms.
        for (long i = 0; i < ms; i += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A camera preview frame (NV21 at the camera's 640 x 480) that shows the text's QR code. */
    private static byte[] frame(String text) throws Exception {
        // The code is drawn 480 pixels square so that it fits the frame's 480-pixel height.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        // NV21 holds a full-size luma plane of 640 × 480 = 307200 bytes followed by half as many
        // chroma bytes, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // A luma of 0xff is white, so everything outside the code's dark modules, chroma included,
        // stays white.
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 480; x++)
                if (code.get(x, y)) frame[y * 640 + x] = 0;
        return frame;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pure barcode hint matches the bitmap the invite screen draws, a code with no other
        // content around it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
