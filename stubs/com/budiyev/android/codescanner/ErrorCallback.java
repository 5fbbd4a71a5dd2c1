// Stand-in for the code-scanner library's error callback (renamed h_2 in the first commit).
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
