// Stand-in for the store's billing SDK purchase record, with the fields BillingHelper reads.
package ru.rustore.sdk.billingclient.model.purchase;

import ru.rustore.sdk.billingclient.model.product.ProductType;

public final class Purchase {
    private final String purchaseId, productId, orderId, invoiceId, subscriptionToken;
    private final PurchaseState purchaseState;
    private final ProductType productType;

    public Purchase(String purchaseId, String productId, ProductType productType, PurchaseState purchaseState,
                    String orderId, String invoiceId, String subscriptionToken) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.subscriptionToken = subscriptionToken;
    }

    public String getPurchaseId() { return purchaseId; }
    public String getProductId() { return productId; }
    public ProductType getProductType() { return productType; }
    public PurchaseState getPurchaseState() { return purchaseState; }
    public String getOrderId() { return orderId; }
    public String getInvoiceId() { return invoiceId; }
    public String getSubscriptionToken() { return subscriptionToken; }
}
