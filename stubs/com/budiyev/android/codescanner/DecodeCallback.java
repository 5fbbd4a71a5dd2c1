// Stand-in for the code-scanner library's decode callback (renamed d_2 in the first commit).
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
