package pay;

import android.content.Context;

import base.Unit;

import connection.PayInfoServiceConnection;
import functions.Function1Callback;
import runtime.Intrinsics;
import runtime.Lambda;
import runtime.ObjectRef;
import services.ServiceUnbinder;

/**
 * Passes an error to the callback, then unbinds the service connection.
 */
public final class PayInfoErrorHandler extends Lambda implements Function1Callback {
    public final Function1Callback $callback;
    public final Context $context;
    public final ObjectRef<PayInfoServiceConnection> $connection;

    public PayInfoErrorHandler(PayInfoErrorResumer payInfoErrorResumer, Context context, ObjectRef<PayInfoServiceConnection> objectRef) {
        super(1);
        this.$callback = payInfoErrorResumer;
        this.$context = context;
        // The connection is read through the ref at call time, because this handler is built
        // before its connection exists.
        this.$connection = objectRef;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        Intrinsics.e(th, "error");
        // The callback runs before unbinding, so a throw from it leaves the connection bound.
        this.$callback.invoke(th);
        ServiceUnbinder.unbind(this.$context, this.$connection.element);
        return Unit.INSTANCE;
    }
}
