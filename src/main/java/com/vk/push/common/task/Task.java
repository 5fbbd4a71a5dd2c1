/*
 * Abstract handle to the outcome of asynchronous work. Callers register success or failure
 * listeners, and each registration returns the same task so calls can be chained. Callers can also
 * ask whether the task is complete and successful, and read its result or its error.
 */
package com.vk.push.common.task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Task<T> {
    @NotNull
    public abstract Task<T> addOnFailureListener(@NotNull OnFailureListener onFailureListener);

    @NotNull
    public abstract Task<T> addOnSuccessListener(@NotNull OnSuccessListener<T> onSuccessListener);

    @NotNull
    public abstract T getResult();

    @Nullable
    public abstract Throwable getThrowable();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
