package im.crisp.client.internal.utils;

import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;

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
            return null;
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }
}
