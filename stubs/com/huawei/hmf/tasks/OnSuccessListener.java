// Stand-in for Huawei's task success listener (renamed u6.e_2 in the first commit).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
