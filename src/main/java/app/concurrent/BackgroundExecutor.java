/*
 * Single shared TaskSubmitter that runs each command on one ThreadPoolExecutor, built by
 * PoolFactory the first time a command is submitted.
 */
package app.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BackgroundExecutor implements TaskSubmitter {
    public static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
    /**
     * Kotlin's default lazy is synchronized, so concurrent first submits still create only one
     * pool.
     */
    private static final Lazy threadPool$delegate = LazyKt.lazy(PoolFactory.INSTANCE);

    private BackgroundExecutor() {
    }

    private static final Object runCommand(Function0 $tmp0) {
        Intrinsics.checkNotNullParameter($tmp0, "$tmp0");
        return $tmp0.invoke();
    }

    private final ThreadPoolExecutor getThreadPool() {
        return (ThreadPoolExecutor) threadPool$delegate.getValue();
    }

    @Override // app.concurrent.TaskSubmitter
    public Future submit(Function0 command) {
        Intrinsics.checkNotNullParameter(command, "command");
        // The lambda is a Callable, so the returned Future's get yields the command's result
        // rather than null.
        Future future = getThreadPool().submit(() -> runCommand(command));
        Intrinsics.checkNotNullExpressionValue(future, "threadPool.submit(command)");
        return future;
    }
}
