package com.mivorio.dev614087.app1005583;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", e.g. 83500 gives "1:23". A negative
 * (unknown) time gives "0:00".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
