// Stand-in for the store's billing SDK outcome of a payment flow.
package ru.rustore.sdk.billingclient.model.purchase;

public abstract class PaymentResult {
    public static final class Success extends PaymentResult {
        private final String purchaseId;
        public Success(String purchaseId) { this.purchaseId = purchaseId; }
        public String getPurchaseId() { return purchaseId; }
    }

    public static final class Cancelled extends PaymentResult {
        private final String purchaseId;
        public Cancelled(String purchaseId) { this.purchaseId = purchaseId; }
        public String getPurchaseId() { return purchaseId; }
    }

    public static final class Failure extends PaymentResult {
        private final Integer errorCode;
        public Failure(Integer errorCode) { this.errorCode = errorCode; }
        public Integer getErrorCode() { return errorCode; }
    }

    public static final class InvalidPaymentState extends PaymentResult {
    }
}
