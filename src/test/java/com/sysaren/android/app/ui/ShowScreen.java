/*
 * Starts the host, and creates a group first if the group property is set. It then launches the UI
 * and prints every non-empty visible text under a header with the primary fragment's tag. It is a
 * manual run, so it has no assertions and no tearDown.
 */
package com.sysaren.android.app.ui;

import android.os.Bundle;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): MyApp and MyService as the manifest wires them, then
 * ActivityMain from the launcher's intent; prints the texts the screen shows. With -Dgroup=NAME a
 * group of that name is created first, as the Create screen does. Not one of the tests (its name
 * matches none of surefire's patterns): mvn -B -ntp test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        AppHost.start();
        String group = System.getProperty("group");
        if (group != null) {
            Bundle settings = new Bundle();
            settings.putString("Name", group);
            // The user defaults to Me when the user property is unset.
            settings.putString("User", System.getProperty("user", "Me"));
            MyApp.getService().createGroup(settings);
        }
        ActivityMain main = Screen.launch();
        System.out.println("---- " + main.getSupportFragmentManager().getPrimaryNavigationFragment().getTag() + " ----");
        // Reads the whole decor view, so the action bar and the other window views are printed
        // along with the fragment's own texts.
        for (String text : Screen.texts(main.getWindow().getDecorView()))
            System.out.println(text);
    }
}
