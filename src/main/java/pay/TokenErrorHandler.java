/*
 * Handles a failure reported by the remote pay token connection. It forwards the error to the
 * callback and then unbinds the connection held in the shared reference.
 */
package pay;

import android.content.Context;

import kotlin.Unit;

import connection.RemotePayTokenConnection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import services.ServiceUnbinder;

public final class TokenErrorHandler extends Lambda implements Function1 {
    public final Function1 $callback;
    public final Context $context;
    /**
     * The reference is read at call time because the connection is stored into it only after this
     * handler has been constructed.
     */
    public final ObjectRef<RemotePayTokenConnection> $connection;

    public TokenErrorHandler(TokenErrorResumer tokenErrorResumer, Context context, ObjectRef<RemotePayTokenConnection> objectRef) {
        super(1);
        this.$callback = tokenErrorResumer;
        this.$context = context;
        this.$connection = objectRef;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        Intrinsics.checkNotNullParameter(th, "error");
        this.$callback.invoke(th);
        ServiceUnbinder.unbind(this.$context, this.$connection.element);
        return Unit.INSTANCE;
    }
}
