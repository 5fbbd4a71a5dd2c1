/*
 * Checks for app updates when the app pauses or is destroyed, and starts the update flow when the
 * reported availability allows it. updateState is the shared gate: onPause and onDestroy act only
 * while it is -1, and set it to 1 or 0 before requesting update info. UpdateInfoListener publishes
 * availability to the view model. It then either starts the flow, leaving the state busy until
 * UpdateResultListener resets it, or resets the state to -1.
 */
package com.sysaren.android.app.ui;

import com.sysaren.android.app.common.MyApp;

import appupdate.AppUpdateManager;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

import app.task.ResultListener;

import app.update.AppUpdateFactory;

public class UpdateHelper implements MyApp.LifecycleHooks {

    AppUpdateManager updateManager;
    /**
     * -1 means idle, 1 a check begun in onPause, and 0 a check begun in onDestroy. Any value other
     * than -1 blocks new checks.
     */
    private volatile int updateState = -1;

    class UpdateResultListener implements ResultListener {
        @Override
        public void onFailure(Throwable throwable) {
            updateState = -1;
        }

        @Override
        public void onSuccess(Object result) {
            onUpdateResult((Integer) result);
        }

        public void onUpdateResult(Integer code2) {
            updateState = -1;
        }
    }

    class UpdateInfoListener implements ResultListener {

        @Override
        public void onFailure(Throwable throwable) {
            updateState = -1;
        }

        @Override
        public void onSuccess(Object result) {
            onUpdateInfo((AppUpdateInfo) result);
        }

        public void onUpdateInfo(AppUpdateInfo info) {

            try {
                ActivityMain main = ActivityMain.getInstance();
                if (main == null) {
                    updateState = -1;
                    return;
                }
                SttViewModel viewModel = SttViewModel.getInstance();
                if (viewModel == null) {
                    updateState = -1;
                    return;
                }
                int status = info.getUpdateAvailability();
                // Only status 2 sets the option to 1; every other status sets 0.
                viewModel.setCoreOption("ParamUpdateAvailable", status == 2 ? 1 : 0);

                // Status 2 starts the flow only for a check begun in onPause, while status 3
                // starts it from either hook. For example, onDestroy with status 2 only records
                // the option and returns the state to -1.
                if (status == 2 && updateState == 1) {
                    updateManager.startUpdateFlow(info, new AppUpdateOptions.Builder().appUpdateType(1).build()).addListener(new UpdateResultListener());
                } else if (status == 3) {
                    updateManager.startUpdateFlow(info, new AppUpdateOptions.Builder().appUpdateType(1).build()).addListener(new UpdateResultListener());
                } else {
                    updateState = -1;
                }
            } catch (Throwable main) {
                MyApp.logError("SttUpdatesHelper", main);
            }
        }
    }

    public UpdateHelper() {
        try {
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }
            updateManager = AppUpdateFactory.INSTANCE.create(main);
        } catch (Throwable main) {
            MyApp.logError("SttUpdatesHelper", main);
        }
    }

    @Override
    public void onPause() {
        try {
            if (updateManager == null || updateState != -1) {
                return;
            }
            updateState = 1;
            updateManager.getAppUpdateInfo().addListener(new UpdateInfoListener());
        } catch (Throwable main) {
            MyApp.logError("SttUpdatesHelper", main);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (updateManager == null || updateState != -1) {
                return;
            }
            updateState = 0;
            updateManager.getAppUpdateInfo().addListener(new UpdateInfoListener());
        } catch (Throwable main) {
            MyApp.logError("SttUpdatesHelper", main);
        }
    }
}
