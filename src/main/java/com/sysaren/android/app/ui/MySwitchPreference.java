/*
 * Switch preference whose summary always uses the secondary list text colour, whose title may
 * wrap, and which can show a highlighted row. A boolean styled attribute read at construction
 * swaps in a custom row layout and makes each bind paint the master-switch background colour.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.sysaren.android.app.R;

import app.ui.theme.StyleableAttrs;

public class MySwitchPreference extends SwitchPreferenceCompat
{
  private TextView summaryView = null;
  private int summaryColor = 0;
  private boolean useSwitchBackground = false;

  public MySwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    summaryColor = context.getResources().getColor(R.color.colorListTextSecondary);
    if(attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.mySwitchPreferenceAttrs, defStyleAttr, defStyleRes);
      // Index 0 is the first attribute in StyleableAttrs.mySwitchPreferenceAttrs. The array is
      // recycled right after the read.
      useSwitchBackground = a.getBoolean(0, false);
      a.recycle();
    }
    // Only with the attribute set is setLayoutResource given my_pref_layout; onBindViewHolder then also paints
    // the background.
    if(useSwitchBackground)
      setLayoutResource(R.layout.my_pref_layout);
  }

  public MySwitchPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    // defStyleAttr is passed again as defStyleRes.
    this(context, attrs, defStyleAttr, defStyleAttr);
  }

  public MySwitchPreference(Context context, AttributeSet attrs)
  {
    this(context, attrs, R.attr.switchPreferenceCompatStyle);
  }

  public MySwitchPreference(Context context)
  {
    this(context, null);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    summaryView = (TextView)holder.findViewById(android.R.id.summary);
    // Applied on every bind so that a reused row view gets the stored colour back.
    summaryView.setTextColor(summaryColor);
    if(useSwitchBackground) {
      // Set only when the attribute was true, matching the layout chosen in the constructor.
      holder.itemView.setBackgroundResource(R.color.colorMasterSwitchBg);
    }
    // Let long titles wrap over up to three lines
    TextView titleView = (TextView)holder.findViewById(android.R.id.title);
    if(titleView != null) {
      titleView.setSingleLine(false);
      titleView.setMaxLines(3);
    }
  }
}
