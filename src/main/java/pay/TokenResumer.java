/*
 * Delivers a fetched token to a suspended coroutine by resuming its continuation with that string
 * as a successful result.
 */
package pay;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TokenResumer extends Lambda implements Function1 {
    public final CancellableContinuation $continuation;

    public TokenResumer(CancellableContinuationImpl continuationHost) {
        super(1);
        this.$continuation = continuationHost;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "token");
        // Resumes only while isActive() is true; otherwise the token is dropped without error.
        if (this.$continuation.isActive()) {
            // Resuming completes the continuation, so only the first token delivered reaches the
            // waiter.
            this.$continuation.resumeWith(str);
        }
        return Unit.INSTANCE;
    }
}
