/*
 * Shows a grid of color swatches and stores the tapped swatch's index as a channel's ColorIndex
 * option, as a settings preference value, or as both. The target comes from the PREF_KEY and
 * CHANNEL_ID arguments and is saved across recreation. onCreateDialog wires each swatch tagged
 * clr0 to clr11 to onClick, which maps the tag back to its index, stores it and dismisses.
 */
package com.sysaren.android.app.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

public class DialogColor extends MyDialogFragment implements View.OnClickListener {

    private int channelId;
    private String prefKey;
    private MyDialogPreference preference;

    public DialogColor() {

        super();

        channelId = 0;
        prefKey = null;
        preference = null;
    }

    static DialogColor newInstance(Bundle args) {
        DialogColor d = new DialogColor();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Resources res;
        View v;
        View item;
        String key;

        // Saved state takes precedence so a recreated dialog keeps its target; missing keys give
        // null and 0.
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

        preference = (MyDialogPreference) FragmentSettings.findPreferenceByKey(prefKey);
        final ActivityMain activity = (ActivityMain) getActivity();

        // Without the host activity no themed dialog can be built, so the base class dialog is
        // returned after logging.
        if (activity == null) {
            MyApp.logError("SttMyDialogColor", new Exception("DLG CLR 00"));
            return super.onCreateDialog(savedInstanceState);
        }

        res = activity.getResources();

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDialogTheme));

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.act_cancel, null);

        final LayoutInflater lInflater = activity.getLayoutInflater();

        builder.setTitle(res.getString(R.string.lbl_group_color));

        v = lInflater.inflate(R.layout.dlg_pref_color, null);
        builder.setView(v);

        ((TextView) v.findViewById(android.R.id.message)).
                setText(res.getText(R.string.dlg_group_color));

        // Swatches are looked up by tag, so any tag the layout lacks is skipped. The spoken label
        // is 1-based, e.g. tag clr0 is read as color 1.
        for (int i = 0; i < 12; i++) {

            key = "clr" + i;
            item = v.findViewWithTag(key);

            if (item != null) {
                item.setOnClickListener(this);
                item.setContentDescription(res.getString(R.string.str_color_n, i + 1));
            }
        }

        final Dialog dlg = builder.create();

        dlg.setOnKeyListener(activity.getDialogKeyListener());

        return dlg;
    }

    @Override
    public void onClick(View v) {

        try {

            final SttViewModel model = SttViewModel.getInstance();

            if (model == null)
                return;

            String tag, tmp;

            tag = v.getTag().toString();

            // Reverses the tagging above, e.g. tag clr7 gives index 7. A tag that matches none of
            // the twelve leaves the dialog open.
            for (int i = 0; i < 12; i++) {

                tmp = "clr" + i;

                if (tag.contentEquals(tmp)) {

                    // A channel id of 0 or less means no channel is updated.
                    if (channelId > 0) {

                        final SttViewModel.ChannelItem channel = model.getChannel(channelId);

                        if (channel != null)
                            channel.setChannelIntOption("ColorIndex", i);
                    }

                    // The preference stores the index as text, e.g. "7".
                    if (preference != null)
                        preference.setValue(String.valueOf(i));

                    dismiss();
                    break;
                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged and the dialog stays open, since dismiss is skipped.
            MyApp.logError("SttMyDialogColor", ex);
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
