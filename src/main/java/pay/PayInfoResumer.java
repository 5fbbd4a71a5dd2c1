package pay;

import base.ResultWrapper;
import base.Unit;

import continuations.CancellableContinuation;
import continuations.ContinuationHost;
import functions.Function1Callback;
import model.PayInfo;
import runtime.Intrinsics;
import runtime.Lambda;

/**
 * Resumes the waiting continuation with a successful PayInfo result.
 */
public final class PayInfoResumer extends Lambda implements Function1Callback {
    public final CancellableContinuation $continuation;

    public PayInfoResumer(ContinuationHost continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        PayInfo payInfo = (PayInfo) obj;
        Intrinsics.e(payInfo, "payInfo");
        // Resumes only while b() is true; otherwise the value is dropped without error.
        if (this.$continuation.b()) {
            this.$continuation.resumeWith(ResultWrapper.wrap(payInfo));
        }
        return Unit.INSTANCE;
    }
}
