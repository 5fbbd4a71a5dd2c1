// Stand-in for Huawei's account kit parameter builder.
package com.huawei.hms.support.account.request;

public final class AccountAuthParamsHelper {
    private final AccountAuthParams params;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        this.params = params;
    }

    /**
     * Returns the very params given to the constructor, whereas the HMS helper builds new params.
     */
    public AccountAuthParams createParams() {
        return params;
    }
}
