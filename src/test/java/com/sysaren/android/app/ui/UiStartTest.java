/*
 * Checks under Robolectric which page ActivityMain shows first after the app host starts. With no
 * group created, it must show FragmentStart with its slides and its create and join buttons. With
 * a group stored, it must show FragmentMain opened on that group's channel page. Each test starts
 * the host itself and launches the screen through Screen, and tearDown closes both after every
 * test. The second test creates the group through MyApp's service and restarts the host before
 * launching, so the group must come back from the database.
 */
package com.sysaren.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The UI's start from the launcher, with MyApp and MyService as the manifest wires them. */
@RunWith(RobolectricTestRunner.class)
public class UiStartTest {
    @After
    public void tearDown() {
        // Runs after every test, failing ones too, and closes the screen before it stops the host
        // the screen ran on.
        Screen.close();
        AppHost.stop();
    }

    @Test
    public void firstStartWithoutGroupsShowsTheStartSlidesWithCreateAndJoin() throws Exception {
        AppHost.start();
        ActivityMain main = Screen.launch();

        // The page on show is taken to be the fragment manager's primary navigation fragment.
        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof FragmentStart);
        Resources res = main.getResources();
        List<String> texts = Screen.texts(shown.getView());
        assertTrue(texts.contains(res.getString(R.string.txt_start_slide1)));
        assertTrue(texts.contains(res.getString(R.string.txt_start_slide4)));
        assertTrue(Screen.shown(shown.getView().findViewById(R.id.btn_create)));
        assertTrue(Screen.shown(shown.getView().findViewById(R.id.btn_join)));
    }

    @Test
    public void aGroupInTheDatabaseOpensMainOnItsPage() throws Exception {
        AppHost.start();
        Bundle settings = new Bundle();
        settings.putString("Name", "Crew");
        settings.putString("User", "Ann");
        // A positive answer counts as a created group, and its Name is the title checked on the
        // page below.
        assertTrue(MyApp.getService().createGroup(settings) > 0);
        // the service starts again and finds the group in its database
        AppHost.restart();
        ActivityMain main = Screen.launch();

        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof FragmentMain);
        FragmentChannel page = ((FragmentMain) shown).getChannelFragment();
        assertNotNull(page);
        assertEquals("Crew", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
        View members = page.getView().findViewById(R.id.my_list);
        assertTrue(Screen.shown(members));
        assertTrue(Screen.texts(members).contains(main.getString(R.string.txt_no_users_in_group)));
        // The floating button is only checked to exist, not to be shown.
        assertNotNull(shown.getView().findViewById(R.id.fab));
    }
}
