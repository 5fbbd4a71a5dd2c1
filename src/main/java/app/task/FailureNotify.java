/*
 * Pairs one registered failure listener with the exception just passed to ResultTask.setException,
 * so that notification can be posted to the record's executor or main thread.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class FailureNotify extends Lambda implements Function0 {
    final Throwable exception;
    final FailureListener listener;

    FailureNotify(FailureListener failureListener, Throwable th) {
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
        // The exception is the same Throwable stored in the task's Result.Failure.
        this.listener.onFailure(this.exception);
    }
}
