/*
 * Wraps one failure listener and an exception already stored on a ResultTask as a no-argument
 * action. ResultTask.enqueue can then post the replay to an executor or the main thread.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class FailureDispatch extends Lambda implements Function0 {
    final Throwable exception;
    final FailureListener listener;

    FailureDispatch(FailureListener failureListener, Throwable th) {
        super(0);
        this.listener = failureListener;
        this.exception = th;
    }

    @Override
    public Object invoke() {
        notifyFailure();
        return Unit.INSTANCE;
    }

    public final void notifyFailure() {
        // Runs wherever the action was posted, not on the thread that called addListener.
        this.listener.onFailure(this.exception);
    }
}
