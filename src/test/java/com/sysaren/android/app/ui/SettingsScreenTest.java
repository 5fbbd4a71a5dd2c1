/*
 * Drives the settings screens through FragmentSettings' preferences. click looks a preference up
 * by key and clicks it, dialog returns the open DialogFragment, and screen asserts the tag of the
 * primary navigation fragment. The values chosen in the editors are checked in the core through
 * the service. Then AppHost.restart and a new launch check that they are shown again. Every helper
 * reads the main field, which is replaced after the restart.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.TwoStatePreference;

import com.google.android.material.textfield.TextInputLayout;
import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.ISttService;
import com.sysaren.android.app.core.SttChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group and general settings from their menu items, their editors, and their values after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ActivityMain main;

    @After
    public void tearDown() {
        Screen.close();
        AppHost.stop();
    }

    @Test
    public void groupSettingsReachTheCoreThroughTheEditorsAndComeBackAfterARestart() throws Exception {
        AppHost.start();
        Bundle b = new Bundle();
        b.putString("Name", "Crew");
        b.putString("User", "Ann");
        int id = MyApp.getService().createGroup(b);
        main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_channel_settings, id, 0));
        // The group's settings screen carries the tag Main.Settings, and its texts include the
        // user name given at creation.
        assertTrue(Screen.texts(screen("Main.Settings").getView()).contains("Ann"));

        // the list editor
        click("HistoryKeepDays");
        ((AlertDialog) dialog().getDialog()).getListView().performItemClick(null, 3, 3);
        // the text editor refuses an empty name with its message, then takes one
        click("User");
        AlertDialog edit = (AlertDialog) dialog().getDialog();
        ((TextView) edit.findViewById(android.R.id.edit)).setText("  ");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.err_empty_value), ((TextInputLayout) edit.findViewById(R.id.input_layout_edit)).getError());
        assertTrue(edit.isShowing());
        ((TextView) edit.findViewById(android.R.id.edit)).setText("Bob");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles so the dialog's dismissal is processed before isShowing is checked.
        AppHost.await(() -> true);
        assertFalse(edit.isShowing());
        // the colour editor
        click("ColorIndex");
        // The colour is picked by the view tag clr5, which the core later stores as ColorIndex 5.
        dialog().getDialog().getWindow().getDecorView().findViewWithTag("clr5").performClick();
        // the sub-screens
        click("HomeNets");
        screen("Main.Settings.HomeNets");
        // Back returns from HomeNets to Main.Settings so the Audio key can be found.
        main.onBackPressed();
        click("Audio");
        screen("Main.Settings.Audio");
        click("FxEndIndex");
        ((AlertDialog) dialog().getDialog()).getListView().performItemClick(null, 4, 4);
        AppHost.await(() -> true);

        SttChannel group = MyApp.getService().getGroup(id);
        assertEquals(2592000, group.getInt("HistoryKeepDays"));
        assertEquals("Bob", group.getValue("User"));
        assertEquals(5, group.getInt("ColorIndex"));
        assertEquals(4, group.getInt("FxEndIndex"));

        // The core restarts before the screen is closed and relaunched, so the new activity reads
        // values from the restarted core.
        AppHost.restart();
        Screen.close();
        main = Screen.launch();
        main.handleMenuAction(R.id.action_channel_settings, id, 0);
        assertTrue(Screen.texts(screen("Main.Settings").getView()).contains("Bob"));
        // The list preference holds its value as a string.
        assertEquals("2592000", ((MyListPreference) FragmentSettings.findPreferenceByKey("HistoryKeepDays")).getValue());
        assertEquals(5, MyApp.getService().getGroup(id).getInt("ColorIndex"));
    }

    @Test
    public void generalSettingsSubScreensReachTheCoreAndComeBackAfterARestart() throws Exception {
        AppHost.start();
        ISttService core = MyApp.getService();
        main = Screen.launch();
        assertTrue(main.handleMenuAction(R.id.action_general_settings, 0, 0));
        // Sub-screen tags follow the path of keys from Start.GeneralSettings, joined by dots.
        screen("Start.GeneralSettings");

        click("OptAudioSettings");
        screen("Start.GeneralSettings.OptAudioSettings");
        // A two-state preference toggles on click. The core later reads true, so it started off.
        click("OptSpeakerAlways");
        main.onBackPressed();
        click("OptUserInterface");
        click("OptAutoCloseTimeout");
        ((AlertDialog) dialog().getDialog()).getListView().performItemClick(null, 3, 3);
        AppHost.await(() -> true);
        main.onBackPressed();
        click("OptHardwareButtons");
        click("OptBuiltinButtons");
        screen("Start.GeneralSettings.OptHardwareButtons.OptBuiltinButtons");
        click("OptBuiltinButtonsEnabled");
        main.onBackPressed();
        click("OptBluetoothButtons");
        screen("Start.GeneralSettings.OptHardwareButtons.OptBluetoothButtons");
        // Each back pops one screen, so these two go from OptBluetoothButtons up through
        // OptHardwareButtons to the general screen.
        main.onBackPressed();
        main.onBackPressed();
        click("OptBgProcess");
        screen("Start.GeneralSettings.OptBgProcess");
        main.onBackPressed();
        // the linked account's screen opens from its menu item
        main.handleMenuAction(R.id.action_account_linking, 0, 0);
        screen("Start.GeneralSettings.OptLinkedAccount");

        assertTrue(core.getBoolParam("OptSpeakerAlways"));
        assertEquals(60000L, core.getLongParam("OptAutoCloseTimeout"));
        assertTrue(core.getBoolParam("OptBuiltinButtonsEnabled"));

        AppHost.restart();
        Screen.close();
        main = Screen.launch();
        main.handleMenuAction(R.id.action_general_settings, 0, 0);
        click("OptAudioSettings");
        assertTrue(((TwoStatePreference) FragmentSettings.findPreferenceByKey("OptSpeakerAlways")).isChecked());
        main.onBackPressed();
        click("OptUserInterface");
        assertEquals("60000", ((MyListPreference) FragmentSettings.findPreferenceByKey("OptAutoCloseTimeout")).getValue());
        // This one is checked in the core only; its screen isn't reopened after the restart.
        assertTrue(MyApp.getService().getBoolParam("OptBuiltinButtonsEnabled"));
    }

    /**
     * Settles before the lookup so a just-opened screen is in place, and after the click so the
     * dialog or sub-screen it opens exists.
     */
    private void click(String key) {
        AppHost.await(() -> true);
        FragmentSettings.findPreferenceByKey(key).performClick();
        AppHost.await(() -> true);
    }

    private Fragment screen(String tag) {
        AppHost.await(() -> true);
        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertEquals(tag, shown.getTag());
        return shown;
    }

    /**
     * Returns the first DialogFragment found, or null when none is open. Callers dereference the
     * result directly.
     */
    private DialogFragment dialog() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) return (DialogFragment) f;
        return null;
    }
}
