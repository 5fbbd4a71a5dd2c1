package pay;

import android.content.Context;

import base.Unit;

import connection.PayInfoServiceConnection;
import functions.Function1Callback;
import model.PayInfo;
import runtime.Intrinsics;
import runtime.Lambda;
import runtime.ObjectRef;
import services.ServiceUnbinder;

/**
 * Delivers a PayInfo to the callback, then unbinds the service connection.
 */
public final class PayInfoSuccessHandler extends Lambda implements Function1Callback {
    public final Function1Callback $callback;
    public final Context $context;
    public final ObjectRef<PayInfoServiceConnection> $connection;

    public PayInfoSuccessHandler(PayInfoResumer payInfoResumer, Context context, ObjectRef<PayInfoServiceConnection> objectRef) {
        super(1);
        this.$callback = payInfoResumer;
        this.$context = context;
        // The connection is read through the ref at call time, because this handler is built
        // before its connection exists.
        this.$connection = objectRef;
    }

    @Override
    public final Object invoke(Object obj) {
        PayInfo payInfo = (PayInfo) obj;
        Intrinsics.e(payInfo, "payInfo");
        // The callback runs before unbinding, so a throw from it leaves the connection bound.
        this.$callback.invoke(payInfo);
        ServiceUnbinder.unbind(this.$context, this.$connection.element);
        return Unit.INSTANCE;
    }
}
