/*
 * Sends log messages to Android's Log at five levels under one tag, and creates child loggers
 * whose tag is the parent tag and the child tag joined with a colon. The tag is set once in the
 * constructor and may be null. Each level method null-checks the message and then passes it, with
 * an optional throwable, to the matching Log call.
 */
package com.vk.push.common;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DefaultLogger implements Logger {

    private final String tag;

    public DefaultLogger() {
        // Delegates through the mask constructor with bit 0 set, so this logger has a null tag and
        // its children keep their own tag with no prefix.
        this(null, 1, null);
    }

    @Override
    @NotNull
    public Logger createLogger(@NotNull Object clazz) {
        // Hands the work to the interface's default implementation, with this logger as the
        // receiver.
        return Logger.DefaultImpls.createLogger(this, clazz);
    }

    @Override
    public void debug(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d(tag, message, throwable);
    }

    @Override
    public void error(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.e(tag, message, throwable);
    }

    @Override
    public void info(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.i(tag, message, throwable);
    }

    @Override
    public void verbose(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.v(tag, message, throwable);
    }

    @Override
    public void warn(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.w(tag, message, throwable);
    }

    public DefaultLogger(@Nullable String str) {
        this.tag = str;
    }

    @Override
    @NotNull
    public Logger createLogger(@NotNull String childTag) {
        Intrinsics.checkNotNullParameter(childTag, "tag");
        // With parent tag "Push" and child tag "Token" the new tag is "Push:Token"; with a null
        // parent tag the child tag is used as given.
        String str = this.tag;
        if (str != null) {
            childTag = str + ":" + childTag;
        }
        // A new instance is returned, and this logger's tag stays unchanged.
        return new DefaultLogger(childTag);
    }

    // Bit 0 of the mask selects the default (null) tag.
    public DefaultLogger(String str, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        this((i2 & 1) != 0 ? null : str);
    }
}
