/*
 * Truncates to whole seconds, so 61500 gives "1:01" and 3600000 gives "60:00"; minutes never roll
 * over into hours.
 */
package com.obvavik.samiyusuf;

import java.util.Locale;

/**
 * Playback times as "m:ss".
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
