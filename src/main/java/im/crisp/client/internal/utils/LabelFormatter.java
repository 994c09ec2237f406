package im.crisp.client.internal.utils;

import im.crisp.client.R;
import android.content.Context;
import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Checks and parses the user labels given to Crisp.
 */
public final class LabelFormatter {

    /**
     * Returns null when the string is not a URL.
     */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // An unknown protocol is refused the same way as bad syntax. Nothing is fetched.
            return null;
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Message text as it is sent: without the blank lines and spaces around it.
     */
    public static String format(String text) {
        // Throws on null. Only the ends are trimmed; blank lines inside the text stay.
        return text.trim();
    }

    /**
     * An operator's name, or a generic label for an operator without one.
     */
    public static String formatNickname(Context context, String nickname) {
        // A blank name such as "  " also gets the default label, and a given name is trimmed.
        return nickname != null && !nickname.trim().isEmpty()
                ? nickname.trim()
                : context.getString(R.string.crisp_sdk_chat_chat_message_operator_default);
    }

    /**
     * A status label with its first letter in capitals.
     */
    public static String formatLabel(String label) {
        // Null and "" come back unchanged. toUpperCase uses the default locale, so the result can
        // differ by device language.
        return label == null || label.isEmpty() ? label : label.substring(0, 1).toUpperCase() + label.substring(1);
    }

    /**
     * A duration in seconds as minutes and seconds, such as 1:05.
     */
    public static String formatDuration(long seconds) {
        // 65 gives 1:05 and 3600 gives 60:00, since hours are not split out. Locale.ROOT keeps the
        // digits ASCII.
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
