// Stand-in for Huawei's account kit entry point. Huawei Mobile Services are not on this host:
// there is no signed-in account, and every request fails.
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
        return null;
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        return Task.failed(AuthService.unavailable());
    }

    public static AuthService getService(Activity activity, AccountAuthParams params) {
        return new AuthService();
    }
}
