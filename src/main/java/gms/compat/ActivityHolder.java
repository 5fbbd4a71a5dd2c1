/*
 * Wraps an activity that must be non-null and offers typed views of it. These include a cast to
 * FragmentActivity that throws unless the wrapped activity is one.
 */
package gms.compat;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

public class ActivityHolder {
    private final Object host;

    public ActivityHolder(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        host = activity;
    }

    public final Activity getActivity() {
        return (Activity) host;
    }

    public final FragmentActivity getFragmentActivity() {
        return (FragmentActivity) host;
    }

    public final boolean hasActivity() {
        return host instanceof Activity;
    }

    public final boolean hasFragmentActivity() {
        // Check this before calling getFragmentActivity to avoid a ClassCastException.
        return host instanceof FragmentActivity;
    }
}
