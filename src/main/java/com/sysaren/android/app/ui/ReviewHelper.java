/*
 * Runs one store review request at a time when the app signals it is ready. onReady records the
 * rating time, creates a StoreReviewManager and requests review info, and ReviewInfoListener then
 * launches the review flow with that info. reviewManager doubles as the in-flight flag, and each
 * completion or failure path clears it so a later onReady can start again.
 */
package com.sysaren.android.app.ui;

import com.sysaren.android.app.common.MyApp;

import result.UnitResult;

import review.StoreReviewManager;
import review.StoreReviewManagerFactory;

import ru.rustore.sdk.review.model.ReviewInfo;

import app.task.ResultListener;

public class ReviewHelper implements MyApp.ReadyHook {

    /**
     * Non-null only while a request or flow is pending, and onReady returns early while it is set.
     */
    StoreReviewManager reviewManager;

    class ReviewFlowListener implements ResultListener {
        @Override
        public void onFailure(Throwable throwable) {
            clearReviewManager();
        }

        @Override
        public void onSuccess(Object result) {
            onReviewFinished((UnitResult) result);
        }

        public void onReviewFinished(UnitResult result) {
            clearReviewManager();
        }
    }

    class ReviewInfoListener implements ResultListener {
        @Override
        public void onFailure(Throwable throwable) {
            clearReviewManager();
        }

        @Override
        public void onSuccess(Object result) {
            onReviewInfo((ReviewInfo) result);
        }

        /**
         * If the manager was cleared meanwhile, the info is dropped and no flow starts.
         */
        public void onReviewInfo(ReviewInfo info) {
            try {
                StoreReviewManager manager = reviewManager;
                if (manager != null) {
                    manager.launchReviewFlow(info).addListener(new ReviewFlowListener());
                }
            } catch (Throwable main) {
                MyApp.logError("SttReviewHelper", main);
                clearReviewManager();
            }
        }
    }

    public ReviewHelper() {
    }

    @Override
    public void onReady() {
        SttViewModel viewModel = SttViewModel.getInstance();
        if (viewModel == null) {
            return;
        }
        // Stored before the activity and in-flight checks, so the time is recorded even when no
        // request starts.
        viewModel.setRatingTime(System.currentTimeMillis());

        try {
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }
            if (reviewManager != null) {
                return;
            }
            reviewManager = StoreReviewManagerFactory.INSTANCE.create(main);
            reviewManager.requestReviewFlow().addListener(new ReviewInfoListener());
        } catch (Exception y) {
            MyApp.logError("SttReviewHelper", y);
            clearReviewManager();
        }
    }

    void clearReviewManager() {
        reviewManager = null;
    }
}
