/*
 * Turns a RawValue into a Value by passing its first and second parts to the Value constructor,
 * rejecting a null receiver.
 */
package app.ext;

import kotlin.jvm.internal.Intrinsics;

import xi.RawValue;
import xi.Value;

public abstract class Converters {
    public static final Value convert(RawValue rawValue) {
        Intrinsics.checkNotNullParameter(rawValue, "<this>");
        return new Value(rawValue.getFirst(), rawValue.getSecond());
    }
}
