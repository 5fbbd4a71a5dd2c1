/*
 * Coroutine exception handler that finds the pre-handler accessor on Thread by reflection and
 * passes the exception to the UncaughtExceptionHandler it returns. The lookup runs on first use
 * inside the SDK window and its result is cached in a volatile field, with the handler object
 * itself as the "not yet looked up" sign. Outside that window, or when no handler is found, the
 * exception is dropped.
 */
package app.crash.handler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.Nullable;

/**
 * On SDK 26 and 27, forwards the exception to the platform's uncaught-exception
 * pre-handler when {@code Thread.getUncaughtExceptionPreHandler} is public and static.
 */
public final class LegacyUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this object until the lookup has run, then the found method or null.
    @Nullable
    private volatile Object preHandler = LegacyUncaughtHandler.this;

    public LegacyUncaughtHandler() {
        // Registering under this key lets a coroutine context find the instance as its exception
        // handler.
        super(CoroutineExceptionHandler.Key);
    }

    private Method findPreHandler() {
        Object local = this.preHandler;
        // Any value other than this object, including null from a failed lookup, means the lookup
        // already ran and is not repeated.
        if (local != this) {
            return (Method) local;
        }
        Method result;
        try {
            // A missing method, a non-public or non-static one, or any reflection error all end as
            // null.
            Method candidate = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            boolean isPublicStatic = Modifier.isPublic(candidate.getModifiers()) && Modifier.isStatic(candidate.getModifiers());
            result = isPublicStatic ? candidate : null;
        } catch (Throwable ignored) {
            result = null;
        }
        // Concurrent first calls may each do the lookup; the volatile write makes whichever result
        // lands visible to later calls.
        this.preHandler = result;
        return result;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        int sdk = Build.VERSION.SDK_INT;
        // Example: SDK 27 gives true; SDK 28 gives false and the exception is ignored.
        boolean inWindow = 26 <= sdk && sdk < 28;
        if (inWindow) {
            Method pre = findPreHandler();
            Object handler;
            try {
                // The method is static, so it is invoked with a null receiver; reflection errors
                // are rethrown unchecked.
                handler = pre != null ? pre.invoke(null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw sneakyThrow(e);
            }
            // A null or non-handler return value means no handler is called.
            Thread.UncaughtExceptionHandler ueh = handler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handler : null;
            if (ueh != null) {
                ueh.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    // Rethrows a checked exception unchanged, since this override cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
