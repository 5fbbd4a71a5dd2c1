/*
 * Keeps preference values for the androidx preference framework in an in-memory Bundle, so a
 * preference screen can read and write them without SharedPreferences. Every put writes the bundle
 * first and then reports the key and new value to the registered listener, if there is one. String
 * sets are stored as string arrays and turned back into sets on read. copyValues and restoreValues
 * let the owner save the values elsewhere and later swap in a copy.
 */
package com.sysaren.android.app.ui;

import android.os.Bundle;

import androidx.preference.PreferenceDataStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lightweight {@link PreferenceDataStore} implementation that stores preference values
 * in a {@link Bundle} rather than SharedPreferences.
 */
public class BundlePreferenceStore extends PreferenceDataStore
{
  /** Callback for when a preference value changes in the bundle store. */
  public interface BundleChangeListener
  {
    void onValueChanged(String key, Object newValue);
  }

  private Bundle values = new Bundle();
  private BundleChangeListener listener = null;

  BundlePreferenceStore()
  {
  }

  private void notifyListener(String key, Object newValue)
  {
    // Read once into a local so that the null check and the call use the same listener.
    BundleChangeListener l = listener;
    if(l != null)
      l.onValueChanged(key, newValue);
  }

  @Override
  public boolean getBoolean(String key, boolean defValue)
  {
    return values.getBoolean(key, defValue);
  }

  @Override
  public int getInt(String key, int defValue)
  {
    return values.getInt(key, defValue);
  }

  @Override
  public String getString(String key, String defValue)
  {
    return values.getString(key, defValue);
  }

  @Override
  public Set getStringSet(String key, Set defValue)
  {
    // A missing key and a null set stored by putStringSet both give a null array here, so defValue
    // is returned. The rebuilt HashSet keeps no element order.
    String[] arr = values.getStringArray(key);
    return arr != null ? new HashSet<>(Arrays.asList(arr)) : defValue;
  }

  @Override
  public void putBoolean(String key, boolean value)
  {
    values.putBoolean(key, value);
    notifyListener(key, value);
  }

  @Override
  public void putInt(String key, int value)
  {
    values.putInt(key, value);
    notifyListener(key, value);
  }

  @Override
  public void putString(String key, String value)
  {
    values.putString(key, value);
    notifyListener(key, value);
  }

  @Override
  public void putStringSet(String key, Set values)
  {
    String[] arr = values != null ? (String[])values.toArray(new String[0]) : null;
    this.values.putStringArray(key, arr);
    notifyListener(key, values);
  }

  /** Returns a copy of the current preference values. */
  Bundle copyValues()
  {
    return new Bundle(values);
  }

  /** Restores preference values from a previously saved bundle. */
  void restoreValues(Bundle b)
  {
    if(b != null)
      values = new Bundle(b);
  }

  void setListener(BundleChangeListener listener)
  {
    this.listener = listener;
  }

  int valueCount()
  {
    return values.size();
  }
}
