/*
 * Starts the app through the launch intent the package manager gives for its own package, checks
 * that the home screen's list opens the website screen, and checks that Up goes back. The screen's
 * title and every list entry are printed to standard output for a reader of the test log. Each
 * opened activity is built separately from the intent that the previous screen recorded, because
 * Robolectric only records started activities and does not run them.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Starts the app from its launcher, as a user does, and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherListsTheScreensAndOpensThem() throws ClassNotFoundException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launcher activity's class is taken from the intent and must be a MivorioActivity.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MivorioActivity.class), launch).setup();
        MivorioActivity home = (MivorioActivity) controller.get();
        ListView list = (ListView) home.findViewById(R.id.list);
        System.out.println("Screen: " + home.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        // The list is checked against the resolved title string, so it holds plain strings in the
        // order shown.
        assertEquals(home.getString(R.string.Website750095_activity_title), list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        // The click only records the start, so the intent is read back and built into
        // Website750095 below.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website750095.class.getName(), opened.getComponent().getClassName());

        Website750095 web = Robolectric.buildActivity(Website750095.class, opened).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webView1);
        // The page comes from the app's assets, under a folder named after the screen.
        assertEquals("file:///android_asset/Website750095/index.html", shadowOf(webView).getLastLoadedUrl());

        MenuItem up = new RoboMenuItem(android.R.id.home);
        // Up is handled in onOptionsItemSelected by starting the home activity and finishing the
        // web screen.
        assertTrue(web.onOptionsItemSelected(up));
        assertEquals(home.getClass().getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
