/*
 * Delivers a token error to a suspended coroutine by resuming its continuation with a failed
 * result.
 */
package pay;

import kotlin.ResultKt;
import kotlin.Result;
import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TokenErrorResumer extends Lambda implements Function1 {
    public final CancellableContinuation $continuation;

    public TokenErrorResumer(CancellableContinuationImpl continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        Intrinsics.checkNotNullParameter(th, "error");
        // Resumes only while isActive() is true; otherwise the error is dropped and never reaches the
        // waiter.
        if (this.$continuation.isActive()) {
            Continuation continuation = this.$continuation;
            Result.Companion resultWrapperCompanion = Result.Companion;
            // createFailure wraps the throwable so that the awaiting coroutine throws it. Passing
            // the raw throwable would instead deliver it as a normal result value.
            continuation.resumeWith(ResultKt.createFailure(th));
        }
        return Unit.INSTANCE;
    }
}
