package app.concurrent;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PoolFactory extends Lambda implements Function0 {
    public static final PoolFactory INSTANCE = new PoolFactory();

    PoolFactory() {
        super(0);
    }

    // Three core threads; extra threads are created on demand and end after 10 idle seconds.
    @Override
    public final ThreadPoolExecutor invoke() {
        // A SynchronousQueue stores no tasks, so a submission with no idle thread always starts a
        // new one. The thread count has no practical cap.
        return new ThreadPoolExecutor(3, Integer.MAX_VALUE, 10, TimeUnit.SECONDS, new SynchronousQueue());
    }
}
