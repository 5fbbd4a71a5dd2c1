// Stand-in for Huawei's account service. Huawei Mobile Services are not on this host: sign-in and
// sign-out fail, and the sign-in intent names an action that nothing here handles. Only a test may
// put an account on the device (setDeviceAccount); then a sign-in signs it in, silent sign-in
// returns it while it is signed in, and revoking the authorization signs it out.
package com.huawei.hms.support.feature.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;

public final class AuthService {
    private static volatile AuthAccount deviceAccount = null, signedIn = null;

    public static ApiException unavailable() {
        return new ApiException(1, "Huawei Mobile Services are not available");
    }

    /** Called only by tests: the account on the device (null: none), not signed in yet. */
    public static void setDeviceAccount(AuthAccount account) {
        deviceAccount = account;
        signedIn = null;
    }

    public static AuthAccount signIn() {
        signedIn = deviceAccount;
        return signedIn;
    }

    public static AuthAccount signedInAccount() {
        return signedIn;
    }

    public Task<AuthAccount> silentSignIn() {
        AuthAccount account = signedIn;
        return account != null ? Task.done(account) : Task.failed(unavailable());
    }

    public Task<Void> cancelAuthorization() {
        if (deviceAccount == null) return Task.failed(unavailable());
        signedIn = null;
        return Task.done(null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }
}
