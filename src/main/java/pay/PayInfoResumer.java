/*
 * Delivers pay info to a suspended coroutine by resuming its continuation with that value as a
 * successful result.
 */
package pay;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.jvm.functions.Function1;
import model.PayInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PayInfoResumer extends Lambda implements Function1 {
    public final CancellableContinuation $continuation;

    public PayInfoResumer(CancellableContinuationImpl continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        PayInfo payInfo = (PayInfo) obj;
        Intrinsics.checkNotNullParameter(payInfo, "payInfo");
        // Resumes only while isActive() is true; otherwise the value is dropped without error.
        if (this.$continuation.isActive()) {
            // Once resumed, the continuation is no longer active, so only the first delivery
            // reaches the waiter.
            this.$continuation.resumeWith(payInfo);
        }
        return Unit.INSTANCE;
    }
}
