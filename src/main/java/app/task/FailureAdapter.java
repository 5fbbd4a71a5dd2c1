/*
 * Bridges a ResultProvider failure callback to the ResultTask bound as receiver. invoke casts the
 * argument to Throwable, and forwardFailure rejects null and hands it to
 * ResultTask.deliverFailure.
 */
package app.task;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class FailureAdapter extends FunctionReferenceImpl implements Function1 {
    FailureAdapter(Object obj) {
        // The object passed here is the receiver that forwardFailure later casts to ResultTask.
        super(1, obj, ResultTask.class, "setTaskResult", "setTaskResult(Ljava/lang/Throwable;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        forwardFailure((Throwable) obj);
        return Unit.INSTANCE;
    }

    public final void forwardFailure(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "p0");
        ResultTask.deliverFailure((ResultTask) this.receiver, th);
    }
}
