/*
 * Sorts the device into phone or tablet by its smallest screen width, and picks the matching title
 * format for the app name.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;

/**
 * What kind of device the app runs on.
 */
public class DeviceInfo {

    static final int PHONE = 0;
    static final int TABLET = 1;

    public static int getDeviceType(Context context) {
        // 600dp or more counts as a tablet: a width of 599 gives PHONE and 600 gives TABLET.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? TABLET : PHONE;
    }

    /** The app on this kind of device, e.g. "Mivorio on my phone": what is listened to when no track is named. */
    public static String getTitle(Context context, int deviceType) {
        // Any value other than TABLET, including unknown ones, selects the phone title.
        return context.getString(deviceType == TABLET ? R.string.device_title_tablet : R.string.device_title_phone,
                context.getString(R.string.app_name));
    }
}
