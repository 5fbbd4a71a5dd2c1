/*
 * Carries the value just passed to ResultTask.setResult together with one registered success
 * listener, so the notification can be posted to that record's executor or the main thread.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class SuccessNotify extends Lambda implements Function0 {
    final SuccessListener listener;
    final Object value;

    SuccessNotify(SuccessListener successListener, Object obj) {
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
        this.listener.onSuccess(this.value);
    }
}
