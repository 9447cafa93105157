/*
 * Lets screens ask for a content ad and report a restart, yet no ad ever appears: loading only
 * empties the given container, and a restart does nothing.
 */
package com.mivorio.dev614087.app992844;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads no ad and leaves the container empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** A screen comes back into view: there is no ad to reload. */
    public static void onRestart() {
    }
}
