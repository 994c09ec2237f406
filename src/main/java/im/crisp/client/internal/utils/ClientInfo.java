package im.crisp.client.internal.utils;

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
    public static final Date PLACEHOLDER_DATE = new Date(0);

    /**
     * Fingerprints from -10007 to -10001 are the SDK's own system messages (intro, contact request,
     * typing, game, feedback, notice, notification permission).
     */
    private static final long FIRST_RESERVED_FINGERPRINT = -10007L;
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
        return date.getTime() * 1000 + RANDOM.nextInt(1000);
    }
}
