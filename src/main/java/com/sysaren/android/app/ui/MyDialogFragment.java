/*
 * Clears the dialog's key listener when the view is torn down, and on dismissal tells the main
 * activity to run its back-stack change handling unless that activity is missing or destroyed.
 */
package com.sysaren.android.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class MyDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (null != dialog)
            dialog.setOnKeyListener(null);

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ActivityMain main = ActivityMain.getInstance();

        if (null != main && !main.isDestroyed())
            main.onBackStackChanged();

        super.onDismiss(dialog);
    }


}
