package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttServiceCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.task.ResultListener;
import appupdateimpl.AppUpdateManagerImpl;
import review.StoreReviewManager;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;

/** The store's update and review, from the hooks the app's UI provider sets. */
@RunWith(RobolectricTestRunner.class)
public class StoreHooksTest {
    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
        AppUpdateManagerImpl.setUpdateAvailable(false);
        StoreReviewManager.setReviewOffered(false);
    }

    // the UI's launches so far, as SttViewModel counts them
    private static void setLaunches(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit()
                .putInt("uic", count).commit();
    }

    private static SttServiceCore startWithGroup() throws Exception {
        AppHost.start();
        Bundle settings = new Bundle();
        settings.putString("Name", "Crew");
        settings.putString("User", "Ann");
        int id = MyApp.getService().createGroup(settings);
        assertTrue(id > 0);
        // its own banner (invite others) was dismissed before
        MyApp.getService().setBannerState(id << 12 | 2561, 2);
        return AppHost.restart();
    }

    @Test
    public void anUpdateInTheStoreShowsItsBannerWhoseProceedStartsTheUpdateFlow() throws Exception {
        AppUpdateManagerImpl.setUpdateAvailable(true);
        setLaunches(9);
        SttServiceCore core = startWithGroup();
        ActivityMain main = Screen.launch();
        AppHost.await(() -> core.getIntParam("ParamUpdateAvailable") == 1);

        FragmentChannel page = ((FragmentMain) main.getSupportFragmentManager().getPrimaryNavigationFragment()).getChannelFragment();
        View banner = page.getView().findViewById(R.id.banner);
        AppHost.await(() -> page.bannerType == 3008);
        assertEquals(main.getString(R.string.bnr_update_available), ((TextView) banner.findViewById(R.id.text)).getText().toString());
        banner.findViewById(R.id.btn_confirm).performClick();
        AppHost.await(() -> true);
        // the store's own answer now: the update was started
        int[] availability = {0};
        new AppUpdateManagerImpl(main).getAppUpdateInfo().addListener(new ResultListener() {
            @Override public void onSuccess(Object info) { availability[0] = ((AppUpdateInfo) info).getUpdateAvailability(); }
            @Override public void onFailure(Throwable e) {}
        });
        AppHost.await(() -> availability[0] == 3);
    }
}
