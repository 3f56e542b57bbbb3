/*
 * Turns raw player values into the strings the controls show: title falls back to a fixed word,
 * clock splits milliseconds into hours, minutes and seconds, and durationLabel chooses between a
 * live marker, a dash, a countdown built on clock, or the plain duration. Every method is static
 * and keeps no state, so calls may come in any order.
 */
package com.zenretec.amazingplayer;

import java.util.Locale;

/** Text shown by the player controls: titles, clock times and the duration label. */
final class PlaybackUi {
    private static final String UNTITLED = "Video";

    private PlaybackUi() {}

    /** The title as given, or "Video" when it is missing or only whitespace. */
    static String title(CharSequence text) {
        if (text == null) return UNTITLED;
        String value = text.toString();
        // Only a trimmed copy is blank-checked; the returned value keeps its own spacing, so "
        // Clip " stays " Clip " while "   " becomes "Video".
        return value.trim().isEmpty() ? UNTITLED : value;
    }

    /** Formats a position as "mm:ss", or "h:mm:ss" from one hour up. */
    static String clock(long milliseconds) {
        // Negative values, including Media3's C.TIME_UNSET, are unknown and show as zero.
        if (milliseconds < 0) return "00:00";
        // Integer division drops the leftover milliseconds, so 59,999 ms shows as "00:59".
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long rest = seconds % 60;
        // For example, 65,000 ms is "01:05" and 3,723,000 ms is "1:02:03".
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.US, "%02d:%02d", minutes, rest);
    }

    /** The right-hand time label: "Live", a dash while unknown, time remaining or the duration. */
    static String durationLabel(long duration, long position, boolean showRemaining, boolean live) {
        if (live) return "Live";
        // The em dash matches the label's initial text before a duration is known.
        if (duration <= 0) return "\u2014";
        // Remaining time uses a real minus sign and never goes below zero. An unknown (negative)
        // position counts as the start.
        if (showRemaining) return "\u2212" + clock(Math.max(0, duration - Math.max(0, position)));
        return clock(duration);
    }
}
