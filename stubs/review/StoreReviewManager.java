// Stand-in for the store's review SDK manager (review.StoreReviewManager). With no store on this
// host, no review flow can be had: both requests fail.
package review;

import app.task.DoneTask;
import app.task.ResultTask;
import ru.rustore.sdk.review.model.ReviewInfo;

public final class StoreReviewManager {
    StoreReviewManager() {}

    public ResultTask requestReviewFlow() {
        return DoneTask.noStore();
    }

    public ResultTask launchReviewFlow(ReviewInfo info) {
        return DoneTask.noStore();
    }
}
