/*
 * Shows a single-line text input dialog in one of two modes chosen by the TYPE argument.
 * DlgEditPref edits a settings preference, and for the Name and User keys also the channel's
 * credentials. DlgRenameUser sets a user's label, and its neutral button puts back the user's
 * original name. onShow rewires the positive and neutral buttons so a click goes through
 * applyInput or restoreOriginal instead of closing at once, which lets a rejected value keep the
 * dialog open with an error on the input layout. The keyboard Done action runs the same
 * applyInput.
 */
package com.sysaren.android.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

public class DialogEdit extends MyDialogFragment implements View.OnClickListener,
        DialogInterface.OnShowListener, TextView.OnEditorActionListener {

    /**
     * Selects the mode. Only DlgEditPref and DlgRenameUser fill the input; applyInput simply
     * closes for any other value.
     */
    private String type;
    private int channelId;
    private int userId;
    private String prefKey;
    private MyDialogPreference preference;
    /**
     * Set in onCreateDialog and used by applyInput, restoreOriginal and onShow, so those rely on
     * the dialog having been created first.
     */
    private TextInputLayout inputLayout;
    private TextInputEditText inputEdit;

    public DialogEdit() {

        super();

        type = null;
        channelId = 0;
        userId = 0;
        prefKey = null;
        preference = null;
        inputLayout = null;
        inputEdit = null;
    }

    /**
     * Puts TYPE into the given bundle, creating one if null, so callers can pass PREF_KEY,
     * CHANNEL_ID and USER_ID alongside the mode.
     */
    static DialogEdit newInstance(String type, Bundle args) {

        DialogEdit d = new DialogEdit();

        if (args == null)
            args = new Bundle();

        args.putString("TYPE", type);
        d.setArguments(args);

        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Resources res;
        View v;
        String str;
        Object temp;
        CharSequence title;
        int maxLength;
        TextView tv;
        SttViewModel.UserItem user;

        // Saved state takes precedence so a recreated dialog edits the same target; missing keys
        // give null and 0.
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("TYPE", null);
            prefKey = savedInstanceState.getString("PREF_KEY", null);
            channelId = savedInstanceState.getInt("CHANNEL_ID", 0);
            userId = savedInstanceState.getInt("USER_ID", 0);
        }
        else {

            final Bundle args = getArguments();

            if (args != null) {
                type = args.getString("TYPE", null);
                prefKey = args.getString("PREF_KEY", null);
                channelId = args.getInt("CHANNEL_ID", 0);
                userId = args.getInt("USER_ID", 0);
            }
        }

        preference = (MyDialogPreference) FragmentSettings.findPreferenceByKey(prefKey);
        final ActivityMain activity = (ActivityMain) getActivity();
        final SttViewModel model = SttViewModel.getInstance();

        // Both the activity and the view model are needed below; if either is absent the base
        // class dialog is returned after logging.
        if (activity == null || model == null) {
            MyApp.logError("SttMyDialogEdit", new Exception("DLG EDT 00"));
            return super.onCreateDialog(savedInstanceState);
        }

        res = activity.getResources();

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDialogTheme));

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.act_cancel, null);

        final LayoutInflater lInflater = activity.getLayoutInflater();

        v = lInflater.inflate(R.layout.dlg_pref_edit, null);

        builder.setView(v);
        tv = v.findViewById(android.R.id.message);

        inputLayout = v.findViewById(R.id.input_layout_edit);
        inputEdit = v.findViewById(android.R.id.edit);
        // Pressing Done on the keyboard goes to onEditorAction, which validates the same way as
        // the OK button.
        inputEdit.setOnEditorActionListener(this);

        maxLength = 0;

        switch (type) {
            case "DlgEditPref":

                str = null;
                title = null;
                temp = null;

                if (preference != null) {

                    temp = preference.getValue();
                    // The preference's default int serves as the input length limit; 0 or less
                    // applies no limit further down.
                    maxLength = preference.getDefaultInt();
                    str = preference.getDialogMessage();
                    title = preference.getTitle();

                    // password input with visibility toggle
                    if (preference.getPreferenceType() == 1) {
                        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    }
                }

                // A stored value is shown through toString; with no value or no preference the
                // field starts empty.
                inputEdit.setText((temp != null) ? temp.toString() : "");
                inputLayout.setContentDescription(title);

                // The message line is hidden when the preference has no dialog message, so no
                // empty gap remains.
                if (!TextUtils.isEmpty(str)) {
                    tv.setText(str);
                    tv.setVisibility(View.VISIBLE);
                }
                else
                    tv.setVisibility(View.GONE);

                builder.setTitle(title);
                // No listener is given here because onShow attaches one that closes only on
                // success.
                builder.setPositiveButton(R.string.act_ok, null);
                break;

            case "DlgRenameUser":

                // If no user comes back for this channel and user id, the field starts empty.
                // Names are capped at 32 characters below.
                user = model.getOrCreateUser(channelId, userId, false);
                inputEdit.setText((user != null) ? user.name : "");
                tv.setText(res.getString(R.string.dlg_user_rename));
                builder.setTitle(R.string.cap_user_rename);
                builder.setPositiveButton(R.string.act_ok, null);
                builder.setNeutralButton(R.string.act_restore_original_name, null);
                maxLength = 32;
                break;
        }

        // The length filter stops typing at the limit, e.g. with 32 the 33rd character is refused.
        if (maxLength > 0)
            inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        final Dialog dlg = builder.create();

        // The buttons are rewired in onShow because getButton returns them only once the dialog is
        // shown.
        dlg.setOnShowListener(this);
        dlg.setOnKeyListener(activity.getDialogKeyListener());

        return dlg;
    }

    /**
     * Only DlgRenameUser does more than dismiss. It resets the field to the user's original name
     * and keeps the dialog open, so the user can still confirm with OK or cancel.
     */
    void restoreOriginal() {

        boolean close;
        final SttViewModel model = SttViewModel.getInstance();

        if (model == null)
            return;

        try {

            close = true;

            switch (type) {
                case "DlgRenameUser":

                    close = false;
                    final SttViewModel.UserItem user = model.getOrCreateUser(channelId, userId, false);

                    if (user != null)
                        inputEdit.setText(user.originalName);

                    break;
            }

            if (close)
                dismiss();
        }
        catch (Exception ex) {
            MyApp.logError("SttMyDialogEdit", ex);
        }
    }

    /**
     * Returns true when the dialog was dismissed, or when an unexpected error was logged. Returns
     * false when the input was rejected or the activity or view model is missing. Validation
     * failures are thrown as exceptions whose resource message is shown on the input layout.
     */
    boolean applyInput() {

        boolean close;
        String tmp;
        Editable edt;
        ActivityMain activity;
        final SttViewModel model = SttViewModel.getInstance();

        if ((activity = ActivityMain.getInstance()) == null || model == null)
            return false;

        final Resources res = activity.getResources();
        close = false;

        try {

            switch (type) {
                case "DlgEditPref":

                    try {

                        edt = inputEdit.getText();

                        if (edt == null)
                            throw new Exception(res.getString(R.string.err_empty_value));

                        tmp = edt.toString().trim();
                        // The trimmed text is written back so the user sees exactly what was
                        // checked, e.g. "  Bob " becomes "Bob".
                        inputEdit.setText(tmp);

                        if (tmp.isEmpty())
                            throw new Exception(res.getString(R.string.err_empty_value));

                        // Name and User also go to the channel's credentials before the preference
                        // itself is updated.
                        if (prefKey.contentEquals("Name") || prefKey.contentEquals("User")) {

                            final SttViewModel.ChannelItem channel = model.getChannel(channelId);

                            if (channel != null)
                                channel.updateCredentials(prefKey, tmp);
                        }

                        if (preference != null) {

                            // A rejecting change listener makes break leave close false, so the
                            // dialog stays open and shows no error.
                            if (!preference.callChangeListener(tmp))
                                break;

                            preference.setValue(tmp);
                        }

                        close = true;
                    }
                    catch (Exception err) {
                        inputLayout.setError(err.getMessage());
                    }
                    break;

                case "DlgRenameUser":

                    try {

                        edt = inputEdit.getText();

                        if (edt == null)
                            throw new Exception(res.getString(R.string.err_empty_value));

                        tmp = edt.toString().trim();
                        inputEdit.setText(tmp);

                        if (tmp.isEmpty())
                            throw new Exception(res.getString(R.string.err_empty_value));

                        // If no user is found, the label update is skipped but the dialog still
                        // closes.
                        final SttViewModel.UserItem user = model.getOrCreateUser(channelId, userId, false);

                        if (user != null)
                            user.setLabel(tmp);

                        close = true;
                    }
                    catch (Exception err) {
                        inputLayout.setError(err.getMessage());
                    }
                    break;

                // Unknown modes have nothing to apply and just close.
                default:
                    close = true;
                    break;
            }

            if (!close)
                return false;

            dismiss();
        }
        catch (Exception ex) {
            // Unexpected errors are logged and reported as closed, so onEditorAction does not
            // bring the keyboard back.
            MyApp.logError("SttMyDialogEdit", ex);
            close = true;
        }

        return close;
    }

    /**
     * Receives clicks from the buttons wired in onShow: positive applies the input and neutral
     * restores the original name. Any other view is ignored.
     */
    @Override
    public void onClick(View v) {

        final Dialog d = getDialog();

        if (d == null)
            return;

        final AlertDialog dlg = (AlertDialog) d;
        final Button b_pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button b_neu = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);

        if (v.equals(b_pos)) {
            applyInput();
            return;
        }

        if (v.equals(b_neu))
            restoreOriginal();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        ActivityMain activity;

        // Only Done is consumed; other actions return false so the editor handles them. If the
        // input is rejected, the keyboard is shown again so the user can correct it with the error
        // visible.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            if (!applyInput()) {

                if ((activity = ActivityMain.getInstance()) != null)
                    activity.showSoftKeyboard(inputEdit);
            }

            return true;
        }

        return false;
    }

    /**
     * Replaces the default click handling of the positive and neutral buttons, which would dismiss
     * at once, then opens the keyboard on the field.
     */
    @Override
    public void onShow(DialogInterface dialog) {

        final Dialog d = getDialog();
        final ActivityMain activity;

        if (d != null) {

            final AlertDialog dlg = (AlertDialog) d;
            final Button b_pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button b_neu = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (b_pos != null)
                b_pos.setOnClickListener(this);

            if (b_neu != null)
                b_neu.setOnClickListener(this);
        }

        if ((activity = (ActivityMain) getActivity()) != null)
            activity.showSoftKeyboard(inputEdit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Read back by onCreateDialog after recreation.
        outState.putString("TYPE", type);
        outState.putString("PREF_KEY", prefKey);
        outState.putInt("CHANNEL_ID", channelId);
        outState.putInt("USER_ID", userId);

        super.onSaveInstanceState(outState);
    }
}
