// Stand-in for play-services-base's sign-in client handler, whose notifiers (ConnectionFailureNotifier,
// SignInResultNotifier) report to its ConnectionCallbackHandler: a failed sign-in as a connection
// error, a successful one as granted with no account accessor and no scopes.
package gms.compat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.signin.internal.zak;

import java.util.Collections;

public final class SignInHandler {
    private final ConnectionCallbackHandler callbacks;

    public SignInHandler(ConnectionCallbackHandler callbacks) {
        this.callbacks = callbacks;
    }

    static ConnectionCallbackHandler getCallbacks(SignInHandler handler) {
        return handler.callbacks;
    }

    static void onSignInComplete(SignInHandler handler, zak response) {
        ConnectionResult result = response.zaa();
        if (result.isSuccess()) {
            handler.callbacks.onPermissionsGranted(null, Collections.emptySet());
        } else {
            handler.callbacks.onConnectionError(result);
        }
    }
}
