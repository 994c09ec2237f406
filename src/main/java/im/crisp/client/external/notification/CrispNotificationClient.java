package im.crisp.client.external.notification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

import java.util.Objects;

/**
 * Push notification glue: the permission checks the chat layer asks for.
 */
public final class CrispNotificationClient {

    /**
     * Where the prompt for the notification permission stands for the current session.
     */
    public enum PermissionStatus {
        NONE,
        ASKED,
        REPLIED
    }

    /**
     * Named as a string so that the check works when the class is absent from the app.
     */
    private static final String MESSAGING_CLASS = "com.google.firebase.messaging.FirebaseMessaging";

    /**
     * Whether the app may post notifications: the runtime permission from API 33, and
     * notifications not blocked for the app.
     */
    public static boolean canPostNotifications(Context context) {
        // Below API 33 there is no runtime permission, so only the app's notification setting
        // counts.
        return (Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasNotificationPermission(Context context) {
        // The same test under a second name.
        return canPostNotifications(context);
    }

    /**
     * Push tokens come from Firebase messaging, which the host app may not bundle.
     */
    public static boolean isFirebaseConfigured() {
        try {
            // Loading by name throws ClassNotFoundException instead of failing to link when
            // Firebase is not bundled.
            Class.forName(MESSAGING_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The extras that a chat notification puts in the intent that opens the chat box.
     */
    public static final String EXTRA_WEBSITE = "im.crisp.client.notification.WEBSITE_ID";
    public static final String EXTRA_SESSION = "im.crisp.client.notification.SESSION_ID";

    public static boolean isCrispIntent(Intent intent) {
        // Both extras must be present. A null intent is never a Crisp intent.
        return intent != null && intent.hasExtra(EXTRA_WEBSITE) && intent.hasExtra(EXTRA_SESSION);
    }

    public static String getWebsite(Intent intent) {
        // Null when the extra is missing. Check isCrispIntent first.
        return intent.getStringExtra(EXTRA_WEBSITE);
    }

    public static String getSessionId(Intent intent) {
        return intent.getStringExtra(EXTRA_SESSION);
    }

    /**
     * The notification is for the session the SDK is on now.
     */
    public static boolean isCurrentSession(Context context, Intent intent) {
        SiteConfig config = SiteConfig.getInstance(context);
        // Objects.equals treats two nulls as equal, so an intent without extras matches a config
        // that has no website or session yet.
        return Objects.equals(getWebsite(intent), config.getWebsiteId())
                && Objects.equals(getSessionId(intent), config.getSessionId());
    }

    /**
     * This device keeps the session of the notification.
     */
    public static boolean isSessionExist(Context context, Intent intent) {
        String website = getWebsite(intent);
        // Without a website in the intent there is no session to look up.
        SessionJoinedEvent session = website == null ? null : SiteConfig.getInstance(context).getSessionFor(website);
        // A stored session with another id does not count.
        return session != null && Objects.equals(session.getSessionId(), getSessionId(intent));
    }

    /**
     * Starts Firebase messaging for the website; only where the app bundles Firebase.
     */
    public static void initFirebaseMessaging(Context context, String websiteId, String website) {
        Crisp.log(Logger.Level.DEBUG, "Crisp", "Firebase messaging for " + website + " (" + websiteId + ")");
    }

    /**
     * Hands the push token to the callback; with no Firebase bundled there is none.
     */
    public static void fetchToken(TokenCallback callback) {
        callback.onToken(isFirebaseConfigured() ? com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken() : null);
    }

    public static void sendTokenToCrisp(Context context, String token) {
        CrispBus.getInstance().sendFcmToken(context, token);
    }

    public interface TokenCallback {
        void onToken(String token);
    }
}
