/*
 * Keeps one activity controller in a static field shared by the test helpers. launch sets it;
 * open, resume and background drive it; close destroys and clears it. So launch must come first,
 * and close belongs in each test's tearDown. texts and shown read the view tree for assertions and
 * printing.
 */
package com.sysaren.android.app.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysaren.android.app.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the UI as the launcher does, and reads what its screen shows. */
final class Screen {
    /**
     * Static, so it survives between tests unless close runs. A new launch replaces it without
     * destroying the earlier activity.
     */
    private static ActivityController<? extends ActivityMain> controller;

    private Screen() {}

    /** The launcher's intent, resolved through the manifest, started as the system would start it. */
    static ActivityMain launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match. An empty result throws IndexOutOfBoundsException, so the manifest
        // must declare a launcher activity for the package.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The class comes from the manifest entry, so the ActivityMain subclass declared there is
        // the one launched. asSubclass throws ClassCastException if that class isn't an
        // ActivityMain.
        Class<? extends ActivityMain> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(ActivityMain.class);
        controller = Robolectric.buildActivity(cls, intent).setup();
        // An always-true await is used throughout as a settle step after a lifecycle change or a
        // click.
        AppHost.await(() -> true);
        return controller.get();
    }

    /** An intent for the running activity (singleTask: it comes in through onNewIntent). */
    static void open(Intent intent) {
        controller.newIntent(intent);
        AppHost.await(() -> true);
    }

    /** The activity ends, and its view model with it (their statics outlive a test). */
    static void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** The activity goes to the background and comes back, as after another app's screen. */
    static void resume() {
        // Only pause and resume, with no stop and no saved state, unlike background.
        controller.pause().resume();
        AppHost.await(() -> true);
    }

    /** The activity goes to the background with its state saved, and comes back. */
    static void background() {
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        AppHost.await(() -> true);
    }

    /** The texts of the shown views, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view prunes its whole subtree, so hidden children are never collected even
        // if they are VISIBLE themselves. Empty texts are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Walks up through the parents until a parent isn't a View. It returns true only when v and
     * every ancestor are VISIBLE, and false for null.
     */
    static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.getVisibility() != View.VISIBLE) return false;
        return v != null;
    }
}
