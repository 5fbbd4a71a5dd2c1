// Stand-in for the store's app update SDK manager (appupdate.AppUpdateManager), which
// app.update.AppUpdateFactory returns and UpdateHelper drives.
package appupdate;

import app.task.ResultTask;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

public interface AppUpdateManager {
    ResultTask getAppUpdateInfo();

    ResultTask startUpdateFlow(AppUpdateInfo info, AppUpdateOptions options);
}
