/*
 * Seeds the UI preferences and the history table, then restarts the core so it counts the
 * messages, then launches the UI. The tests check how the view model decides on a rating prompt
 * and how the update banner starts the store's update flow. The store libraries' static flags are
 * set in each test and reset in tearDown so they don't carry over.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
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

/** The store's update and review prompt, from the hooks the app's UI provider sets, and the rules of when it asks. */
@RunWith(RobolectricTestRunner.class)
public class StoreHooksTest {
    /**
     * Milliseconds in a day, used for the rating times.
     */
    private static final long DAY = 86400000L;

    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
        StoreReviewManager.setReviewOffered(false);
        AppUpdateManagerImpl.setUpdateAvailable(false);
    }

    // a group with this many messages, the UI launched `launches` times before, last asked for a
    // rating `daysAgo` days ago; then the UI starts
    private static ActivityMain launch(int messages, int launches, int daysAgo) throws Exception {
        // Written before the host starts. commit rather than apply finishes the write before the
        // launch reads uic and rts.
        RuntimeEnvironment.getApplication().getSharedPreferences("uiSettings", Context.MODE_PRIVATE).edit()
                .putInt("uic", launches).putLong("rts", System.currentTimeMillis() - daysAgo * DAY).commit();
        AppHost.start();
        Bundle settings = new Bundle();
        settings.putString("Name", "Crew");
        settings.putString("User", "Ann");
        int id = MyApp.getService().createGroup(settings);
        // its own banner (invite others) was dismissed before
        MyApp.getService().setBannerState(id << 12 | 2561, 2);
        SQLiteOpenHelper db = SttServiceCore.getDbHelper();
        // Each row is a minute older than the one before. The rows go straight into the database,
        // so only the restart below makes the core count them.
        for (int i = 1; i <= messages; i++) {
            ContentValues row = new ContentValues();
            row.put("stream_id", i);
            row.put("channel_id", id);
            row.put("ts", System.currentTimeMillis() - i * 60000L);
            db.getWritableDatabase().insert("history", null, row);
        }
        SttServiceCore core = AppHost.restart();
        // Waits until the restarted core's total equals the inserted rows; with 0 messages this
        // holds at once.
        AppHost.await(() -> core.getMessagesTotal() == messages);
        return Screen.launch();
    }

    @Test
    public void theThirtiethLaunchAfterTwoMessagesAsksForAReviewThenWaitsThreeDaysUnlessTurnedOff() throws Exception {
        // The test waits for this flag to clear as its sign that the review was asked for.
        StoreReviewManager.setReviewOffered(true);
        // 29 earlier launches make this the 30th. It has two messages, and the last request was
        // four days back, which is past the three-day wait.
        launch(2, 29, 4);
        AppHost.await(() -> !StoreReviewManager.isReviewOffered());
        SttViewModel vm = SttViewModel.getInstance();
        // asked now
        assertFalse(vm.shouldShowRatingPrompt());
        vm.setRatingTime(System.currentTimeMillis() - 2 * DAY);
        assertFalse(vm.shouldShowRatingPrompt());
        // Three days and a minute ago passes the wait while two days doesn't, so the boundary lies
        // between them.
        vm.setRatingTime(System.currentTimeMillis() - 3 * DAY - 60000L);
        assertTrue(vm.shouldShowRatingPrompt());
        // A rating time of -2 turns the prompt off, whatever the age.
        vm.setRatingTime(-2);
        assertFalse(vm.shouldShowRatingPrompt());
    }

    @Test
    public void aGroupWithOneMessageIsNotAskedForAReview() throws Exception {
        StoreReviewManager.setReviewOffered(true);
        launch(1, 29, 4);
        AppHost.await(() -> true);
        SttViewModel vm = SttViewModel.getInstance();
        // The launch count still rises to 30 and the check still runs. With one message the review
        // flag stays set, so nothing was asked.
        assertEquals(30, vm.getUsageCount());
        assertTrue(vm.ratingPromptChecked);
        assertTrue(StoreReviewManager.isReviewOffered());
    }

    @Test
    public void anUpdateInTheStoreShowsItsBannerWhoseProceedStartsTheUpdateFlow() throws Exception {
        AppUpdateManagerImpl.setUpdateAvailable(true);
        // The 10th launch, with no messages and asked today, so the rating rules can't ask at this
        // launch.
        ActivityMain main = launch(0, 9, 0);
        SttServiceCore core = SttServiceCore.getInstance();
        AppHost.await(() -> core.getIntParam("ParamUpdateAvailable") == 1);

        FragmentChannel page = ((FragmentMain) main.getSupportFragmentManager().getPrimaryNavigationFragment()).getChannelFragment();
        View banner = page.getView().findViewById(R.id.banner);
        // The test expects banner type 3008 on the page, with the bnr_update_available text.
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
        // The wait ends only once the store reports an availability of 3.
        AppHost.await(() -> availability[0] == 3);
    }
}
