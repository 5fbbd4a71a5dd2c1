// Stand-in for the store's app update SDK implementation. With no store on this host, no update
// information can be had: both requests fail. Only a test may put an update in the store
// (setUpdateAvailable); then the store reports it (availability 2), and starting its flow marks
// the update as started (3), as the store's own flow would.
package appupdateimpl;

import android.app.Activity;
import android.content.Context;

import app.task.DoneTask;
import app.task.ResultTask;
import appupdate.AppUpdateManager;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

public final class AppUpdateManagerImpl implements AppUpdateManager {
    /** 0: no store to ask; else the store's availability answer. */
    private static volatile int availability = 0;

    public AppUpdateManagerImpl(Context context) {}

    /** Called only by tests: the store has (or no longer has) an update for this app. */
    public static void setUpdateAvailable(boolean available) {
        availability = available ? 2 : 0;
    }

    @Override
    public ResultTask getAppUpdateInfo() {
        return availability == 0 ? DoneTask.noStore() : DoneTask.success(new AppUpdateInfo(availability));
    }

    @Override
    public ResultTask startUpdateFlow(AppUpdateInfo info, AppUpdateOptions options) {
        if (availability == 0) return DoneTask.noStore();
        availability = 3;
        return DoneTask.success(Activity.RESULT_OK);
    }
}
