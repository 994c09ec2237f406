package im.crisp.client.external.notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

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

    private static final String MESSAGING_CLASS = "com.google.firebase.messaging.FirebaseMessaging";

    /**
     * Whether the app may post notifications: the runtime permission from API 33, and
     * notifications not blocked for the app.
     */
    public static boolean canPostNotifications(Context context) {
        return (Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasNotificationPermission(Context context) {
        return canPostNotifications(context);
    }

    /**
     * Push tokens come from Firebase messaging, which the host app may not bundle.
     */
    public static boolean isFirebaseConfigured() {
        try {
            Class.forName(MESSAGING_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
