/*
 * Base for clients that have no connection. It keeps a fixed message for methods such clients do
 * not support.
 */
package gms.compat;

public abstract class ConnectionlessClient extends com.google.android.gms.common.api.GoogleApiClient {
    private final String unsupportedMessage;

    public ConnectionlessClient(String str) {
        unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }
}
