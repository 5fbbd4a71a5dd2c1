package pay;

import base.ResultFailure;
import base.ResultWrapper;
import base.Unit;

import continuations.CancellableContinuation;
import continuations.ContinuationHost;
import coroutines.Continuation;
import functions.Function1Callback;
import runtime.Intrinsics;
import runtime.Lambda;

/**
 * Resumes the waiting continuation with a failure result that wraps the given error, instead of a
 * token.
 */
public final class TokenErrorResumer extends Lambda implements Function1Callback {
    public final CancellableContinuation $continuation;

    public TokenErrorResumer(ContinuationHost continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        Intrinsics.e(th, "error");
        // Resumes only while b() is true; otherwise the error is dropped and never reaches the
        // waiter.
        if (this.$continuation.b()) {
            Continuation continuation = this.$continuation;
            ResultWrapper.ResultWrapperCompanion resultWrapperCompanion = ResultWrapper.Companion;
            continuation.resumeWith(ResultWrapper.wrap(ResultFailure.create(th)));
        }
        return Unit.INSTANCE;
    }
}
