package com.cyvonor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import app.bridge.LastConfig;

import app.bridge.AsyncTaskRunnable;
import app.bridge.VpnActionRunnable;
import app.bridge.DisconnectTask;
import app.bridge.StartVpnTask;

import callbacks.ServiceCallback;

import kotlin.Pair;

import compat.ApiCompat;

import app.vpn.DeviceCompat;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import handlers.ServiceRunnable;

import io.lumi.core.mobile.Instance;
import io.lumi.core.mobile.Mobile;

import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import network.NetworkWatcher;

import org.json.JSONObject;

import tasks.DispatchRunnable;

import kotlin.text.Charsets;

/**
 * LumiVpnService — Android VPN 服务,核心用 io.lumi.core.mobile.Instance。
 *
 * 使用方式:
 *   Intent in = new Intent(this, LumiVpnService.class).setAction("com.cyvonor.app.START")
 *                 .putExtra("config", configJson);
 *   // 拿到 VPN 授权后 → startForegroundService(in) 拉起
 */
public final class LumiVpnService extends VpnService {

    static final String ACTION_START = "com.cyvonor.app.START";
    public static final String ACTION_STOP = "com.cyvonor.app.STOP";

    static final String STATUS_DISCONNECTED = "disconnected";
    static final String STATUS_CONNECTING = "connecting";
    static final String STATUS_DISCONNECTING = "disconnecting";

    private static final int NOTIF_ID = 26215;

    /** 当前正在连接/运行的服务实例 */
    public static volatile LumiVpnService instance;
    /** 最近一次连接错误 */
    public static volatile String lastError = "";
    /** 当前连接状态 */
    public static volatile String status = STATUS_DISCONNECTED;
    /** 已向 Mobile 注册 socket 保护的服务实例 */
    public static volatile LumiVpnService protectOwner;

    public volatile Instance core;
    public ParcelFileDescriptor tunnel;
    public volatile boolean destroyed; // onDestroy 已调用

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ServiceCallback socketProtector = new ServiceCallback(12, this);

    /** 上次通知内容去重 */
    public volatile String lastNotification = "";

    public volatile String delaysJson = "{}";
    public long uploadTotal;
    public long downloadTotal;
    public long lastSampleTime;
    public volatile long uploadSpeed;
    public volatile long downloadSpeed;

    public ConnectivityManager connectivity;
    public NetworkWatcher networkCallback;
    public volatile boolean networkWatchActive;

    public final ServiceRunnable trafficTicker = new ServiceRunnable(20, this);

    /** 网络变化后延迟 0.6s 通知内核(重复变化只保留最后一次) */
    public final VpnActionRunnable kernelNotifier = new VpnActionRunnable(this, 0);

    /** 此时刻起 1.5s 内的网络变化不通知内核 */
    public volatile long lastNetworkChange;

    public volatile String lastNetworkKey = "";

    public volatile int startId;

