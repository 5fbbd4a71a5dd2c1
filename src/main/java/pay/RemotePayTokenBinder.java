/*
 * Binds to an external remote pay token service. It checks that the service is available, resolves
 * a component for the token action, and binds a connection whose handlers pass the token or the
 * error to the resumers and then unbind. If the service is unavailable or no component matches, an
 * exception is thrown before any binding.
 */
package pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import connection.RemotePayTokenConnection;
import errors.ServiceNotFoundException;
import errors.ServiceUnavailableException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import services.ServiceAvailability;
import services.ServiceResolver;

public final class RemotePayTokenBinder {
    public static final void bindRemotePayTokenService(RemotePayTokenBinder remotePayTokenBinder, Context context, String str, boolean flag, TokenResumer tokenResumer, TokenErrorResumer tokenErrorResumer) {
        if (!ServiceAvailability.INSTANCE.isAvailable(context)) {
            throw new ServiceUnavailableException();
        }
        Intent intent = new Intent("ru.vk.store.provider.RemotePayTokenProvider");
        List<ResolveInfo> listQueryIntentServices = context.getPackageManager().queryIntentServices(intent, 0);
        Intrinsics.checkNotNullExpressionValue(listQueryIntentServices, "packageManager.queryIntentServices(this, 0)");
        ComponentName componentName = ServiceResolver.resolveComponent(listQueryIntentServices);
        if (componentName == null) {
            throw new ServiceNotFoundException();
        }
        intent.setComponent(componentName);
        // The handlers are built before the connection they must unbind, so they share this
        // reference, which is filled before bindService runs.
        Ref.ObjectRef<RemotePayTokenConnection> objectRef = new Ref.ObjectRef<>();
        objectRef.element = new RemotePayTokenConnection(flag, str, new TokenSuccessHandler(tokenResumer, context, objectRef), new TokenErrorHandler(tokenErrorResumer, context, objectRef));
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, objectRef.element, Context.BIND_AUTO_CREATE);
    }
}
