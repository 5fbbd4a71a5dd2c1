/*
 * A ListPreference whose summary text color is set to colorListTextSecondary by every constructor.
 * setSummaryColor stores a new color and applies it at once if a summary view is bound. Each bind
 * re-applies the stored color, so a recycled row shows the latest color.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.sysaren.android.app.R;

public class MyListPreference extends ListPreference {

    private TextView summaryView = null;
    private int textColor;


    public MyListPreference(Context context) {
        super(context);
        textColor = context.getResources().getColor(R.color.colorListTextSecondary);
    }

    public MyListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textColor = context.getResources().getColor(R.color.colorListTextSecondary);
    }

    public MyListPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        textColor = context.getResources().getColor(R.color.colorListTextSecondary);
    }

    public MyListPreference(Context context, AttributeSet attributeSet, int defStyle,
                            int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        textColor = context.getResources().getColor(R.color.colorListTextSecondary);
    }


    void setSummaryColor(int color) {
        this.textColor = color;

        if (null != summaryView)
            summaryView.setTextColor(color);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The summary view is replaced on each bind; the color is kept in a field so it outlives
        // any one view.
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        summaryView.setTextColor(textColor);
    }
}
