/*
 * Holds the initializer, the coroutine dispatcher and a logger for test pushes. The logger is made
 * from the root logger using the handler itself as its tag.
 */
package push.usecase;

import com.vk.push.common.Logger;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class TestPushHandler {
    public final CoroutineDispatcher dispatcher;
    public final Function1 initializer;
    public final Logger logger;

    public TestPushHandler(Function1 initializer, CoroutineDispatcher dispatcher, Logger logger) {
        Intrinsics.checkNotNullParameter(initializer, "testPushRequestClientInitializer");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(logger, "rootLogger");
        this.initializer = initializer;
        this.dispatcher = dispatcher;
        // The logger is derived here, so the stored logger differs from the root logger that was
        // passed in.
        this.logger = logger.createLogger(this);
    }

    /**
     * Mask bit 2 means the dispatcher was omitted, so Dispatchers.getIO() is used instead. The marker
     * parameter only distinguishes this signature.
     */
    public TestPushHandler(Function1 initializer, CoroutineDispatcher dispatcher, Logger logger, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(initializer, (i & 2) != 0 ? Dispatchers.getIO() : dispatcher, logger);
    }
}
