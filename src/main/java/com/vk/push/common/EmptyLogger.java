/*
 * Implements the logger contract as a sink that writes nothing. Every level method only
 * null-checks its message and then drops it. createLogger(String) returns this same instance
 * instead of a child, so tags are never combined.
 */
package com.vk.push.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyLogger implements Logger {

    @Override
    @NotNull
    public Logger createLogger(@NotNull String childTag) {
        Intrinsics.checkNotNullParameter(childTag, "tag");
        // Returning this makes every derived logger the same object, so creating a child allocates
        // nothing.
        return this;
    }

    @Override
    @NotNull
    public Logger createLogger(@NotNull Object clazz) {
        return Logger.DefaultImpls.createLogger(this, clazz);
    }

    @Override
    public void debug(@NotNull String message, @Nullable Throwable throwable) {
        // This still throws on a null message even though nothing is written, which keeps the same
        // preconditions as DefaultLogger.
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void error(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void info(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void verbose(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void warn(@NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
