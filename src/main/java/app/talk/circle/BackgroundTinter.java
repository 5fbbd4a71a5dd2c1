/*
 * Builds the drawables that tint the screens in a group's colour, recolours icon resources into
 * bitmaps, and reads the default display's real size and cutout insets. The background helpers
 * keep the colour's RGB and swap only its alpha (withAlpha) or darken it (shade), so one group
 * colour gives several washes of different strength. Every method is static and keeps no state.
 */
package app.talk.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Backgrounds in a group's colour for the screens, tinted icons for the talk circle, and the
 * display's size and cutout for the service's notification bar.
 */
public final class BackgroundTinter {
    private BackgroundTinter() {}

    /**
     * A screen's background: a wash of the colour over the window's own background, fading
     * towards the bottom. The screens put the theme's text and captions in the colour itself on
     * it, so it must not be the colour.
     */
    public static Drawable createBackground(Context ctx, int color) {
        // The gradient runs from alpha 0x40 (about a quarter) at the top to 0x18 at the bottom, so
        // 0xFF336699 gives 0x40336699 fading to 0x18336699.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{withAlpha(color, 0x40), withAlpha(color, 0x18)});
    }

    /** A light wash of the colour behind screens that show their own cards. */
    public static Drawable tintedBackground(Context ctx, int color) {
        return new ColorDrawable(withAlpha(color, 0x40));
    }

    /** Behind a list of the theme's text (nearby groups). */
    public static Drawable createDrawable(Context ctx, int color) {
        return tintedBackground(ctx, color);
    }

    /**
     * The colour as given, alpha included, so an opaque colour hides what lies behind the bar.
     */
    public static Drawable appBarBackground(Context ctx, int color) {
        return new ColorDrawable(color);
    }

    /** Behind the member list under the group's app bar. */
    public static Drawable contentBackground(Context ctx, int color) {
        return createBackground(ctx, color);
    }

    public static Drawable listBackground(Context ctx, int color) {
        // Alpha 0x30, lighter than the 0x40 wash of tintedBackground.
        return new ColorDrawable(withAlpha(color, 0x30));
    }

    public static Drawable barBackground(Context ctx, int color) {
        // The colour darkened to 85% in each channel, with its alpha kept (see shade).
        return new ColorDrawable(shade(color, 0.85f));
    }

    /** The drawable drawn into a bitmap of its intrinsic size, in the given colour. */
    public static Bitmap tint(Context ctx, int drawableId, int color) {
        // mutate gives this drawable its own state, so the colour filter set below does not reach
        // other users of the same resource.
        Drawable d = ContextCompat.getDrawable(ctx, drawableId).mutate();
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // getting a zero or negative size.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        // SRC_IN keeps the drawable's alpha as the shape and paints every covered pixel in the
        // colour.
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        d.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * getRealSize counts the whole screen, system bars included.
     */
    public static Point getDisplaySize(Context ctx) {
        Point size = new Point();
        display(ctx).getRealSize(size);
        return size;
    }

    /** The display cutout's insets (left, top, right, bottom); empty when there is none. */
    public static Rect getCutoutRect(Context ctx) {
        // Display.getCutout exists from API 29 (Q); older devices always get the empty rect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = display(ctx).getCutout();
            if (cutout != null)
                return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return new Rect();
    }

    private static Display display(Context ctx) {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static int shade(int color, float f) {
        // Each channel is scaled and truncated: red 200 at 0.85 becomes 170, and alpha is copied
        // unchanged.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f), (int) (Color.blue(color) * f));
    }

    private static int withAlpha(int color, int alpha) {
        // The RGB bits are kept and the alpha byte replaced, e.g. 0xFF336699 with 0x40 gives
        // 0x40336699.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
