// Stand-in for the store's app update SDK answer: whether an update is available (2 available,
// 3 an update already started).
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateInfo {
    private final int updateAvailability;

    public AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int getUpdateAvailability() {
        return updateAvailability;
    }
}
