// Stand-in for the SDK's internet probe interface, which app.network.NetworkChecker asks second.
package connectivity

interface InternetDetector {
    suspend fun checkInternet(): Boolean
}
