/*
 * Stateless static helpers that read the activity's current resources or display on every call, so
 * their results follow the latest configuration.
 */
package utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Surface;

/**
 * Window helpers of ActivityMain: the system bars' sizes before window insets exist, the toolbar's
 * background and the orientation to lock to.
 */
public final class UiUtils {
    private UiUtils() {}

    /** The status bar (top) and navigation bar (bottom) heights, from the framework's dimensions. */
    public static Rect getSystemBarInsets(Activity activity) {
        Resources res = activity.getResources();
        return new Rect(0, dimen(res, "status_bar_height"), 0, dimen(res, "navigation_bar_height"));
    }

    private static int dimen(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the framework has no such dimension, and the inset is then 0
        // too.
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The toolbar's background: the group's colour, solid. */
    public static Drawable createBackground(Activity activity, int color) {
        // The activity is not used; the colour is drawn exactly as given.
        return new ColorDrawable(color);
    }

    /** The ActivityInfo orientation that keeps the screen as it is now, rotation included. */
    public static int getCurrentOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        // In landscape, rotation 90 gives LANDSCAPE and rotation 270 gives REVERSE_LANDSCAPE.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // A portrait configuration at 90 or 270 means the display's natural shape is landscape, so
        // the mapping flips: 90 gives REVERSE_PORTRAIT and 270 gives PORTRAIT. At 0 and 180 the
        // first rule stands.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            reversed = rotation == Surface.ROTATION_90;
        return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
