package pay;

import base.ResultWrapper;
import base.Unit;

import continuations.CancellableContinuation;
import continuations.ContinuationHost;
import functions.Function1Callback;
import runtime.Intrinsics;
import runtime.Lambda;

/**
 * Resumes the waiting continuation with the received token.
 */
public final class TokenResumer extends Lambda implements Function1Callback {
    public final CancellableContinuation $continuation;

    public TokenResumer(ContinuationHost continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.e(str, "token");
        // Resumes only while b() is true; otherwise the token is dropped without error.
        if (this.$continuation.b()) {
            this.$continuation.resumeWith(ResultWrapper.wrap(str));
        }
        return Unit.INSTANCE;
    }
}
