// Stand-in for the pay SDK's request categories: the one that ApplicationsConstants names.
package app.network.category;

public enum PayRequest {
    APPLICATIONS
}
