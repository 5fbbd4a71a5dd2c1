// Stand-in for Huawei's sign-in button: a plain button with the sign-in word.
package com.huawei.hms.support.hwid.ui;

import android.content.Context;
import android.widget.Button;

public class HuaweiIdAuthButton extends Button {
    public HuaweiIdAuthButton(Context context) {
        super(context);
        setText("Sign in with HUAWEI ID");
    }

    /**
     * These three setters change nothing in this stub, whereas the HMS button restyles itself with
     * them.
     */
    public void setTheme(int theme) {}

    public void setColorPolicy(int policy) {}

    public void setCornerRadius(int radius) {}
}
