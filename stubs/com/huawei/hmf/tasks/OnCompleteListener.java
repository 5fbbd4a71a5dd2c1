// Stand-in for Huawei's task completion listener (renamed u6.c_2 in the first commit).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