    public static final void onNetworkChanged(LumiVpnService service, String reason) {
        // A change within 1.5 s of lastNetworkChange is dropped entirely rather than deferred, so
        // a burst right after that stamp never reaches the core.
        if (SystemClock.elapsedRealtime() - service.lastNetworkChange < 1500L) {
            return;
        }
        Log.i("DogVpn", "网络变化(" + reason + "),0.6s 后通知内核");
        // Removing before posting keeps at most one pending notifier, so repeated changes inside
        // the 0.6 s window collapse into the last one and restart its delay.
        service.mainHandler.removeCallbacks(service.kernelNotifier);
        service.mainHandler.postDelayed(service.kernelNotifier, 600L);
    }

    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond >= 1048576L) {
            // Binary units: 1572864 B/s gives "1.5 MB/s", while 1536 B/s gives "2 KB/s" because
            // the KB branch rounds to whole numbers.
            return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1.048576E06);
        }
        if (bytesPerSecond >= 1024L) {
            return String.format(Locale.US, "%.0f KB/s", bytesPerSecond / 1024.0);
        }
        return bytesPerSecond + " B/s";
    }

    public final Notification buildNotification(String text, String subText) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when the lookup returns null, so building a notification
            // repeatedly registers it once.
            if (ApiCompat.getNotificationChannel(manager) == null) {
                ApiCompat.prepareChannel();
                manager.createNotificationChannel(
                        ApiCompat.createNotificationChannel(getString(R.string.notif_channel)));
            }
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent;
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android targets; without a
            // launch intent the notification simply has no tap action.
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = null;
        }
        Notification.Builder builder = (sdk >= 26 ? ApiCompat.newNotificationBuilder(this)
                : new Notification.Builder(this))
                .setContentTitle(getString(R.string.app_name)).setContentText(text);
        if (subText != null && subText.length() != 0) {
            builder.setSubText(subText);
        }
        builder.setStyle(new Notification.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true).setShowWhen(false).setSmallIcon(R.drawable.ic_stat_vpn).setColor(-34227)
                .setOngoing(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /** 释放网络监听、内核实例和 tun,并清空统计状态 */
    public final void releaseResources() {
        // Cleared first so network callbacks still in flight see the watch as inactive before the
        // callback is unregistered.
        networkWatchActive = false;
        mainHandler.removeCallbacks(trafficTicker);
        mainHandler.removeCallbacks(kernelNotifier);
        NetworkWatcher callback = networkCallback;
        if (callback != null) {
            try {
                ConnectivityManager cm = connectivity;
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            } catch (Throwable ignored) {
            }
            networkCallback = null;
        }
        // The field is nulled before close so other threads reading core stop using it while it is
        // being closed, and a second release does not close it twice.
        Instance closing = core;
        core = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (Throwable ignored) {
            }
        }
        try {
            ParcelFileDescriptor fd = tunnel;
            if (fd != null) {
                fd.close();
            }
        } catch (Throwable ignored) {
        }
        tunnel = null;
        // Only the instance that registered protection clears it, so a newer service that took
        // over protectOwner keeps its registration.
        if (protectOwner == this) {
            try {
                Mobile.setProtect(null);
            } catch (Throwable ignored) {
            }
            protectOwner = null;
        }
        uploadTotal = 0L;
        downloadTotal = 0L;
        lastSampleTime = 0L;
        uploadSpeed = 0L;
        downloadSpeed = 0L;
        lastNotification = "";
        delaysJson = "{}";
        // Compared with this so a stale instance being torn down does not erase the reference to a
        // newer running one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        String action = intent != null ? intent.getAction() : null;
        String config;

        // An intent with the VpnService action or no action comes from the system, such as
        // always-on VPN, and reuses the config saved in last_config.json.
        if (SERVICE_INTERFACE.equals(action) || (intent != null && action == null)) {
            // 系统主动拉起(始终开启 VPN):用上次的配置自动连接
            config = "";
            try {
                java.io.File configFile = new java.io.File(getFilesDir(), "last_config.json");
                if (configFile.exists()) {
                    config = LastConfig.decode(FilesKt.readBytes(new java.io.File(getFilesDir(), "last_config.json")));
                }
            } catch (Throwable t) {
                // An unreadable file counts as no config, so the start falls through to the
                // foreground-then-stop path below.
                config = "";
            }
            
            if (config.length() > 0) {
                Log.i("DogVpn", "系统主动拉起(始终开启VPN),用上次的配置自动连接");
                startTunnel(startId, config);
                return START_NOT_STICKY;
            } else {
                Log.w("DogVpn", "系统主动拉起,但还没有可用配置(用户从没成功连过),干净收尾");
            }
        }

        // Status and notification change on the main thread at once; the actual disconnect runs on
        // the executor after any queued start task.
        if (ACTION_STOP.equals(action)) {
            status = STATUS_DISCONNECTING;
            updateNotification(getString(R.string.notif_disconnecting), null);
            try {
                Instance running = core;
                // Cancelling the URL test first keeps the disconnect task from waiting behind a
                // running test on the single worker thread.
                if (running != null) running.cancelUrlTest();
            } catch (Throwable ignored) {
            }
            submitTask(new DisconnectTask(this, startId));
            return START_NOT_STICKY; // 主动断开:不粘性
        }

        if (ACTION_START.equals(action)) {
            config = intent.getStringExtra("config");
            startTunnel(startId, config != null ? config : "");
            return START_NOT_STICKY;
        }

        // 没有可处理的 action:先满足前台服务要求,再停止自身
        try {
            // A service started with startForegroundService must call startForeground before
            // stopping, even when it has nothing to do.
            String boot = getString(R.string.notif_connecting);
            Notification bootNotification = buildNotification(boot, null);
            startForeground(NOTIF_ID, bootNotification);
        } catch (Throwable ignored) {
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // ==================== 连接(异步) ====================

    /**
     * 连接 tunnel:先切到前台服务,再把 StartVpnTask 投递到 executor 异步执行。
     * @param cfg 配置 JSON
     */
    public final void startTunnel(int startId, String cfg) {
        try {
            String connecting = getString(R.string.notif_connecting);
            Notification notification = buildNotification(connecting, null);
            // 切前台失败时直接反馈错误并结束服务
            startForeground(NOTIF_ID, notification);
        } catch (Throwable e) {
            Log.e("DogVpn", "startForeground 失败", e);
            lastError = "系统不允许后台启动 VPN 服务,请把 App 切到前台再连接";
            status = STATUS_DISCONNECTED;
            stopSelf(startId);
            return;
        }
        status = STATUS_CONNECTING;
        lastError = "";
        // instance is set only after the foreground switch succeeds, so a failed start never
        // publishes this service.
        instance = this;
        submitTask(new StartVpnTask(this, cfg, startId));
    }

    public final void runAsync(Function0 task, Function1 callback) {
        try {
            // If the executor has already been shut down the task is skipped but the callback
            // still reaches the main thread, so callers are never left waiting.
            executor.execute(new AsyncTaskRunnable(task, this, callback, 4));
        } catch (RejectedExecutionException e) {
            // executor 已关闭:回调改投到主线程
            mainHandler.post(new DispatchRunnable(15, callback));
        }
    }

    /**
     * 按设备性能档位返回 (mem_limit_mb, gc_percent)。
     */
    public final Pair getMemoryConfig() {
        String name = DeviceCompat.detectTier(this).tier.name();
        // The first number is mem_limit_mb and the second gc_percent; any tier other than low or
        // mid gets 192 MB.
        if ("low".equals(name)) return new Pair(64, 50);
        if ("mid".equals(name)) return new Pair(128, 100);
        return new Pair(192, 100);
    }

    /**
     * 配置改造:移除 interface_name,按档位写入 mem_limit_mb / gc_percent;失败时按原样返回。
     */
    public final String applyMemoryLimits(String cfg) {
        try {
            JSONObject json = new JSONObject(cfg);

            // interface_name is removed so the config never fixes the tun interface name itself.
            json.remove("interface_name");

            Pair limits = getMemoryConfig();
            int memLimitMb = ((Number) limits.getFirst()).intValue();
            int gcPercent = ((Number) limits.getSecond()).intValue();
            json.put("mem_limit_mb", memLimitMb);
            json.put("gc_percent", gcPercent);

            return json.toString();
        } catch (Throwable e) {
            Log.e("DogVpn", "配置改造失败,按原样启动", e);
            // Returning the input unchanged means invalid JSON still reaches the core, which
            // reports its own error.
            return cfg;
        }
    }

    /** 连接异常统一收口: 记 lastError + logcat 带栈 + 追加到 stderr.log。
     *  写日志失败时自身吞掉、不抛出。 */
    public final void logConnectionError(String msg, Throwable tr) {
        lastError = msg;
        Log.e("DogVpn", msg, tr);
        try {
            var sw = new java.io.StringWriter();
            sw.write("\n==== 连接失败 " + new java.util.Date() + " ====\n" + msg + "\n");
            if (tr != null) tr.printStackTrace(new java.io.PrintWriter(sw));
            var f = new java.io.File(getFilesDir(), "stderr.log");
            String text = sw.toString();
            Charset charset = Charsets.UTF_8;
            // Append mode keeps earlier failures in stderr.log; each entry begins with a dated
            // header line.
            FileOutputStream stream = new FileOutputStream(f, true);
            try {
                FilesKt.writeTextImpl(stream, text, charset);
            } catch (Throwable writeError) {
                // On a write error the stream is closed with that error kept as primary, then
                // rethrown into the outer catch that ignores it.
                CloseableKt.closeFinally(stream, writeError);
                throw writeError;
            }
            stream.close();
        } catch (Throwable ignored) {
        }
    }

    public final void updateNotification(String text, String subText) {
        // Text and subtext are joined with a separator so identical content skips the notify call;
        // releaseResources resets this key so the next notification always posts.
        String key = text + "|" + (subText == null ? "" : subText);
        if (!key.equals(lastNotification)) {
            lastNotification = key;
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIF_ID, buildNotification(text, subText));
            } catch (Throwable ignored) {
            }
        }
    }

    /** 在单线程 executor 上串行执行;executor 已关闭则丢弃。 */
    public final void submitTask(Function0 task) {
        try {
            // A single thread runs tasks in submission order, so start, disconnect and teardown
            // never overlap.
            executor.execute(new DispatchRunnable(14, task));
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        try {
            Instance core = this.core;
            if (core != null) core.cancelUrlTest();
        } catch (Throwable ignored) {
        }
        // teardown 交给 worker 线程,主线程立即收尾
        try {
            // Teardown is queued behind any running start task instead of running on the main
            // thread, where closing the core could block.
            executor.execute(new VpnActionRunnable(this, 1));
        } catch (RejectedExecutionException e) {
            // 没 executor 可走,只能直接清状态保底
            status = STATUS_DISCONNECTED;
        }
        // shutdown still lets the queued teardown finish but rejects any later submission.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // 系统或其它 VPN 应用收回了 VPN 授权:断开并清理
        lastError = "revoked|VPN 授权被系统或其它 VPN 应用收回了,请重新连接";
        // startId is captured now so the disconnect task stops the service for the start that was
        // current when revocation arrived.
        int sid = startId;
        status = STATUS_DISCONNECTING;
        updateNotification(getString(R.string.notif_disconnecting), null);
        try {
            Instance core = this.core;
            if (core != null) core.cancelUrlTest();
        } catch (Throwable ignored) {
        }
        submitTask(new DisconnectTask(this, sid));
        super.onRevoke();
    }

}
