/*
 * Builds the home list from the SCREENS array. Each class's title comes from a string resource
 * named after the class, and a tap starts the class at the same position.
 */
package com.mivorio.dev614087.app992844;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: lists the screens by their titles and opens the chosen one.
 */
public class HomeActivity extends MivorioActivity {

    static final Class<?>[] SCREENS = {Website750095.class, Audio550680.class, Audio550406.class, Audio550673.class};

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Looks up the string named <SimpleName>_activity_title, for example
            // Audio550680_activity_title. getIdentifier gives 0 when no such string exists, and
            // getString then throws Resources.NotFoundException.
            titles[i] = getString(getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The tapped position indexes both titles and SCREENS, so the two arrays must stay in the
        // same order.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
    }
}
