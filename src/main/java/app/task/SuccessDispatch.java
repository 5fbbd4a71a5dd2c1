/*
 * Captures one success listener and a value already stored on a ResultTask, so enqueue can replay
 * it to a late listener by posting this action.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class SuccessDispatch extends Lambda implements Function0 {
    final SuccessListener listener;
    final Object value;

    SuccessDispatch(SuccessListener successListener, Object obj) {
        super(0);
        this.listener = successListener;
        this.value = obj;
    }

    @Override
    public Object invoke() {
        notifySuccess();
        return Unit.INSTANCE;
    }

    public final void notifySuccess() {
        // Runs on the executor or main thread it was posted to.
        this.listener.onSuccess(this.value);
    }
}
