package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group and general settings from their menu items, their editors, and the values after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
    }

    @Test
    public void groupSettingsReachTheCoreThroughTheirEditors() throws Exception {
        AppHost.start();
        Bundle b = new Bundle();
        b.putString("Name", "Crew");
        b.putString("User", "Ann");
        int id = MyApp.getService().createGroup(b);
        ActivityMain main = Screen.launch();

        assertTrue(main.handleMenuAction(R.id.action_channel_settings, id, 0));
        AppHost.await(() -> true);
        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof FragmentSettings);
        System.out.println("TEXTS " + Screen.texts(shown.getView()));

        // the list editor
        FragmentSettings.findPreferenceByKey("HistoryKeepDays").performClick();
        AppHost.await(() -> true);
        AlertDialog dlg = (AlertDialog) dialog(main).getDialog();
        dlg.getListView().performItemClick(null, 0, 0);
        AppHost.await(() -> true);
        SttChannel group = MyApp.getService().getGroup(id);
        System.out.println("KEEP " + group.getInt("HistoryKeepDays"));

        // edit: empty refused
        FragmentSettings.findPreferenceByKey("User").performClick();
        AppHost.await(() -> true);
        DialogFragment edit = dialog(main);
        AlertDialog ed = (AlertDialog) edit.getDialog();
        ((TextView) ed.findViewById(android.R.id.edit)).setText("  ");
        ed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
        System.out.println("ERR " + ((com.google.android.material.textfield.TextInputLayout) ed.findViewById(R.id.input_layout_edit)).getError() + " shown " + ed.isShowing());
        ((TextView) ed.findViewById(android.R.id.edit)).setText("Bob");
        ed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
        System.out.println("USER " + group.getValue("User") + " shown " + ed.isShowing());
        // color
        FragmentSettings.findPreferenceByKey("ColorIndex").performClick();
        AppHost.await(() -> true);
        AlertDialog cd = (AlertDialog) dialog(main).getDialog();
        cd.getWindow().getDecorView().findViewWithTag("clr5").performClick();
        AppHost.await(() -> true);
        System.out.println("COLOR " + group.getInt("ColorIndex"));
        System.out.println("TEXTS " + Screen.texts(main.getSupportFragmentManager().getPrimaryNavigationFragment().getView()));
        // sub screen Audio
        Preference audio = FragmentSettings.findPreferenceByKey("Audio");
        System.out.println("AUDIO " + audio + " vis " + audio.isVisible());
        audio.performClick();
        AppHost.await(() -> true);
        Fragment sub = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        System.out.println("SUB " + sub.getTag() + " " + Screen.texts(sub.getView()));
        FragmentSettings.findPreferenceByKey("FxEndIndex").performClick();
        AppHost.await(() -> true);
        ((AlertDialog) dialog(main).getDialog()).getListView().performItemClick(null, 4, 4);
        AppHost.await(() -> true);
        System.out.println("FXEND " + group.getInt("FxEndIndex"));
        main.onBackPressed();
        AppHost.await(() -> true);
        System.out.println("BACK " + main.getSupportFragmentManager().getPrimaryNavigationFragment().getTag());
    }

    @Test
    public void generalSettings() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.start();
        Bundle b = new Bundle();
        b.putString("Name", "Crew");
        b.putString("User", "Ann");
        int id = MyApp.getService().createGroup(b);
        ActivityMain main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_general_settings, 0, 0));
        AppHost.await(() -> true);
        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        System.out.println("GEN " + shown.getTag() + Screen.texts(shown.getView()));
        for (String key : new String[]{"OptAudioSettings", "OptUserInterface", "OptHardwareButtons", "OptBgProcess", "OptLinkedAccount"}) {
            Preference p = FragmentSettings.findPreferenceByKey(key);
            System.out.println("ROW " + key + " " + (p == null ? null : p.isVisible()));
            if (p == null) continue;
            p.performClick();
            AppHost.await(() -> true);
            Fragment sub = main.getSupportFragmentManager().getPrimaryNavigationFragment();
            System.out.println("SUB " + sub.getTag() + " " + Screen.texts(sub.getView()));
            if (key.equals("OptAudioSettings")) {
                FragmentSettings.findPreferenceByKey("OptSpeakerAlways").performClick();
                AppHost.await(() -> true);
                System.out.println("SPK " + MyApp.getService().getBoolParam("OptSpeakerAlways"));
            }
            if (key.equals("OptUserInterface")) {
                FragmentSettings.findPreferenceByKey("OptAutoCloseTimeout").performClick();
                AppHost.await(() -> true);
                ((AlertDialog) dialog(main).getDialog()).getListView().performItemClick(null, 2, 2);
                AppHost.await(() -> true);
                System.out.println("OPB " + MyApp.getService().getLongParam("OptAutoCloseTimeout"));
            }
            if (key.equals("OptHardwareButtons")) {
                for (String k2 : new String[]{"OptBluetoothButtons", "OptBuiltinButtons", "OptVolumeKeys"}) {
                    FragmentSettings.findPreferenceByKey(k2).performClick();
                    AppHost.await(() -> true);
                    Fragment sub2 = main.getSupportFragmentManager().getPrimaryNavigationFragment();
                    System.out.println("SUB2 " + sub2.getTag() + " " + Screen.texts(sub2.getView()));
                    main.onBackPressed();
                    AppHost.await(() -> true);
                }
            }
            main.onBackPressed();
            AppHost.await(() -> true);
        }
        AppHost.restart();
        System.out.println("AFTER " + MyApp.getService().getBoolParam("OptSpeakerAlways") + " " + MyApp.getService().getLongParam("OptAutoCloseTimeout"));
        Screen.close();
        main = Screen.launch();
        main.handleMenuAction(R.id.action_general_settings, 0, 0);
        AppHost.await(() -> true);
        FragmentSettings.findPreferenceByKey("OptUserInterface").performClick();
        AppHost.await(() -> true);
        Fragment sub = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        System.out.println("SUB " + sub.getTag() + " " + Screen.texts(sub.getView()));
    }

    private static DialogFragment dialog(ActivityMain main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) return (DialogFragment) f;
        return null;
    }
}
