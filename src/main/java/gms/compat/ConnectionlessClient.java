package gms.compat;

/**
 * Base for clients working without a connection. Holds a fixed unsupported-method message.
 */
public abstract class ConnectionlessClient extends t2.e_2 {
    private final String unsupportedMessage;

    public ConnectionlessClient(String str) {
        unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }
}
