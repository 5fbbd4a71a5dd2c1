// Stand-in for the store's app update SDK implementation. With no store on this host, no update
// information can be had: both requests fail.
package appupdateimpl;

import android.content.Context;

import app.task.DoneTask;
import app.task.ResultTask;
import appupdate.AppUpdateManager;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

public final class AppUpdateManagerImpl implements AppUpdateManager {
    public AppUpdateManagerImpl(Context context) {}

    @Override
    public ResultTask getAppUpdateInfo() {
        return DoneTask.noStore();
    }

    @Override
    public ResultTask startUpdateFlow(AppUpdateInfo info, AppUpdateOptions options) {
        return DoneTask.noStore();
    }
}
