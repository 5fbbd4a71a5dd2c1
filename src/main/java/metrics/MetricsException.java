/*
 * Defines an abstract checked exception with three final subclasses that differ only in how they
 * treat the cause. MessageException never has a cause, ErrorException accepts a cause that may be
 * null, and WrappedException requires a non-null cause. Every subclass rejects a null message.
 */
package metrics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class MetricsException extends Exception {
    public MetricsException(String str, Throwable th, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, th);
    }

    public MetricsException(String str, Throwable th, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit value 2 in the mask means no cause was supplied, so null is used in its place.
        // MessageException passes mask 2, so its cause is always null.
        this(str, (i & 2) != 0 ? null : th, (DefaultConstructorMarker) null);
    }

    private MetricsException(String str, Throwable th) {
        super(str, th);
    }

    public static final class MessageException extends MetricsException {
        public MessageException(String str) {
            super(str, null, 2, null);
            Intrinsics.checkNotNullParameter(str, "message");
        }
    }

    public static final class ErrorException extends MetricsException {
        public ErrorException(String str, Throwable th) {
            super(str, th, null);
            Intrinsics.checkNotNullParameter(str, "message");
        }
    }

    public static final class WrappedException extends MetricsException {
        public WrappedException(String str, Throwable th) {
            super(str, th, null);
            Intrinsics.checkNotNullParameter(str, "message");
            Intrinsics.checkNotNullParameter(th, "cause");
        }
    }
}
