package app.concurrent;

import java.util.concurrent.Future;

import kotlin.jvm.functions.Function0;

/**
 * Submits a block for asynchronous execution and returns a [Future]
 * that can be used to track completion or request cancellation.
 */
public interface TaskSubmitter {
    /**
     * The command may run on another thread. Cancelling the returned future is the way to stop it.
     */
    Future submit(Function0 command);
}
