// Stand-in for the store's review SDK factory.
package review;

import android.content.Context;

public final class StoreReviewManagerFactory {
    public static final StoreReviewManagerFactory INSTANCE = new StoreReviewManagerFactory();

    private StoreReviewManagerFactory() {}

    public StoreReviewManager create(Context context) {
        return new StoreReviewManager();
    }
}
