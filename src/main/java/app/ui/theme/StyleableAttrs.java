/*
 * Exposes the generated attribute index arrays of the app's custom preferences under fixed names,
 * so preference code reads its XML attributes by the listed index.
 */
package app.ui.theme;

import com.sysaren.android.app.R;

/**
 * The attribute sets that the app's own preferences read from their XML (declared in attrs.xml).
 */
public final class StyleableAttrs {
    /** MyDialogPreference: 0 prefDialogText, 1 prefMaxLength, 2 prefType. */
    public static final int[] dialogPreference = R.styleable.MyDialogPreference;
    /** MySwitchPreference: 0 masterSwitch. */
    public static final int[] mySwitchPreferenceAttrs = R.styleable.MySwitchPreference;

    private StyleableAttrs() {}
}
