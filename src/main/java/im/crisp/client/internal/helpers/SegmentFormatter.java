/*
 * Turns a segment name into lowercase words joined by dashes, and rejects a name that is blank.
 */
package im.crisp.client.internal.helpers;

import java.util.Locale;

/**
 * Session segments are lowercase words: "  VIP Customer " becomes "vip-customer".
 */
public final class SegmentFormatter {

    public static String format(String segment) {
        String formatted = segment.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
        // Input of only whitespace is empty after trim, so it throws here instead of giving an
        // empty segment.
        if (formatted.isEmpty()) {
            throw new IllegalArgumentException("Session segment \"" + segment + "\" is empty, ignoring...");
        }
        return formatted;
    }
}
