package im.crisp.client.internal.utils;

import java.util.Locale;
import java.util.List;
import java.util.ArrayList;
import androidx.core.os.LocaleListCompat;
import android.content.Context;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.data.ChatMessage;

import java.security.SecureRandom;
import java.util.Date;

/**
 * What the client tells the server about itself, and the client-side rules on local messages.
 */
public final class ClientInfo {

    /**
     * The typing indicator sorts after every message, the intro placeholder before every message.
     */
    public static final Date TYPING_DATE = new Date(Long.MAX_VALUE);
    /**
     * Epoch 0 sorts before any real message date.
     */
    public static final Date PLACEHOLDER_DATE = new Date(0);

    /**
     * Fingerprints from -10007 to -10001 are the SDK's own system messages (intro, contact request,
     * typing, game, feedback, notice, notification permission).
     */
    private static final long FIRST_RESERVED_FINGERPRINT = -10007L;
    /**
     * Both bounds are inclusive, so seven fingerprints are reserved.
     */
    private static final long LAST_RESERVED_FINGERPRINT = -10001L;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The client identifier sent with the prelude request.
     */
    public static String get() {
        return "android-" + Crisp.getSDKVersion();
    }

    /**
     * A system message lives only on this device: it is never sent nor counted as unsent.
     */
    public static boolean isTransient(ChatMessage message) {
        long fingerprint = message.getFingerprint();
        return fingerprint >= FIRST_RESERVED_FINGERPRINT && fingerprint <= LAST_RESERVED_FINGERPRINT;
    }

    public static boolean isExcludedFromUnread(ChatMessage message) {
        return isTransient(message);
    }

    /**
     * The date in milliseconds with three random digits after it, so messages made in the same
     * millisecond get different fingerprints.
     */
    public static long fingerprintOf(Date date) {
        // For 1,700,000,000,000 ms this gives 1,700,000,000,000,000 to 1,700,000,000,000,999;
        // dates after 1970 stay positive, clear of the reserved negative range.
        return date.getTime() * 1000 + RANDOM.nextInt(1000);
    }

    /**
     * The device's languages, most wanted first; with shortOnly, as bare language codes.
     */
    public static List<String> getLanguages(boolean shortOnly) {
        List<String> languages = new ArrayList<>();
        LocaleListCompat locales = LocaleListCompat.getDefault();
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            // toLanguageTag gives tags such as "en-US", getLanguage just "en".
            languages.add(shortOnly ? locale.getLanguage() : locale.toLanguageTag());
        }
        return languages;
    }

    /**
     * The host app's name, as it tells the visitor who asks for a permission.
     */
    public static String getName(Context context) {
        // loadLabel falls back to the package name when the app sets no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The authority of the SDK's file provider in the host app.
     */
    public static String getAuthority(Context context) {
        // Built from the host's package name, so two apps that embed the SDK never claim the same
        // authority.
        return context.getPackageName() + ".im.crisp.client.fileprovider";
    }
}
