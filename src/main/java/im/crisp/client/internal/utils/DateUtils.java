package im.crisp.client.internal.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * Same calendar day in the device time zone.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Two new instances, each in the current default time zone. Day of year alone would match
        // the same date in different years, so the year is compared too.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The sections of the message list that get no day separator: the intro placeholder before
     * every message, and the typing indicator after every message.
     */
    public static final Date PLACEHOLDER_DATE = ClientInfo.PLACEHOLDER_DATE;
    public static final Date TYPING_DATE = ClientInfo.TYPING_DATE;
}
