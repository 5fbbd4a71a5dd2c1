/*
 * Drives ActivityMain's About and Premium screens through Screen, and checks their views, the
 * clipboard, toasts and started activities with Robolectric shadows. The purchase test starts a
 * StubServer and waits for a server session before it opens Premium. It then hands a completed
 * purchase to PurchasesUseCase through reportForTest, so the token goes from the screen to the
 * core and on to the server, and the server's reply clears the wait. tearDown clears the reported
 * purchase, closes the screen, and stops the core before the server.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.ISttService;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.server.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import purchases.PurchasesUseCase;
import ru.rustore.sdk.billingclient.model.product.ProductType;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

/** About and Premium from their menu item and button, the store's billing through BillingHelper. */
@RunWith(RobolectricTestRunner.class)
public class AboutPremiumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        // Cleared first, so a purchase set in one test is never reported in the next.
        PurchasesUseCase.reportForTest(null);
        Screen.close();
        AppHost.stop();
        if (server != null) server.stop();
    }

    @Test
    public void aboutShowsVersionAppIdWithCopyLinksAndPremium() throws Exception {
        AppHost.start();
        ActivityMain main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_about, 0, 0));
        AppHost.await(() -> true);
        View about = shown(main, FragmentAbout.class).getView();

        // The version line is the str_app_ver string filled with 1.14.15 and an empty second
        // argument.
        assertEquals(main.getString(R.string.str_app_ver, "1.14.15", ""), text(about, R.id.version));
        String id = MyApp.getService().getStringParam("ParamClientGuid");
        assertFalse(id.isEmpty());
        assertEquals(id, text(about, R.id.id_placeholder));
        // Copy puts the id on the clipboard and says so
        about.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the labelled app id followed by a newline, and a toast confirms it.
        assertEquals("SysaRen App ID: " + id + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.txt_app_id_copied), ShadowToast.getTextOfLatestToast());

        // the links open their pages
        String[] urls = {"https://sysaren.app/terms", "https://sysaren.app", "mailto:support@sysaren.app"};
        // For each link, the first URLSpan in its text is clicked, and the next started activity
        // must carry the URI at the same index in urls.
        int[] ids = {R.id.agree_text, R.id.go2site_text, R.id.email_text};
        for (int i = 0; i < ids.length; i++) {
            TextView link = about.findViewById(ids[i]);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
            assertEquals(Uri.parse(urls[i]), shadowOf(main).getNextStartedActivity().getData());
        }

        // The Premium button on About makes FragmentPremium the primary navigation fragment.
        about.findViewById(R.id.premium_btn).performClick();
        AppHost.await(() -> true);
        shown(main, FragmentPremium.class);
    }

    @Test
    public void aStorePurchaseGoesToTheServerAndPremiumWaitsForItsAnswer() throws Exception {
        server = AppHost.startServer(folder.newFolder("logs"), 0);
        SttServiceCore core = AppHost.start();
        ISttService service = MyApp.getService();
        // Premium is opened only after a server session timestamp exists, so the token sync below
        // has a live link to the server.
        AppHost.await(() -> core.isConnected() && core.getLongParam("ParamLastServerSessionTs") > 0);
        ActivityMain main = Screen.launch();
        main.handleMenuAction(R.id.premium_btn, 0, 0);
        View premium = shown(main, FragmentPremium.class).getView();

        // the store's plans, with its (placeholder) prices, and no premium
        AppHost.await(() -> premium.findViewById(R.id.btn_subscribe).isEnabled());
        assertTrue(Screen.shown(premium.findViewById(R.id.group_subs)));
        // price1m shows a dash rather than an amount, and the buy button is enabled.
        assertTrue(text(premium, R.id.price1m).contains("—"));
        assertTrue(premium.findViewById(R.id.btn_purchase).isEnabled());
        assertFalse(Screen.shown(premium.findViewById(R.id.line2_subs)));
        assertFalse(Screen.shown(premium.findViewById(R.id.line2_plus)));

        // without the store, buying fails and says so
        premium.findViewById(R.id.btn_purchase).performClick();
        AppHost.await(() -> true);
        // The dialog's tag ends with the class name DlgPurchaseUnavailable, and the failed attempt
        // leaves no token stored.
        assertTrue(dialog(main).getTag().endsWith(".DlgPurchaseUnavailable"));
        dialog(main).dismiss();
        assertNull(service.getTokensString());

        // a subscription the store completes: its token goes to the core, and on to the server
        PurchasesUseCase.reportForTest(new Purchase("p-1", "sysaren_subscription", ProductType.SUBSCRIPTION,
                PurchaseState.CONFIRMED, "order-1", "inv-1", "tok-1"));
        // The purchase passed to reportForTest above is what the store side then reports: a
        // confirmed subscription with token tok-1. Clicking price1m picks that plan before
        // subscribing.
        premium.findViewById(R.id.price1m).performClick();
        premium.findViewById(R.id.btn_subscribe).performClick();
        // the store's payment screen has answered; the app comes back
        AppHost.await(() -> true);
        Screen.resume();
        AppHost.await(() -> service.getTokensString() != null && service.getTokensString().contains("tok-1"));
        String guid = service.getStringParam("ParamClientGuid");
        // The server holds exactly one purchase for this client's guid, and that entry's first
        // field is the token.
        AppHost.await(() -> server.getPurchases(guid) != null && server.getPurchases(guid).size() == 1);
        assertEquals("tok-1", server.getPurchases(guid).get(0)[0]);
        // the server answers unpaid: the wait for its answer ends and no premium is shown
        AppHost.await(() -> (core.getPvFlags() & 2) == 0
                && ((SttViewModel.SkipSettings) SttViewModel.getInstance().getSkipLive().getValue()).state == 0);
        // The subscription token set bit 2 of the pv flags while it waited; once it is clear and
        // the skip state is 0, Premium shows no active plan.
        assertEquals(0, service.getPv());
        assertFalse(Screen.shown(premium.findViewById(R.id.line2_subs)));
        assertTrue(Screen.shown(premium.findViewById(R.id.btn_subscribe)));
        assertFalse(SttViewModel.getInstance().hasFlagTwo());

        // unsubscribing goes through the store's own page
        View unsubscribe = premium.findViewById(R.id.btn_unsubscribe);
        // The unsubscribe button carries the store's subscription label and opens the store's
        // subscription page by its URI scheme.
        assertEquals(main.getString(R.string.act_rustore_subs), ((TextView) unsubscribe).getText().toString());
        unsubscribe.performClick();
        assertEquals(Uri.parse("rustore://profile/subscriptions"), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Reads the primary navigation fragment after one await, and fails with the fragment's string
     * form when it is not an instance of cls.
     */
    private static Fragment shown(ActivityMain main, Class<? extends Fragment> cls) {
        AppHost.await(() -> true);
        Fragment f = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(String.valueOf(f), cls.isInstance(f));
        return f;
    }

    /**
     * Returns the first DialogFragment among the manager's fragments, or null when none is shown;
     * the caller here expects one to be shown.
     */
    private static DialogFragment dialog(ActivityMain main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) return (DialogFragment) f;
        return null;
    }

    /**
     * Reads a TextView's text by id; it throws if the id is missing from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
