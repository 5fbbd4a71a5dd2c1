// Stand-in for Huawei's signed-in account: the fields HuaweiSignInHelper reads.
package com.huawei.hms.support.account.result;

public final class AuthAccount {
    private final String unionId, displayName;

    public AuthAccount(String unionId, String displayName) {
        this.unionId = unionId;
        this.displayName = displayName;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
