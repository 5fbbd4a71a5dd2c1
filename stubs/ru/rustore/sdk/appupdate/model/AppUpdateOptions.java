// Stand-in for the store's app update SDK flow options: the update type.
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateOptions {
    private final int appUpdateType;

    AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static final class Builder {
        private int appUpdateType;

        public Builder appUpdateType(int type) {
            this.appUpdateType = type;
            return this;
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions(appUpdateType);
        }
    }
}
