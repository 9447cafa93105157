/*
 * Turns a millisecond count into a "m:ss" string using whole minutes and seconds.
 */
package com.mivorio.dev614087.app992844;

import java.util.Locale;

/**
 * Shows a time given in milliseconds as minutes and seconds, "m:ss".
 */
public class TimeFormat {

    public static String format(int milliseconds) {
        // Integer division drops the partial second, so 125999 gives 125 seconds, which is "2:05".
        // Minutes are never folded into hours, so 3600000 gives "60:00". The US locale keeps the
        // digits ASCII.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
