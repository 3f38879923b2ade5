package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats playback times ("m:ss", or "h:mm:ss" from an hour on) and download sizes. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds; a negative one gives "0:00". */
    public static String formatTime(int milliseconds) {
        return formatDuration(Math.max(milliseconds, 0) / 1000);
    }

    /** A duration in seconds. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills the format's two places with the bytes done and the total, as short sizes. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills the format's one place with the bytes done, as a short size. */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in KiB, so that a file's size fits the int of a ProgressBar. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
