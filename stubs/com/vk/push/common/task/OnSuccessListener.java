// Stand-in for the VK push SDK's success listener, beside OnFailureListener; Task takes both.
package com.vk.push.common.task;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
