// Stand-in for the pay SDK's application info model, the result type of ApplicationsApi.
package app.applications.model;

public final class ApplicationInfo {
}
