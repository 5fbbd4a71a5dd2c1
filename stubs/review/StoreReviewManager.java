// Stand-in for the store's review SDK manager (review.StoreReviewManager). With no store on this
// host, no review flow can be had: both requests fail. Only a test may have the store offer a
// review (setReviewOffered); then a request gets it, and launching its flow shows it once: the
// store offers no other until a test does again.
package review;

import app.task.DoneTask;
import app.task.ResultTask;
import result.UnitResult;
import ru.rustore.sdk.review.model.ReviewInfo;

public final class StoreReviewManager {
    private static volatile boolean offered = false;

    StoreReviewManager() {}

    /** Called only by tests: the store offers (or no longer offers) a review of this app. */
    public static void setReviewOffered(boolean offer) {
        offered = offer;
    }

    /** Whether the store still offers a review, i.e. none was shown since it was offered. */
    public static boolean isReviewOffered() {
        return offered;
    }

    public ResultTask requestReviewFlow() {
        return offered ? DoneTask.success(new ReviewInfo()) : DoneTask.noStore();
    }

    public ResultTask launchReviewFlow(ReviewInfo info) {
        if (!offered) return DoneTask.noStore();
        offered = false;
        return DoneTask.success(new UnitResult());
    }
}
