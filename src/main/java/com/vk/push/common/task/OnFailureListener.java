/*
 * Callback that receives the non-null error when a Task fails.
 */
package com.vk.push.common.task;

import org.jetbrains.annotations.NotNull;

public interface OnFailureListener {
    void onFailure(@NotNull Throwable th);
}
