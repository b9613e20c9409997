package com.misadex;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** 0 and negative values, such as -1 for an unknown position, give "0:00". */
    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
