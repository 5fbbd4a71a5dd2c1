/*
 * Bridges a ResultProvider success callback to its ResultTask: invoke passes the value to
 * ResultTask.deliverSuccess on the bound receiver. Null is passed through unchecked, unlike on the
 * failure path.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

final class SuccessAdapter extends FunctionReferenceImpl implements Function1 {
    SuccessAdapter(Object obj) {
        super(1, obj, ResultTask.class, "setTaskResult", "setTaskResult(Ljava/lang/Object;)V", 0);
    }

    @Override
    public Object invoke(Object o) {
        forwardSuccess(o);
        return Unit.INSTANCE;
    }

    public final void forwardSuccess(Object obj) {
        ResultTask.deliverSuccess((ResultTask) this.receiver, obj);
    }
}
