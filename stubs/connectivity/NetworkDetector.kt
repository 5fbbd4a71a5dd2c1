// Stand-in for the SDK's network detector interface, which app.network.NetworkChecker asks first.
package connectivity

interface NetworkDetector {
    fun isConnected(): Boolean
}
