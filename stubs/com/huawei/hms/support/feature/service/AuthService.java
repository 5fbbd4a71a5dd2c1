// Stand-in for Huawei's account service. Huawei Mobile Services are not on this host: sign-in and
// sign-out fail, and the sign-in intent names an action that nothing here handles.
package com.huawei.hms.support.feature.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;

public final class AuthService {
    public static ApiException unavailable() {
        return new ApiException(1, "Huawei Mobile Services are not available");
    }

    public Task<AuthAccount> silentSignIn() {
        return Task.failed(unavailable());
    }

    public Task<Void> cancelAuthorization() {
        return Task.failed(unavailable());
    }

    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }
}
