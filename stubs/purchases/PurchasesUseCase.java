// Stand-in for the store's billing SDK purchases (purchases.PurchasesUseCase). It answers unpaid:
// no purchase is reported, nothing is processing, and a purchase flow fails without the store.
// Only a test's own call (reportForTest) makes the store report a purchase and complete its flow.
package purchases;

import java.util.Collections;

import app.task.DoneTask;
import app.task.ResultTask;
import processing.ProcessingState;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;

public final class PurchasesUseCase {
    private static Purchase reported = null;

    /** For tests only: the purchase the store reports from now on (null: none). */
    public static synchronized void reportForTest(Purchase purchase) {
        reported = purchase;
    }

    private static synchronized Purchase reported() {
        return reported;
    }

    public ResultTask getProcessingState() {
        return DoneTask.success(new ProcessingState.Idle(null));
    }

    public ResultTask getPurchases() {
        Purchase purchase = reported();
        return DoneTask.success(purchase == null ? Collections.emptyList() : Collections.singletonList(purchase));
    }

    public ResultTask purchaseProduct(String productId) {
        Purchase purchase = reported();
        if (purchase != null && purchase.getProductId().equals(productId)) {
            return DoneTask.success(new PaymentResult.Success(purchase.getPurchaseId()));
        }
        return DoneTask.noStore();
    }

    /**
     * Deleting and confirming fail even for a purchase a test has reported, whereas the billing
     * SDK settles them with the store.
     */
    public ResultTask deletePurchase(String purchaseId) {
        return DoneTask.noStore();
    }

    public ResultTask confirmPurchase(String purchaseId) {
        return DoneTask.noStore();
    }
}
