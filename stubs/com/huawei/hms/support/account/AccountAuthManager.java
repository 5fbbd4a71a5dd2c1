// Stand-in for Huawei's account kit entry point. Huawei Mobile Services are not on this host:
// there is no signed-in account, and every request fails, unless a test has put an account on the
// device (AuthService.setDeviceAccount, called only by tests): then the sign-in activity's result
// signs that account in.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.feature.service.AuthService;

public final class AccountAuthManager {
    private AccountAuthManager() {}

    public static AuthAccount getAuthResult() {
        return AuthService.signedInAccount();
    }

    /** The sign-in activity's result: null data means it was cancelled. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        // Any non-null intent signs in the device account, without reading its extras, whereas HMS
        // takes the result from the intent's extras.
        AuthAccount account = data != null ? AuthService.signIn() : null;
        return account != null ? Task.done(account) : Task.failed(AuthService.unavailable());
    }

    public static AuthService getService(Activity activity, AccountAuthParams params) {
        return new AuthService();
    }
}
