/*
 * Turns playback times and byte counts into display text; formatMillis and formatSeconds share one
 * clamp-and-split helper, and the size methods fill a caller-supplied format string with
 * Formatter's file sizes.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for display.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up. Negative values show as "0:00".
     */
    public static String formatMillis(int millis) {
        // Integer division drops the sub-second part: 1999 ms shows as "0:01", and -500 ms already
        // becomes 0 before the clamp.
        return format(millis / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatSeconds(int seconds) {
        return format(seconds);
    }

    private static String format(int totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        // For 3725 s: hours 1, minutes 62 % 60 = 2, seconds 5, giving "1:02:05"; 125 s gives
        // "2:05".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fills format (two string arguments, such as downloading_x_of_y_bytesize) with the bytes done
     * and the total, each as a human-readable size such as "1.2 MB".
     */
    public static String formatProgress(Context context, long bytesDone, long bytesTotal,
                                        String format) {
        return String.format(format, Formatter.formatFileSize(context, bytesDone),
                Formatter.formatFileSize(context, bytesTotal));
    }

    /**
     * Fills format (one string argument, such as downloading_x_bytesize) with a human-readable
     * size.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count as a ProgressBar value: whole kilobytes (1024 bytes), capped at
     * Integer.MAX_VALUE. Scale the progress and the maximum with the same call.
     */
    public static int toProgressValue(long bytes) {
        // Negative counts become 0 before dividing; 1536 bytes gives 1, and a count past about two
        // terabytes is capped rather than overflowing the int.
        long kilobytes = Math.max(0L, bytes) / 1024L;
        return (int) Math.min(kilobytes, Integer.MAX_VALUE);
    }
}
