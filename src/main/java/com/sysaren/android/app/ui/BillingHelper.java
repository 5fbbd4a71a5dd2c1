/*
 * Drives in-store purchases through a StoreBillingClient that the constructor creates, and reacts
 * to the app's screen hooks. onCode starts a purchase for the chosen product, and PaymentListener
 * then confirms or deletes the resulting purchase. onDismiss fetches price labels for the five
 * product ids when a prompt is due, and syncs existing purchases through PurchasesListener and
 * handlePurchase when a sync is due. Two fields carry shared state: processing mirrors the store's
 * processing state and blocks new purchases, and purchaseStartTime keeps the sync from deleting a
 * purchase that is still being paid. Callbacks report into the SttViewModel singleton and log
 * exceptions instead of rethrowing them.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import billing.StoreBillingClient;
import billing.StoreBillingClientFactory;

import processing.ProcessingState;

import purchases.PurchasesUseCase;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.product.ProductType;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import app.task.ResultListener;

import theme.BillingTheme;

import themeprovider.BillingThemeProvider;

public class BillingHelper implements MyApp.ScreenHooks {

    /**
     * Set by PendingStateListener from the client's processing-state stream. While it is true,
     * onCode posts the in-progress screen instead of starting another purchase.
     */
    boolean processing;

    ThemeProvider themeProvider;
    /**
     * Null when construction failed. onIntent, onCode and onDismiss then return early, so the
     * helper does nothing.
     */
    StoreBillingClient billingClient;

    /**
     * Wall-clock millis of the last purchase start. onCode writes it, and both PaymentListener
     * callbacks reset it to 0. PurchasesListener reads it to hold back deletion of unfinished
     * purchases.
     */
    volatile long purchaseStartTime;

    /**
     * Registered once in the constructor, so processing follows every state the client reports. A
     * failure leaves the flag unchanged.
     */
    class PendingStateListener implements ResultListener {
        @Override
        public void onSuccess(Object result) {
            onPendingState((ProcessingState) result);
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

        /**
         * States other than Processing and Idle leave the flag as it was.
         */
        public void onPendingState(ProcessingState i) {
            if (i instanceof ProcessingState.Processing) {
                processing = true;
            } else if (i instanceof ProcessingState.Idle) {
                ((ProcessingState.Idle) i).getValue();
                processing = false;
            }
        }
    }

    /**
     * Receives the product list requested in onDismiss and copies each known product's price label
     * into the view model.
     */
    class ProductListener implements ResultListener {
        @Override
        public void onSuccess(Object result) {
            onProducts((List) result);
        }

        @Override
        public void onFailure(Throwable th) {
        }

        public void onProducts(List products) {
            try {
                SttViewModel viewModel = SttViewModel.getInstance();

                if (viewModel != null) {
                    String primaryCode = null;
                    String baseCode = null;
                    String baseCode1 = null;
                    String baseCode2 = null;
                    String baseCode3 = null;

                    // Ids outside the five known ones are ignored. If an id appears twice, the
                    // later label wins.
                    for (Iterator iterator = products.iterator(); iterator.hasNext(); ) {
                        Product product = (Product) iterator.next();
                        String id = product.getProductId();
                        String code = product.getPriceLabel();

                        switch (id) {
                            case "sysaren_premium2":
                                primaryCode = code;
                                break;
                            case "sysaren_subscription":
                                baseCode = code;
                                break;
                            case "sysaren_subscription3m":
                                baseCode1 = code;
                                break;
                            case "sysaren_subscription6m":
                                baseCode2 = code;
                                break;
                            case "sysaren_subscription1y":
                                baseCode3 = code;
                                break;
                        }
                    }

                    // Each setter runs only when it has something to set, so an empty or unmatched
                    // list leaves the view model's labels untouched. setSkipCodes gets null for
                    // any of the four subscription labels that were missing.
                    if (primaryCode != null) {
                        viewModel.setSkipPrimaryCode(primaryCode);
                    }

                    if (baseCode != null || baseCode1 != null || baseCode2 != null || baseCode3 != null) {
                        viewModel.setSkipCodes(baseCode, baseCode1, baseCode2, baseCode3);
                    }
                }
            } catch (Throwable main) {
                MyApp.logError("SttBillingHelper", main);
            }
        }
    }

    /**
     * Listens to the purchaseProduct call started in onCode.
     */
    class PaymentListener implements ResultListener {
        @Override
        public void onFailure(Throwable throwable) {
            MyApp.logDebug("SttBillingHelper", "[BLN] do purchase ... onFailure() / " + throwable.getMessage() + "\n");
            // With the start time cleared, the next sync can delete unfinished purchases at once.
            purchaseStartTime = 0;
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) main.navigateTo("DlgPurchaseUnavailable");
        }

        @Override
        public void onSuccess(Object result) {
            onPaymentResult((PaymentResult) result);
        }

        /**
         * A cancelled purchase is deleted and a successful one confirmed right away; failure and
         * invalid states are only logged. The view model's prompt time is reset after every
         * branch, unless a call throws first.
         */
        public void onPaymentResult(PaymentResult result) {

            MyApp.logDebug("SttBillingHelper", "[BLN] do purchase ... onSuccess()\n");

            purchaseStartTime = 0;

            try {
                PurchasesUseCase session = billingClient.purchases();

                if (result instanceof PaymentResult.Cancelled) {
                    PaymentResult.Cancelled s = (PaymentResult.Cancelled) result;
                    String purchaseId = s.getPurchaseId();

                    MyApp.logDebug("SttBillingHelper", "[BLN] purchase CANCELLED\n");

                    session.deletePurchase(purchaseId);
                } else if (result instanceof PaymentResult.Success) {
                    PaymentResult.Success s = (PaymentResult.Success) result;
                    String purchaseId = s.getPurchaseId();

                    MyApp.logDebug("SttBillingHelper", "[BLN] purchase SUCCESSFUL\n");

                    session.confirmPurchase(purchaseId);
                } else if (result instanceof PaymentResult.Failure) {
                    PaymentResult.Failure f = (PaymentResult.Failure) result;

                    MyApp.logDebug("SttBillingHelper", "[BLN] purchase payment FAILED / " + f.getErrorCode() + "\n");
                } else if (result instanceof PaymentResult.InvalidPaymentState) {
                    MyApp.logDebug("SttBillingHelper", "[BLN] purchase INVALID STATE\n");
                }

                SttViewModel viewModel = SttViewModel.getInstance();

                if (viewModel != null) {
                    viewModel.resetPromptTime();
                }
            } catch (Throwable main) {
                MyApp.logError("SttBillingHelper", main);
            }
        }
    }

    /**
     * Handed to the billing client at creation. Light is the default; Dark applies only when the
     * main activity exists and reports a dark theme.
     */
    static class ThemeProvider implements BillingThemeProvider {
        @Override
        public BillingTheme getTheme() {
            BillingTheme result = BillingTheme.Light;

            ActivityMain main = ActivityMain.getInstance();

            if (main != null && main.isDarkTheme()) {
                result = BillingTheme.Dark;
            }

            return result;
        }
    }

    class PurchasesListener implements ResultListener {
        /**
         * Time this listener was built, that is when onDismiss issued getPurchases. It stamps
         * every channel created from this batch and channel 3 in the view model, so all of them
         * share one timestamp.
         */
        final long createdAt = System.currentTimeMillis();

        @Override
        public void onSuccess(Object result) {
            onPurchases((List) result);
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

        /**
         * For each purchase, unfinished ones are deleted unless a purchase started recently, and
         * paid consumables are confirmed. Then every purchase, in any state, goes to
         * handlePurchase, which only acts on confirmed ones. After the loop the prompt time is
         * marked.
         */
        public void onPurchases(List purchases) {
            try {
                StoreBillingClient client = billingClient;
                if (client == null) {
                    return;
                }
                PurchasesUseCase session = client.purchases();

                if (purchases != null) {
                    for (Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
                        Purchase purchase = (Purchase) iterator.next();

                        String purchaseId = purchase.getPurchaseId();
                        PurchaseState state = purchase.getPurchaseState();
                        ProductType type = purchase.getProductType();

                        if (purchaseId == null) {
                            return;
                        }

                        // The limit is 1,200,000 ms. After PaymentListener resets
                        // purchaseStartTime to 0, the difference equals the whole current time, so
                        // deletion proceeds. A purchase started 5 minutes ago gives 300,000 ms and
                        // is skipped.
                        if (state == PurchaseState.CREATED || state == PurchaseState.INVOICE_CREATED) {
                            // unfinished purchases are only deleted once no purchase was started in the last 20 minutes
                            if (System.currentTimeMillis() - purchaseStartTime > 20 * 60 * 1000) {
                                MyApp.logDebug("SttBillingHelper", "[BLN] delete purchase 0" + " / id: " + purchaseId + ", state: " + state + "\n");
                                session.deletePurchase(purchaseId);
                            } else {
                                MyApp.logDebug("SttBillingHelper", "[BLN] SKIP delete purchase" + " / id: " + purchaseId + ", state: " + state + "\n");
                            }
                        } else if (state == PurchaseState.PAID && type == ProductType.CONSUMABLE) {
                            MyApp.logDebug("SttBillingHelper", "[BLN] confirm purchase 0" + " / id: " + purchaseId + ", state: " + state + "\n");
                            session.confirmPurchase(purchaseId);
                        }

                        handlePurchase(purchase, createdAt);
                    }
                }

                SttViewModel viewModel = SttViewModel.getInstance();

                if (viewModel != null) {
                    viewModel.markPromptTime();
                    viewModel.setChannelTimestamp(3, createdAt);
                }
            } catch (Throwable main) {
                MyApp.logError("SttBillingHelper", main);
            }
        }
    }

    /**
     * Builds the theme provider and the client, then subscribes to the processing state. If
     * creation throws, the exception is logged and billingClient stays null. If only the
     * subscription fails, the client is set without the listener.
     */
    public BillingHelper(Context context) {
        try {
            themeProvider = new ThemeProvider();

            billingClient = StoreBillingClientFactory.INSTANCE.create(
                    context,
                    "YOUR_CONSOLE_APP_ID",
                    "sysaren_premium",
                    themeProvider
            );

            billingClient.purchases().getProcessingState().addListener(new PendingStateListener());
        } catch (Throwable main) {
            MyApp.logError("SttBillingHelper", main);
        }
    }

    /**
     * Passes each incoming intent to the billing client, and does nothing if the client was never
     * created.
     */
    @Override
    public synchronized void onIntent(Intent intent) {

        try {
            if (billingClient == null) {
                return;
            }
            MyApp.logDebug("SttBillingHelper", "[BLN] onNewIntent()\n");
            billingClient.onNewIntent(intent);
        } catch (Throwable main) {
            MyApp.logError("SttBillingHelper", main);
        }
    }

    /**
     * pv selects the product. Values other than 1 and 2, or a base screen outside the four known
     * names, leave item_id null and start nothing. A null base screen makes the string switch
     * throw NullPointerException, which the catch logs.
     */
    @Override
    public synchronized void onCode(int pv) {
        try {
            if (billingClient == null) {
                return;
            }
            SttViewModel viewModel = SttViewModel.getInstance();

            if (viewModel == null) {
                return;
            }
            // A payment the store is still processing: the user waits for it
            if (processing) {
                ActivityMain.postScreen("DlgPurchaseInProgress");
                return;
            }
            String item_id = null;

            // 1: one-time premium purchase, 2: subscription for the current base screen
            switch (pv) {
                case 1:
                    item_id = "sysaren_premium2";
                    break;
                case 2:
                    switch (viewModel.getBaseScreen()) {
                        case "base3m":
                            item_id = "sysaren_subscription3m";
                            break;
                        case "base6m":
                            item_id = "sysaren_subscription6m";
                            break;
                        case "base12m":
                            item_id = "sysaren_subscription1y";
                            break;
                        case "base":
                            item_id = "sysaren_subscription";
                            break;
                    }
                    break;
            }

            if (item_id != null) {
                MyApp.logDebug("SttBillingHelper", "[BLN] STARTING / pv: " + pv + ", sku: " + item_id + "\n");

                // Recorded before the request, so a sync running meanwhile does not delete the
                // purchase this flow creates.
                purchaseStartTime = System.currentTimeMillis();

                billingClient.purchases()
                        .purchaseProduct(item_id)
                        .addListener(new PaymentListener());
            }
        } catch (Throwable main) {
            MyApp.logError("SttBillingHelper", main);
        }
    }

    /**
     * Only a Button is changed: it is relabelled and set to open the store's subscription-profile
     * screen via ACTION_VIEW from the main activity. The return value tells the caller whether the
     * view was taken over.
     */
    @Override
    public boolean onViewTouched(View view) {

        boolean result = false;

        if (view instanceof Button) {
            Button v = (Button) view;
            v.setText(R.string.act_rustore_subs);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        android.content.Context context = ActivityMain.getInstance();
                        // Without the activity there is no context to start from, so the click is
                        // ignored.
                        if (context == null) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rustore://profile/subscriptions"));
                        context.startActivity(intent);
                    } catch (Throwable main) {
                        MyApp.logError("SttBillingHelper", main);
                    }
                }
            });
            result = true;
        }

        return result;
    }

    /**
     * Two independent checks on the view model decide the work. When the skip prompt is due, price
     * labels for all five product ids are requested, and the prompt is marked shown at once,
     * before the labels arrive. When a sync is due, the user's purchases are fetched and then
     * processed by PurchasesListener.
     */
    @Override
    public synchronized void onDismiss() {

        if (billingClient == null) {
            return;
        }
        SttViewModel viewModel = SttViewModel.getInstance();

        if (viewModel == null) {
            return;
        }

        if (viewModel.isSkipPromptDue()) {
            List<String> productIds = Arrays.asList(new String[]{"sysaren_premium2", "sysaren_subscription", "sysaren_subscription3m", "sysaren_subscription6m", "sysaren_subscription1y"});
            billingClient.products().getProducts(productIds).addListener(new ProductListener());
            viewModel.markSkipShown();
        }

        if (viewModel.isSyncDue()) {
            billingClient.purchases().getPurchases().addListener(new PurchasesListener());
        }
    }

    /**
     * Returns 0 unless the purchase is CONFIRMED, has a subscription token, and createChannel
     * accepts it. In that case any non-subscription type counts as 1. Exceptions are logged and
     * also yield 0.
     */
    int handlePurchase(Purchase purchase, long createdAt) {
        int result = 0;

        try {
            SttViewModel viewModel = SttViewModel.getInstance();
            if (viewModel == null) {
                return result;
            }
            String id = purchase.getPurchaseId();
            PurchaseState state = purchase.getPurchaseState();
            ProductType type = purchase.getProductType();
            String item_id = purchase.getProductId();
            String orderId = purchase.getOrderId();
            String invoiceId = purchase.getInvoiceId();
            String token = purchase.getSubscriptionToken();

            if (state == PurchaseState.CONFIRMED && token != null) {
                if (viewModel.createChannel(item_id, token, orderId, createdAt, -1)) {
                    // 2 for a subscription, 1 for a one-time purchase
                    result = type == ProductType.SUBSCRIPTION ? 2 : 1;
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttBillingHelper", e);
        }

        return result;
    }

}
