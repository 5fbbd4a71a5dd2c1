/*
 * A host that stores named lifecycle callbacks, can look one up or create it by name and class,
 * and starts activities for a result.
 */
package gms.compat;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleHost {
    void addCallback(String str, LifecycleCallback lifecycleCallback);
    LifecycleCallback getOrCreateCallback(String str, Class cls);
    Activity getActivity();
    void startActivityForResult(Intent intent, int requestCode);
}
