// Stand-in for the pay SDK's purchase info model, the result type of ApplicationsApi.buyApplication.
package app.applications.model;

public final class PurchaseInfo {
}
