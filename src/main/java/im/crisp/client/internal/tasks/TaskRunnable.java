package im.crisp.client.internal.tasks;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.webkit.WebView;

import la.x0_2;

/**
 * Stores one of three deferred tasks in shared fields so a single Runnable type can carry them.
 * The constructor used sets kind, and kind fixes how run() casts first, second and third.
 */
final public class TaskRunnable implements Runnable {
    // Selects which of the tasks below run() performs
    public final int kind;
    public final boolean flag;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(boolean flag, TaskTarget target, im.crisp.client.internal.listeners.Callbacks.Listener listener, androidx.fragment.app.n0_2 host) {
        kind = 0;
        this.flag = flag;
        first = target;
        second = listener;
        third = host;
    }

    public TaskRunnable(x0_2 client, WebView webView, String url, boolean isReload) {
        kind = 1;
        first = client;
        second = webView;
        third = url;
        flag = isReload;
    }

    public TaskRunnable(Context context, boolean register, r1.z_2 player, s1.j_2 playerId) {
        kind = 2;
        first = context;
        flag = register;
        second = player;
        third = playerId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TaskHandler.handle(flag, (TaskTarget) first, (im.crisp.client.internal.listeners.Callbacks.Listener) second, (androidx.fragment.app.n0_2) third);
                return;

            case 1:
                x0_2 client = (x0_2) first;
                WebView webView = (WebView) second;
                String url = (String) third;
                boolean isReload = flag;
                la.m_2 api = client.a;
                dc.i callback = new dc.i(4);
                api.getClass();
                webView.getClass();
                url.getClass();
                c6.c_2 registrar = api.a;
                registrar.getClass();
                // When the client is not registered with the instance manager, the error object is
                // built but neither thrown nor sent, and the history update is dropped.
                if (!((la.c_2) registrar.b).d(client)) {
                    new la.a_2("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.", "");
                    return;
                }
                ea.g_2 messenger = (ea.g_2) registrar.a;
                ea.k_2 codec = registrar.w();
                com.google.firebase.messaging.v_2 channel = new com.google.firebase.messaging.v_2(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec, null);
                // Sends client, view, url and the reload flag over the named channel. The channel
                // name must match the receiving side exactly.
                channel.A(lb.h_2.w(client, webView, url, isReload), new la.i0_2(5, callback));
                return;

            default:
                Context context = (Context) first;
                boolean register = flag;
                r1.z_2 player = (r1.z_2) second;
                s1.j_2 playerId = (s1.j_2) third;
                // The service can be missing, so a null manager skips all registration below after
                // logging.
                MediaMetricsManager mediaMetricsManager = (MediaMetricsManager) context.getSystemService("media_metrics");
                s1.i metricsListener = mediaMetricsManager == null ? null : new s1.i(context, mediaMetricsManager.createPlaybackSession());
                if (metricsListener == null) {
                    n1.a_2.w("ExoPlayerImpl", "MediaMetricsService unavailable.");
                    return;
                }
                // When register is false, the listener is not added to the player's collector, but
                // the session id is still recorded below.
                if (register) {
                    s1.d_2 collector = player.s;
                    collector.getClass();
                    collector.f.a(metricsListener);
                }
                LogSessionId sessionId = metricsListener.d.getSessionId();
                // The lock on playerId guards the stored session id against concurrent readers.
                synchronized (playerId) {
                    ja.y_2 holder = playerId.b;
                    holder.getClass();
                    LogSessionId logSessionId = (LogSessionId) holder.a;
                    LogSessionId noneId = LogSessionId.LOG_SESSION_ID_NONE;
                    n1.a_2.i(s1.h_2.z(logSessionId));
                    holder.a = sessionId;
                }
        }
    }
}
