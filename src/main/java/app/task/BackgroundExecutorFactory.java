/*
 * Supplies the lazy initializer MainExecutor uses for its background executor; each invoke builds
 * a new ScheduledThreadPoolExecutor.
 */
package app.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class BackgroundExecutorFactory extends Lambda implements Function0 {
    public static final BackgroundExecutorFactory INSTANCE = new BackgroundExecutorFactory();

    BackgroundExecutorFactory() {
        super(0);
    }

    @Override
    public final ScheduledThreadPoolExecutor invoke() {
        // A core size of one means scheduled tasks run on a single worker thread, one at a time.
        return new ScheduledThreadPoolExecutor(1);
    }
}
