/*
 * Gives every screen the same creation order. The subclass's setContentView() hook runs first. The
 * toolbar becomes the action bar only when the layout has one and the subclass enables it. After
 * creation the theme's primary colour goes to onToolbarSwatchReady, and Up opens the first parent
 * class the subclass names.
 */
package com.mivorio.dev614087.app992844;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: sets the screen's layout, its toolbar and the Up navigation to the parent
 * named by getParentClassNamesArray().
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the theme of an activity is of the named kind, by the theme's resource name.
     */
    static class ThemeHelper {
        boolean isTheme(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                // The match is on part of the entry name, and only the entry name is lowercased,
                // so themeName must be lowercase: "dark" matches AppTheme_Dark. A theme id of 0
                // means the activity declares no theme of its own.
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(themeName);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // With the default empty array, Up falls through to the standard handling in
        // onOptionsItemSelected.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected void setContentView() {
    }

    /** Called with the toolbar's main and accent colours; -1 means none. */
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ignored) {
        // Ignores the inflater and the flag and defers to the standard menu creation.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup below returns
        // null.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // The Up arrow shows only when the subclass says a parent is reachable.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The toolbar's colours reach the screen once its onCreate has set up its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            TypedValue color = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
            // With resolveRefs true, data holds the final colour value; -1 tells the hook there is
            // no accent.
            onToolbarSwatchReady(color.data, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            // CLEAR_TOP returns to a running instance of the parent and closes the activities
            // above it. finish() removes this screen in case it was not among them.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
