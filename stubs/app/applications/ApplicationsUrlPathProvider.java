// Stand-in for the pay SDK's URL paths of the applications endpoints (app.applications), which
// ApplicationsUrlPathProviderFactory creates. Its paths are read only by ApplicationsNetworkClientImpl,
// which is not in the build (see README).
package app.applications;

public final class ApplicationsUrlPathProvider {
}
