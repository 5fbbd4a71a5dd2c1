/*
 * A Runnable that, when run, sends a new ConnectionResult with code 4 to the error callback of the
 * given handler.
 */
package gms.compat;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailureNotifier implements Runnable {
    final SignInHandler client;

    ConnectionFailureNotifier(SignInHandler client) {
        this.client = client;
    }

    @Override
    public final void run() {
        SignInHandler.getCallbacks(client).onConnectionError(new ConnectionResult(4));
    }
}
