/*
 * A dialog preference with three kinds chosen by the "type" attribute: 0 plain, 1 for "password",
 * and 2 for "color", which also adds a color swatch widget. The message and the integer default
 * come from the same attribute set. The value is kept in memory and persisted as a string. For the
 * color kind, the value is parsed as an index into MyApp.colorChannels and the matching color is
 * shown with reduced alpha in the swatch found at bind time.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import app.ui.theme.StyleableAttrs;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

public class MyDialogPreference extends DialogPreference {

    /**
     * 0 plain, 1 password, 2 color. Set only in the constructor.
     */
    private int  preferenceType = 0;
    private String customText = "";
    private Object value = "";
    private int defaultInt = 0;
    private View colorPreview = null;


    public MyDialogPreference(Context context) {
        this(context, null);
    }

    public MyDialogPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet,
                R.attr.dialogPreferenceStyle);
    }

    public MyDialogPreference(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet, defStyle, defStyle);
    }

    public MyDialogPreference(Context context, AttributeSet attributeSet, int defStyle,
                              int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);

        if (null != attributeSet) {
            TypedArray values = context.obtainStyledAttributes(attributeSet, StyleableAttrs.dialogPreference);

            // Attribute indexes: 0 is the text returned by getDialogMessage, 1 is the integer default, and 2 is
            // the type string.
            String prefType = values.getString(2);

            if (prefType != null) {
                // An exact match is required; any other string, or no type, leaves the plain kind.
                if (prefType.contentEquals("color")) {
                    preferenceType = 2;
                    setWidgetLayoutResource(R.layout.pref_widget_color);
                }
                else if (prefType.contentEquals("password")) {
                    preferenceType = 1;
                }
            }

            // The color kind leaves defaultInt at 0.
            if (preferenceType == 0 || preferenceType == 1) {
                defaultInt = values.getInteger(1, 0);
            }

            // Read for every kind; without the attribute it is null.
            customText = values.getString(0);
            values.recycle();
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is kept as a string, matching the string persistence in setValue.
        return a.getString(index);
    }

    @Override
    public String getDialogMessage() {
        return customText;
    }

    int getDefaultInt() {
        return defaultInt;
    }

    public int getPreferenceType() {
        return preferenceType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted string is used, with the default as fallback. The default
        // is cast to String here.
        setValue(restoreValue ? this.getPersistedString((String) defaultValue) : defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (preferenceType == 2) {
            // The swatch view from the latest bind is kept so later setValue calls can update it.
            colorPreview = holder.findViewById(R.id.color_frame);
            applyColorPreview();
        }
    }

    public void setValue(Object value) {
        this.value = value;

        // A null value is still stored but skips persistString and the preview update.
        if (null == value) {
            return;
        }

        persistString(value.toString());

        if (preferenceType == 2) {
            applyColorPreview();
        }
    }


    private void applyColorPreview() {
        if (colorPreview != null && null != value) {
            int index = 0;

            try {
                String text = value.toString();

                // An empty value leaves the swatch unchanged.
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                index = Integer.parseInt(text);

                // Out-of-range and unparsable values both fall back to index 0. For example, "12"
                // with fewer channels gives 0, and "abc" is logged and also gives 0.
                if (index < 0 || index >= MyApp.colorChannels.length) {
                    index = 0;
                }
            } catch (Exception e) {
                MyApp.logError("SttMyDlgPref", e);
            }

            int colorId = MyApp.colorChannels[index];
            // For an opaque color such as 0xFF112233, subtracting 0x34000000 gives 0xCB112233.
            colorId = getContext().getResources().getColor(colorId) - 0x34000000; // less alpha
            colorPreview.setBackgroundColor(colorId);
        }
    }
}
