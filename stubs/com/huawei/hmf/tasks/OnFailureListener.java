// Stand-in for Huawei's task failure listener (renamed u6.d_2 in the first commit).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
