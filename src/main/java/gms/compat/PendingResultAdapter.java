/*
 * Adapts a result to a pending result by forwarding to it. The constructor casts the result to
 * BasePendingResult, so any other type fails at construction.
 */
package gms.compat;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.concurrent.TimeUnit;

public final class PendingResultAdapter extends t2.f_2 {
    private final BasePendingResult pendingResult;

    public PendingResultAdapter(t2.g_2 result) {
        pendingResult = (BasePendingResult) result;
    }

    @Override
    public final void a(t2.g_2.a_2 listener) {
        pendingResult.a(listener);
    }

    @Override
    public final t2.j_2 b(long j, TimeUnit timeUnit) {
        // Passes the timeout and unit straight through to the wrapped result.
        return pendingResult.b(j, timeUnit);
    }
}
