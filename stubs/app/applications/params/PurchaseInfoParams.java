// Stand-in for the pay SDK's purchase info request parameters, passed through ApplicationsApi.
package app.applications.params;

public final class PurchaseInfoParams {
}
