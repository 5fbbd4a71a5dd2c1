// Stand-in for the store's billing SDK factory (billing.StoreBillingClientFactory).
package billing;

import android.content.Context;

import themeprovider.BillingThemeProvider;

public final class StoreBillingClientFactory {
    public static final StoreBillingClientFactory INSTANCE = new StoreBillingClientFactory();

    private StoreBillingClientFactory() {}

    /**
     * This stub ignores every argument, unlike the store's billing SDK, which sets up its client
     * from them.
     */
    public StoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme, BillingThemeProvider themeProvider) {
        return new StoreBillingClient();
    }
}
