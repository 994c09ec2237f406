package app.tasks;

import a3.e_2;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import androidx.fragment.app.s0_2;

import app.tasks.c0_2;
import app.tasks.p_2;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.MainActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import d2.g0;

import im.crisp.client.external.ChatActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import k1.o0_2;
import k1.x0_2;

import webview.i0_2;
import webview.m0_2;

import r1.a1_2;
import r1.f_2;
import r1.w0;

/**
 * One runnable type for many small tasks. kind selects the branch, target and argument are cast to
 * whatever that branch expects (a mismatch throws ClassCastException), and kinds above 28 take the
 * default branch.
 */
public final class ReplyRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public ReplyRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Default network code; subtypes not listed in kind 18 keep it.
        int networkType = 6;
        // Cleared in kind 21 when the playback position did not jump.
        boolean discontinuity = true;
        switch (kind) {
            case 0:
                p_2._access$addObserverForBackInvoker((s0_2) this.target, (c0_2) this.argument);
                return;
            case 1:
                ((com.google.firebase.messaging.k_2) this.target).a((Intent) this.argument);
                return;
            case 2:
                {
                    FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                    x6.i taskSource = (x6.i) this.argument;
                    // Any exception from the producer fails the task instead of escaping this
                    // runnable.
                    try {
                        taskSource.a(firebaseMessaging.a());
                        return;
                    } catch (Exception e) {
                        taskSource.a.j(e);
                        return;
                    }
                }
            case 3:
                {
                    com.google.firebase.messaging.q_2 source = (com.google.firebase.messaging.q_2) this.target;
                    x6.i taskSource = (x6.i) this.argument;
                    // As in kind 2, failures go to the task.
                    try {
                        taskSource.a(source.a());
                        return;
                    } catch (Exception e) {
                        taskSource.a.j(e);
                        return;
                    }
                }
            case 4:
                {
                    g0 dispatcher = (g0) this.target;
                    x0_2 videoSize = (x0_2) this.argument;
                    r1.w_2 listener = dispatcher.b;
                    String tag = n1.z_2.a;
                    listener.a.m.e(25, new r1.u_2(videoSize));
                    return;
                }
            case 5:
                {
                    g0 dispatcher = (g0) this.target;
                    f_2 counters = (f_2) this.argument;
                    // Entering and leaving the counters' monitor makes writes made under that lock
                    // by other threads visible before the counters are passed on.
                    synchronized (counters) {
                    }
                    r1.w_2 listener = dispatcher.b;
                    String tag = n1.z_2.a;
                    s1.d_2 analytics = listener.a.s;
                    s1.a_2 eventTime = analytics.h((y1.b0_2) analytics.d.f);
                    analytics.k(eventTime, 1020, new la.b0_2(eventTime, counters, 29));
                    return;
                }
            case 6:
                {
                    h.q_2 executor = (h.q_2) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    // The finally block makes executor.a() run even when the task throws.
                    try {
                        runnable.run();
                    } finally {
                        executor.a();
                    }
                    return;
                }
            case 7:
                ((h0.b_2) this.target).k((Typeface) this.argument);
                return;
            case 8:
                ChatActivity.e((ChatActivity) this.target, (Intent) this.argument);
                return;
            case 9:
                {
                    Context context = (Context) this.target;
                    n1.e_2 callback = (n1.e_2) this.argument;
                    // Stored before the callback runs so the callback can read it.
                    l1.c_2.a_5 = (AudioManager) context.getSystemService("audio");
                    callback.c();
                    return;
                }
            case 10:
                {
                    wb.l_2 sink = (wb.l_2) this.target;
                    Object event = this.argument;
                    LumiVpnService instance = LumiVpnService.instance;
                    sink.a(event);
                    return;
                }
            case 11:
                {
                    da.k_2 result = (da.k_2) this.target;
                    String value = (String) this.argument;
                    int flag = MainActivity.defaultFlag;
                    // Any failure while sending the reply is swallowed, so this runnable never
                    // throws.
                    try {
                        result.d(value);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
            case 12:
                {
                    da.k_2 result = (da.k_2) this.target;
                    HashMap value = (HashMap) this.argument;
                    int flag = MainActivity.defaultFlag;
                    // Same as kind 11.
                    try {
                        result.d(value);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
            case 13:
                {
                    la.s_2 channel = (la.s_2) this.target;
                    String message = (String) this.argument;
                    la.m_2 api = channel.b;
                    dc.i reply = new dc.i(2);
                    c6.c_2 registrar = api.a;
                    // The message is sent on the named channel only when the channel is known to
                    // the instance manager.
                    if (!((la.c_2) registrar.b).d(channel)) {
                        new la.a_2("missing-instance-error",
                                "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        ea.g_2 messenger = (ea.g_2) registrar.a;
                        ea.k_2 codec = registrar.w();
                        new com.google.firebase.messaging.v_2(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null)
                                .A(lb.h_2.w(channel, message), new l5.r_2(6, reply));
                    }
                    return;
                }
            case 14:
                {
                    m8.p_2 deferred = (m8.p_2) this.target;
                    x8.a_2 provider = (x8.a_2) this.argument;
                    // A provider can be supplied once. b holds the sentinel m8.p_2.d until then,
                    // and any later call is rejected.
                    if (deferred.b == m8.p_2.d) {
                        i0_2 handler;
                        synchronized (deferred) {
                            // The handler is taken and the provider stored under the lock, so
                            // concurrent calls see one consistent state.
                            handler = deferred.a;
                            deferred.a = null;
                            deferred.b = provider;
                        }
                        // Throws NullPointerException when no handler was set.
                        handler.getClass();
                    } else {
                        e_2.p("provide() can be called only once.");
                    }
                    return;
                }
            case 15:
                {
                    m8.o pending = (m8.o) this.target;
                    x8.a_2 provider = (x8.a_2) this.argument;
                    synchronized (pending) {
                        // Until b exists, providers are queued in a. After that, each one is
                        // resolved at once and its value is added to b.
                        if (pending.b == null) {
                            pending.a.add(provider);
                        } else {
                            pending.b.add(provider.get());
                        }
                    }
                    return;
                }
            case 16:
                {
                    androidx.recyclerview.widget.b_2 state = (androidx.recyclerview.widget.b_2) this.target;
                    // The new state is stored even when the notification below is skipped.
                    Object updated = state.f = ((m0_2) this.argument).apply(state.f);
                    n1.b_2 notifier = new n1.b_2(state, updated, 1);
                    n1.v_2 handler = (n1.v_2) state.c;
                    // Only posts while the handler's thread is still running.
                    if (handler.a.getLooper().getThread().isAlive()) {
                        handler.c(notifier);
                    }
                    return;
                }
            case 17:
                {
                    n1.q_2 observer = (n1.q_2) this.target;
                    Context context = (Context) this.argument;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    // Listens for connectivity broadcasts through a receiver that holds the
                    // observer.
                    context.registerReceiver(new h.c0_2(2, observer), filter);
                    return;
                }
            case 18:
                {
                    h.c0_2 receiver = (h.c0_2) this.target;
                    Context context = (Context) this.argument;
                    n1.q_2 observer = (n1.q_2) receiver.b;
                    // Maps the active network to a code. A missing manager, a SecurityException or
                    // a subtype left unresolved gives 0, and a disconnected or absent network
                    // gives 1.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                    resolved: {
                        // Leaving this block without a result yields type 0.
                        noNetworkInfo: {
                            if (connectivityManager != null) {
                                NetworkInfo activeNetworkInfo;
                                try {
                                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                } catch (SecurityException e) {
                                    break noNetworkInfo;
                                }
                                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                    networkType = 1;
                                    break resolved;
                                }
                                int type = activeNetworkInfo.getType();
                                // Mobile types 0, 4 and 5 fall through to the subtype switch.
                                // Wi-Fi gives 2, WiMAX 5, Ethernet 7 and anything else 8.
                                if (type != 0) {
                                    if (type == 1) {
                                        networkType = 2;
                                        break resolved;
                                    }
                                    if (type != 4 && type != 5) {
                                        if (type != 6) {
                                            if (type != 9) {
                                                networkType = 8;
                                                break resolved;
                                            }
                                            networkType = 7;
                                            break resolved;
                                        }
                                        networkType = 5;
                                        break resolved;
                                    }
                                }
                                // Subtypes are TelephonyManager network types. GPRS and EDGE give
                                // 3, the 3G family 4, LTE 5, IWLAN 2, and NR 9 on API 29 and up.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break resolved;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break resolved;
                                    case 13:
                                        networkType = 5;
                                        break resolved;
                                    case 18:
                                        networkType = 2;
                                        break resolved;
                                    case 20:
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            networkType = 9;
                                            break resolved;
                                        }
                                        // Below API 29, NR leaves the switch and ends at 0.
                                        break;
                                    // Unlisted subtypes keep the default 6.
                                    default:
                                        break resolved;
                                }
                            }
                        }
                        networkType = 0;
                    }
                    // On API 31 and up, result 5 is not reported here. A telephony callback built
                    // from the observer is registered on observer.a and then unregistered.
                    if (Build.VERSION.SDK_INT < 31 || networkType != 5) {
                        observer.c(networkType);
                    } else {
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                            telephonyManager.getClass();
                            n1.o callback = new n1.o(observer);
                            telephonyManager.registerTelephonyCallback(observer.a, callback);
                            telephonyManager.unregisterTelephonyCallback(callback);
                        } catch (RuntimeException ignored) {
                            // Any RuntimeException from the telephony calls falls back to
                            // reporting 5.
                            observer.c(5);
                        }
                    }
                    return;
                }
            case 19:
                {
                    n8.a_2 factory = (n8.a_2) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    // Applied to the current thread before the task, so the task runs with the
                    // factory's priority and StrictMode policy.
                    android.os.Process.setThreadPriority(factory.c);
                    StrictMode.ThreadPolicy threadPolicy = factory.d;
                    if (threadPolicy != null) {
                        StrictMode.setThreadPolicy(threadPolicy);
                    }
                    runnable.run();
                    return;
                }
            case 20:
                {
                    Callable callable = (Callable) this.target;
                    ja.y_2 completer = (ja.y_2) this.argument;
                    try {
                        Object call = callable.call();
                        n8.i future = (n8.i) completer.a;
                        // A null result is replaced by the sentinel u.h_2.g, because the
                        // compare-and-set below treats null as "no value yet".
                        Object value = call == null ? u.h_2.g : call;
                        // Set only if the future holds no value yet, and u.h_2.c runs only when
                        // the set succeeds.
                        if (u.h_2.f.e(future, null, value)) {
                            u.h_2.c(future);
                        }
                    } catch (Exception e) {
                        // Exceptions from the callable are handed to the completer instead of
                        // escaping.
                        completer.z(e);
                    }
                    return;
                }
            case 21:
                {
                    r1.z_2 player = (r1.z_2) this.target;
                    m3.w_2 update = (m3.w_2) this.argument;
                    // Counts down pending operations by b, and the rest runs only once the count
                    // reaches 0.
                    int pendingOperations = player.D - update.b;
                    player.D = pendingOperations;
                    if (update.c) {
                        player.E = update.d;
                        player.F = true;
                    }
                    if (pendingOperations == 0) {
                        o0_2 timeline = ((w0) update.e).a;
                        // Going from a non-empty to an empty timeline resets X to -1 and Y to 0.
                        if (!player.W.a.p() && timeline.p()) {
                            player.X = -1;
                            player.Y = 0L;
                        }
                        if (!timeline.p()) {
                            List asList = Arrays.asList(((a1_2) timeline).h);
                            boolean sizesMatch = asList.size() == player.p.size();
                            // Entries are assigned by index, so the timeline must list exactly one
                            // entry per item in p.
                            n1.a_2.i(sizesMatch);
                            for (int i = 0; i < asList.size(); i++) {
                                ((r1.y_2) player.p.get(i)).b = (o0_2) asList.get(i);
                            }
                        }
                        // -9223372036854775807 is Long.MIN_VALUE + 1, kept when no discontinuity
                        // position applies.
                        long discontinuityPosition = -9223372036854775807L;
                        if (player.F) {
                            // The same period and position as the current state mean there is no
                            // discontinuity.
                            if (((w0) update.e).b.equals(player.W.b) && ((w0) update.e).d == player.W.s) {
                                discontinuity = false;
                            }
                            if (discontinuity) {
                                if (!timeline.p() && !((w0) update.e).b.b()) {
                                    w0 info = (w0) update.e;
                                    y1.b0_2 periodId = info.b;
                                    long positionUs = info.d;
                                    Object periodUid = periodId.a;
                                    k1.m0_2 period = player.o;
                                    timeline.g(periodUid, period);
                                    // Offset by the e of the period looked up in the new timeline.
                                    discontinuityPosition = period.e + positionUs;
                                } else {
                                    discontinuityPosition = ((w0) update.e).d;
                                }
                            }
                        } else {
                            discontinuityPosition = -9223372036854775807L;
                            discontinuity = false;
                        }
                        // Cleared before u runs so the flag never carries into the next update.
                        player.F = false;
                        player.u((w0) update.e, 1, discontinuity, player.E, discontinuityPosition, -1);
                        return;
                    }
                    return;
                }
            // Kinds 22 to 26 each forward one metrics event to d.
            case 22:
                ((s1.i) this.target).d.reportTrackChangeEvent((TrackChangeEvent) this.argument);
                return;
            case 23:
                ((s1.i) this.target).d.reportNetworkEvent((NetworkEvent) this.argument);
                return;
            case 24:
                ((s1.i) this.target).d.reportPlaybackErrorEvent((PlaybackErrorEvent) this.argument);
                return;
            case 25:
                ((s1.i) this.target).d.reportPlaybackMetrics((PlaybackMetrics) this.argument);
                return;
            case 26:
                ((s1.i) this.target).d.reportPlaybackStateEvent((PlaybackStateEvent) this.argument);
                return;
            case 27:
                {
                    g0 dispatcher = (g0) this.target;
                    // Same as kind 5.
                    synchronized ((f_2) this.argument) {
                    }
                    r1.w_2 listener = dispatcher.b;
                    String tag = n1.z_2.a;
                    s1.d_2 analytics = listener.a.s;
                    analytics.k(analytics.h((y1.b0_2) analytics.d.f), 1013, new s1.b_2(14));
                    return;
                }
            case 28:
                {
                    j9.d0_2 callback = (j9.d0_2) this.target;
                    t1.j_2 metadata = (t1.j_2) this.argument;
                    g0 dispatcher = ((t1.a0_2) callback.b).S0;
                    Handler handler = dispatcher.a;
                    // Without a handler, the metadata is dropped.
                    if (handler != null) {
                        handler.post(new t1.h_2(dispatcher, metadata, 9));
                        return;
                    }
                    return;
                }
            default:
                JobService jobService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;
                int schedulerId = JobInfoSchedulerService.a;
                // false finishes the job without asking for a reschedule.
                jobService.jobFinished(jobParameters, false);
        }
    }
}
