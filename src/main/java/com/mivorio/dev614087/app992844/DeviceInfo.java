package com.mivorio.dev614087.app992844;

import android.content.Context;

/**
 * What kind of device the app runs on.
 */
public class DeviceInfo {

    static final int PHONE = 0;
    static final int TABLET = 1;

    public static int getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? TABLET : PHONE;
    }
}
