package im.crisp.client.internal.utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * The label of a day separator in the message list.
 */
public final class DateFormatter {

    public static String format(Date date) {
        // Uses the default locale and time zone at the time of each call.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
