// Stand-in for Huawei's account kit request parameters.
package com.huawei.hms.support.account.request;

/**
 * Holds no scopes or options, unlike the HMS class, so every instance requests the same thing.
 */
public final class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams();

    AccountAuthParams() {}
}
