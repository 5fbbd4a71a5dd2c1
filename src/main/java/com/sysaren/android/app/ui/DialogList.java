/*
 * Shows a single-choice list for a channel option or a settings option and stores the picked
 * value. For a channel (CHANNEL_ID above 0), PREF_KEY picks the string arrays and the title, and
 * the checked row follows the channel's current level. Otherwise the entries come from the list
 * preference found by that key. titles and values are parallel lists that share row indexes, and
 * onClick relies on this to map the tapped row to a value. That value is parsed as an int and
 * written to the channel, and also to the preference when its change listener accepts it.
 */
package com.sysaren.android.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DialogList extends MyDialogFragment implements DialogInterface.OnClickListener {

    private int channelId;
    private String prefKey;
    /**
     * Row labels, kept index-aligned with values, so any removal must touch both lists at the same
     * index.
     */
    private List titles;
    private List values;

    public DialogList() {

        super();

        channelId = 0;
        prefKey = null;
        // Start empty so both lists are never null before onCreateDialog loads them.
        titles = new ArrayList();
        values = new ArrayList();
    }

    static DialogList newInstance(Bundle args) {
        DialogList d = new DialogList();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MyListPreference pref;
        Resources res;
        int title, index, opt;
        String tmp;

        if (savedInstanceState != null) {
            prefKey = savedInstanceState.getString("PREF_KEY", null);
            channelId = savedInstanceState.getInt("CHANNEL_ID", 0);
        }
        else {

            final Bundle args = getArguments();

            if (args != null) {
                prefKey = args.getString("PREF_KEY", null);
                channelId = args.getInt("CHANNEL_ID", 0);
            }
        }

        // opt marks keys whose 0 entry depends on channel members; it is later reused to hold the
        // channel's level.
        title = opt = 0;
        int values_id = 0;
        int titles_id = 0;

        // The six Fx keys share one list and differ only in title. In preference mode these arrays
        // are replaced by the preference's own entries.
        switch(prefKey) {
            case "FxStartIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_start;
                break;
            case "FxEndIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_end;
                break;
            case "FxPrivStartIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_priv_start;
                break;
            case "FxPrivEndIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_priv_end;
                break;
            case "FxRecStartIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_rec_start;
                break;
            case "FxRecEndIndex":
                titles_id = R.array.FX_titles;
                values_id = R.array.FX_values;
                title = R.string.lbl_fx_rec_end;
                break;
            case "IgnoreSilentMode":
                title = R.string.lbl_ignore_silent_mode;
                values_id = R.array.QuickAnswer_values;
                titles_id = R.array.QuickAnswer_titles;
                opt = 1;
                break;
            case "IgnoreDnd":
                title = R.string.lbl_ignore_dnd;
                values_id = R.array.QuickAnswer_values;
                titles_id = R.array.QuickAnswer_titles;
                opt = 1;
                break;
            case "QuickAnswer":
                title = R.string.lbl_quick_answer;
                values_id = R.array.QuickAnswer_values;
                titles_id = R.array.QuickAnswer_titles;
                opt = 1;
                break;
            case "HistoryKeepDays":
                title = R.string.lbl_keep_history;
                values_id = R.array.HistoryKeep_values;
                titles_id = R.array.HistoryKeep_titles;
                break;
        }

        final SttViewModel model = SttViewModel.getInstance();
        final ActivityMain activity = (ActivityMain) getActivity();

        if (model == null || activity == null) {
            MyApp.logError("SttMyDialogList", new Exception("DLG LST 00"));
            return super.onCreateDialog(savedInstanceState);
        }

        res = activity.getResources();

        // Copied into LinkedList because Arrays.asList gives a fixed-size list and the member
        // check below removes rows.
        if (titles_id != 0) {
            titles = new LinkedList(Arrays.asList(res.getStringArray(titles_id)));
            values = new LinkedList(Arrays.asList(res.getStringArray(values_id)));
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDialogTheme));

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.act_cancel, null);

        pref = (MyListPreference) FragmentSettings.findPreferenceByKey(prefKey);
        index = 0;

        // Channel mode: the checked row is the one whose value equals the channel's permission
        // level as text.
        if (channelId > 0) {

            builder.setTitle(res.getString(title));

            final SttViewModel.ChannelItem channel = model.getChannel(channelId);

            if (channel != null) {

                if (opt == 1) {

                    final String[] users = channel.getChannelMembers();

                    // without members, the entry with value 0 is not offered
                    if (users == null || users.length <= 0) {
                        // Values are strings, so 0 is looked up as "0". Removing the same index
                        // from both lists keeps them aligned, e.g. values [0,1,2] with titles
                        // [a,b,c] become [1,2] and [b,c].
                        int tag0 = values.indexOf(Integer.toString(0));
                        if (tag0 >= 0) {
                            titles.remove(tag0);
                            values.remove(tag0);
                        }
                    }
                }

                // A negative level leaves index at 0. A level not found in values gives -1, and
                // then no row is checked.
                if ((opt = channel.getPermissionLevel(prefKey)) >= 0) {
                    tmp = String.valueOf(opt);
                    index = values.indexOf(tmp);
                }
            }
        }
        else {

            // Preference mode: if no preference is found, the lists stay as loaded above, no title
            // is set and index stays 0.
            if (pref != null) {
                builder.setTitle(pref.getTitle());
                titles = new LinkedList(Arrays.asList(pref.getEntries()));
                values = new LinkedList(Arrays.asList(pref.getEntryValues()));
                // Gives -1 when the current value matches no entry, which leaves no row checked.
                index = values.indexOf(pref.getValue());
            }
        }

        builder.setSingleChoiceItems((CharSequence[]) titles.toArray(new CharSequence[0]), index, this);

        final Dialog dlg = builder.create();

        dlg.setOnKeyListener(activity.getDialogKeyListener());

        return dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        try {

            final SttViewModel model = SttViewModel.getInstance();
            final ActivityMain activity = (ActivityMain) getActivity();

            if (model == null || activity == null)
                return;

            // which is the tapped row's index into values. A non-numeric value makes parseInt
            // throw; the error is logged and the dialog stays open.
            final String tag = values.get(which).toString();
            final int tmp = Integer.parseInt(tag);

            if (channelId > 0) {

                final SttViewModel.ChannelItem channel = model.getChannel(channelId);

                if (channel != null) {

                    // Only the listed keys are written to the channel; any other key goes only to
                    // the preference below.
                    switch (prefKey) {
                        case "HistoryKeepDays":
                        case "QuickAnswer":
                        case "IgnoreDnd":
                        case "IgnoreSilentMode":
                        case "FxStartIndex":
                        case "FxEndIndex":
                        case "FxPrivStartIndex":
                        case "FxPrivEndIndex":
                        case "FxRecStartIndex":
                        case "FxRecEndIndex":

                            channel.setChannelIntOption(prefKey, tmp);
                            break;
                    }
                }
            }

            final MyListPreference pref =
                    (MyListPreference) FragmentSettings.findPreferenceByKey(prefKey);

            if (pref != null) {

                // The preference keeps the string form. A rejected change is skipped, but the
                // dialog still closes.
                if (pref.callChangeListener(tag))
                    pref.setValue(tag);
            }

            dismiss();
        }
        catch (Exception ex) {
            MyApp.logError("SttMyDialogList", ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Read back by onCreateDialog after recreation.
        outState.putString("PREF_KEY", prefKey);
        outState.putInt("CHANNEL_ID", channelId);

        super.onSaveInstanceState(outState);
    }
}
