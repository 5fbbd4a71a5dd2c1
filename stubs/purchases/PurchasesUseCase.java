// Stand-in for the store's billing SDK purchases (purchases.PurchasesUseCase). It answers unpaid:
// there are no purchases, nothing is processing, and a purchase cannot be made without the store.
package purchases;

import java.util.Collections;

import app.task.DoneTask;
import app.task.ResultTask;
import processing.ProcessingState;

public final class PurchasesUseCase {
    public ResultTask getProcessingState() {
        return DoneTask.success(new ProcessingState.Idle(null));
    }

    public ResultTask getPurchases() {
        return DoneTask.success(Collections.emptyList());
    }

    public ResultTask purchaseProduct(String productId) {
        return DoneTask.noStore();
    }

    public ResultTask deletePurchase(String purchaseId) {
        return DoneTask.noStore();
    }

    public ResultTask confirmPurchase(String purchaseId) {
        return DoneTask.noStore();
    }
}
