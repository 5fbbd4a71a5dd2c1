/*
 * A Runnable that, when run, passes the stored sign-in response to the handler's completion
 * method.
 */
package gms.compat;

import com.google.android.gms.signin.internal.zak;

final class SignInResultNotifier implements Runnable {
    final SignInHandler client;
    final zak response;

    SignInResultNotifier(SignInHandler client, zak response) {
        this.client = client;
        this.response = response;
    }

    @Override
    public final void run() {
        SignInHandler.onSignInComplete(client, response);
    }
}
