/*
 * Process-wide holder of two lazily built helpers, a main-Looper Handler and a one-thread
 * scheduled executor, each created once by its factory on first access.
 */
package app.task;

import android.os.Handler;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MainExecutor {
    public static final MainExecutor INSTANCE = new MainExecutor();
    private static final Lazy mainHandler = LazyKt.lazy(MainHandlerFactory.INSTANCE);
    private static final Lazy backgroundExecutor = LazyKt.lazy(BackgroundExecutorFactory.INSTANCE);

    private MainExecutor() {
    }

    public final Handler getMainHandler() {
        return (Handler) mainHandler.getValue();
    }
}
