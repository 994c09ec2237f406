package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import im.crisp.client.external.notification.CrispNotificationClient;

import org.robolectric.RuntimeEnvironment;

/**
 * The console's commands for what the screen commands do not print: the system's part for the
 * chat box's links, web pages and notifications.
 * <pre>
 *   web                              prints the page each shown WebView of the foreground activity loads
 *   intents                          prints the activities the app started since the last call (links it opened),
 *                                    and the downloads it asked for
 *   notification &lt;website&gt; &lt;session&gt;  taps a chat notification of that session: the foreground
 *                                    activity gets its intent
 *   grant &lt;permission&gt;               the user allows android.permission.&lt;permission&gt;
 * </pre>
 */
final class HelpdeskCommands {

    /** The download requests already printed. */
    private static final java.util.Set<Long> DOWNLOADS = new java.util.HashSet<>();

    static void run(AndroidHost host, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        host.run(500);
        Activity activity = ScreenCommands.foreground(host);
        if (words[0].equals("web")) {
            web(activity.getWindow().getDecorView());
        } else if (words[0].equals("intents")) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("started " + intent.getAction() + " " + intent.getDataString());
            }
            org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
            for (long id = 0; id <= downloads.getRequestCount(); id++) {
                android.app.DownloadManager.Request request = downloads.getRequest(id);
                if (request != null && DOWNLOADS.add(id)) System.out.println("download " + shadowOf(request).getUri());
            }
        } else if (words[0].equals("notification") && words.length == 3) {
            Intent intent = new Intent(activity, activity.getClass())
                    .putExtra(CrispNotificationClient.EXTRA_WEBSITE, words[1])
                    .putExtra(CrispNotificationClient.EXTRA_SESSION, words[2]);
            // The intent goes straight to the foreground activity's onNewIntent, where the system
            // would route a notification tap.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
            host.run(500);
            System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : " stays"));
        } else if (words[0].equals("grant") && words.length == 2) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + words[1]);
        } else {
            System.out.println("? web | intents | notification <website> <session> | grant <permission>");
        }
    }

    private static void web(View view) {
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            System.out.println("web " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            web(((ViewGroup) view).getChildAt(i));
        }
    }
}
