// Stand-in for the store's billing SDK client (billing.StoreBillingClient), which BillingHelper
// drives. No store is on this host: see purchases.PurchasesUseCase and products.ProductsUseCase.
package billing;

import android.content.Intent;

import products.ProductsUseCase;
import purchases.PurchasesUseCase;

public final class StoreBillingClient {
    private final PurchasesUseCase purchases = new PurchasesUseCase();
    private final ProductsUseCase products = new ProductsUseCase();

    StoreBillingClient() {}

    public PurchasesUseCase purchases() {
        return purchases;
    }

    public ProductsUseCase products() {
        return products;
    }

    /** The return from the store's payment screen; no payment screen is ever opened here. */
    public void onNewIntent(Intent intent) {
    }
}
