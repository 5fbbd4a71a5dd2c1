/*
 * Draws a preference category title in bold condensed capitals, with a colour that can be changed
 * after the row is bound. onBindViewHolder keeps the title view so that applyTextColor can
 * recolour it at once. Before any bind, the colour is only stored and is applied at the next bind.
 */
package com.sysaren.android.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

/**
 * Styled preference category header with condensed bold uppercase typeface.
 * Custom color can be applied via {@link #applyTextColor(int)}.
 */
public class MyPreferenceCategory extends PreferenceCategory
{
  private TextView titleView = null;
  /**
   * Starts at 0, which is fully transparent, until applyTextColor is called.
   */
  private int textColor = 0;

  public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public MyPreferenceCategory(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MyPreferenceCategory(Context context)
  {
    super(context);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    titleView = (TextView)holder.findViewById(android.R.id.title);
    if(titleView != null) {
      titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      titleView.setFocusableInTouchMode(true);
      titleView.setTextColor(textColor);
      titleView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
      // Upper-cased using the device's default locale.
      titleView.setText(getTitle().toString().toUpperCase());
    }
  }

  void applyTextColor(int color)
  {
    // Lowers the alpha byte by 0x34, so 0xFF336699 becomes 0xCB336699.
    textColor = color - 0x34000000;
    if(titleView != null)
      titleView.setTextColor(textColor);
  }
}
