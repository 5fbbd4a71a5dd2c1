/*
 * Handles a token returned over the remote pay token connection. It passes the token to the
 * callback and then unbinds the connection from the shared reference.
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

public final class TokenSuccessHandler extends Lambda implements Function1 {
    public final Function1 $callback;
    public final Context $context;
    public final ObjectRef<RemotePayTokenConnection> $connection;

    public TokenSuccessHandler(TokenResumer tokenResumer, Context context, ObjectRef<RemotePayTokenConnection> objectRef) {
        super(1);
        this.$callback = tokenResumer;
        this.$context = context;
        this.$connection = objectRef;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "token");
        // The callback runs first, so the waiter gets the token even if the later unbind throws.
        this.$callback.invoke(str);
        ServiceUnbinder.unbind(this.$context, this.$connection.element);
        return Unit.INSTANCE;
    }
}
