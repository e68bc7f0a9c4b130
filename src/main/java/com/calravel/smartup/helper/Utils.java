/*
 * Turns a millisecond count into an English remaining-time label built from at most its two
 * largest units.
 */
package com.calravel.smartup.helper;

import android.content.Context;

/**
 * Small formatting helpers.
 */
public class Utils {

    /**
     * Formats a download's remaining time, e.g. "1 h 2 min left", "3 min 4 s left" or "12 s left".
     * A negative (unknown) time gives "".
     */
    public static String getETAString(Context context, long etaInMilliSeconds) {
        if (etaInMilliSeconds < 0) {
            return "";
        }
        // Truncating division: 3725000 ms is 3725 s, giving 1 h and (3725 % 3600) / 60 = 2 min,
        // with the 5 s dropped; anything under 1000 ms gives "0 s left".
        long seconds = etaInMilliSeconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return hours + " h " + minutes + " min left";
        } else if (minutes > 0) {
            return minutes + " min " + seconds + " s left";
        } else {
            return seconds + " s left";
        }
    }
}
