/*
 * Handles pay info returned over the service connection. It hands the value to the callback and
 * then unbinds the connection from the shared reference, so each delivery ends the binding.
 */
package pay;

import android.content.Context;

import kotlin.Unit;

import connection.PayInfoServiceConnection;
import kotlin.jvm.functions.Function1;
import model.PayInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import services.ServiceUnbinder;

public final class PayInfoSuccessHandler extends Lambda implements Function1 {
    public final Function1 $callback;
    public final Context $context;
    public final ObjectRef<PayInfoServiceConnection> $connection;

    public PayInfoSuccessHandler(PayInfoResumer payInfoResumer, Context context, ObjectRef<PayInfoServiceConnection> objectRef) {
        super(1);
        this.$callback = payInfoResumer;
        this.$context = context;
        this.$connection = objectRef;
    }

    @Override
    public final Object invoke(Object obj) {
        PayInfo payInfo = (PayInfo) obj;
        Intrinsics.checkNotNullParameter(payInfo, "payInfo");
        // The callback runs before the unbind, so the waiting coroutine is resumed even if
        // unbinding throws.
        this.$callback.invoke(payInfo);
        ServiceUnbinder.unbind(this.$context, this.$connection.element);
        return Unit.INSTANCE;
    }
}
