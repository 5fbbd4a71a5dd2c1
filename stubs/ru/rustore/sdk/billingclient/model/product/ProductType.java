// Stand-in for the store's billing SDK product types.
package ru.rustore.sdk.billingclient.model.product;

public enum ProductType { NON_CONSUMABLE, CONSUMABLE, SUBSCRIPTION }
