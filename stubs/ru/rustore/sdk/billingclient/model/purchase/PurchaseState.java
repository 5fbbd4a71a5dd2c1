// Stand-in for the store's billing SDK purchase states that BillingHelper tells apart.
package ru.rustore.sdk.billingclient.model.purchase;

public enum PurchaseState { CREATED, INVOICE_CREATED, PAID, CONFIRMED, CANCELLED }
