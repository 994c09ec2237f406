package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** API 26 calls, kept apart so that older devices never load them. */
public final class ApiCompat {

    /** The id of the app's notification channel for the VPN status. */
    public static final String CHANNEL_ID = "vpn_status";

    private ApiCompat() {
    }

    /**
     * Requires API 26. The started service must then call startForeground within the system's time
     * limit.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel getNotificationChannel(NotificationManager manager) {
        // Null until the channel has been created.
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static String prepareChannel() {
        return CHANNEL_ID;
    }

    /** A quiet channel: the status notification is ongoing and updated every second. */
    public static NotificationChannel createNotificationChannel(String name) {
        // IMPORTANCE_LOW posts without sound, so the per-second updates make no noise.
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        // Notifications built here go to CHANNEL_ID. On API 26 and up they are not shown unless
        // that channel exists.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
