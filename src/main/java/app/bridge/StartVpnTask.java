/*
 * Background action that brings up the VPN. It releases any earlier session, points the core's log
 * at a fresh stderr.log, establishes the tun interface, starts the core on its file descriptor and
 * registers a default-network callback. On success it saves the config and starts the traffic
 * ticker once. On any failure it turns the error into a user-facing reason, logs it, releases
 * resources and posts a state update. The static status field it sets is shared with the
 * disconnect and monitoring tasks.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.R;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import state.StateRunnable;
import network.NetworkWatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import io.lumi.core.mobile.Mobile;

import java.io.File;

public final class StartVpnTask implements Function0 {

    public final String config;
    public final int requestId;
    public final LumiVpnService service;

    public StartVpnTask(LumiVpnService service, String config, int requestId) {
        this.service = service;
        this.config = config;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke() {
        // A core or tunnel left from an earlier start is released first, so the new session does
        // not run alongside it.
        if (service.core != null || service.tunnel != null) {
            service.releaseResources();
        }
        LumiVpnService.instance = service;
        try {
            // The old log is deleted before the core is given the path, so later log reads only
            // show output from this start; an error here does not stop the connection attempt.
            File logFile = new File(service.getFilesDir(), "stderr.log");
            logFile.delete();
            Mobile.setLogFile(new File(service.getFilesDir(), "stderr.log").getAbsolutePath());
        } catch (Throwable ignored) {
        }
        try {
            // An empty config throws a fixed message, which the catch block below recognises by
            // substring and replaces with a hint.
            if (config.length() == 0) {
                throw new IllegalStateException("\u914d\u7f6e\u4e3a\u7a7a");
            }
            // The protect owner and socket protector are registered before startFD, so the core
            // already has them when it starts.
            LumiVpnService.protectOwner = service;
            Mobile.setProtect(service.socketProtector);
            VpnService.Builder builder = service.new Builder()
                    .setSession(service.getString(R.string.app_name)).addAddress("172.18.0.1", 30).addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1").addDnsServer("8.8.8.8").setMtu(1280);
            try {
                // Excluding this app's own package keeps its traffic off the tunnel; if the call
                // throws, the session goes on without the exclusion.
                builder.addDisallowedApplication(service.getPackageName());
            } catch (Throwable ignored) {
            }
            // establish() returns null when the system refuses the VPN, for example after consent
            // is revoked, and that case is turned into an exception so the shared catch handles
            // it.
            ParcelFileDescriptor tunnel = builder.establish();
            if (tunnel == null) {
                throw new IllegalStateException("\u7cfb\u7edf\u62d2\u7edd\u5efa\u7acb VPN(\u6388\u6743\u88ab\u64a4\u9500,\u6216\u6709\u522b\u7684 VPN \u6b63\u5728\u5360\u7528)");
            }
            service.tunnel = tunnel;
            // tunnel is stored before startFD, so releaseResources can close it if starting the
            // core throws. The core gets the config after applyMemoryLimits, together with the raw
            // tun file descriptor.
            service.core = Mobile.startFD(service.applyMemoryLimits(config), tunnel.getFd());
            Object systemService = service.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (cm != null) {
                // The connectivity manager and callback are kept on the service, which holds them
                // for the rest of the session.
                service.connectivity = cm;
                // Records the registration time and clears lastNetworkKey before the callback can
                // fire.
                service.lastNetworkChange = SystemClock.elapsedRealtime();
                service.lastNetworkKey = "";
                NetworkWatcher networkCallback = new NetworkWatcher(1, service);
                service.networkCallback = networkCallback;
                try {
                    // A registration failure is ignored, and the VPN keeps running without
                    // network-change callbacks.
                    cm.registerDefaultNetworkCallback(networkCallback);
                } catch (Throwable ignored) {
                }
            }
            // If the service was destroyed while starting, the new session is released instead of
            // being reported as connected.
            if (service.destroyed) {
                service.releaseResources();
                LumiVpnService.status = "disconnected";
            } else {
                LumiVpnService.status = "connected";
                try {
                    File configFile = new File(service.getFilesDir(), "last_config.json");
                    // The config is saved, encoded, only after a successful start; a write failure
                    // is logged and the connection stays up.
                    FilesKt.writeText(configFile, LastConfig.encode(config), Charsets.UTF_8);
                } catch (Throwable e) {
                    Log.e("DogVpn", "\u4fdd\u5b58\u914d\u7f6e\u5931\u8d25(\u4e0d\u5f71\u54cd\u672c\u6b21\u8fde\u63a5)", e);
                }
                service.updateNotification(service.getString(R.string.notif_connected), null);
                // Schedules trafficTicker only once; active guards against posting it again on
                // reconnect.
                if (!service.networkWatchActive) {
                    service.networkWatchActive = true;
                    service.mainHandler.post(service.trafficTicker);
                }
            }
        } catch (Throwable error) {
            // When the exception has no message, its class name is used instead, and the text is
            // trimmed before matching.
            String raw = error.getMessage();
            if (raw == null) {
                raw = error.getClass().getSimpleName();
            }
            String reason = StringsKt.trim(raw).toString();
            // There are four cases. The empty-config message becomes a hint to regenerate the
            // config, and the refused-establish message is kept as is. Anything containing
            // "permission" or "denied", ignoring case, becomes a permission hint. Everything else
            // gets a fixed prefix for a core start failure.
            if (StringsKt.contains(reason, "\u914d\u7f6e\u4e3a\u7a7a", false)) {
                reason = "\u914d\u7f6e\u6ca1\u751f\u6210\u51fa\u6765,\u8bf7\u56de\u5230\u9996\u9875\u91cd\u65b0\u62c9\u53d6\u8282\u70b9\u540e\u518d\u8bd5";
            } else if (StringsKt.contains(reason, "\u7cfb\u7edf\u62d2\u7edd\u5efa\u7acb VPN", false)) {
                // keep "系统拒绝建立 VPN(授权被撤销,或有别的 VPN 正在占用)"
            } else if (StringsKt.contains(reason, "permission", true) || StringsKt.contains(reason, "denied", true)) {
                reason = "\u7cfb\u7edf\u6ca1\u6709\u6388\u4e88 VPN \u6743\u9650,\u8bf7\u518d\u70b9\u4e00\u6b21\u8fde\u63a5\u5e76\u9009\u300c\u5141\u8bb8\u300d";
            } else {
                reason = "\u5185\u6838\u542f\u52a8\u5931\u8d25:" + reason;
            }
            service.logConnectionError(reason, error);
            service.releaseResources();
            // As in DisconnectTask, status is reset only if this request is still the current
            // start, but the state update is always posted.
            if (service.startId == requestId) {
                LumiVpnService.status = "disconnected";
            }
            service.mainHandler.post(new StateRunnable(requestId, 3, service));
        }
        return Unit.INSTANCE;
    }
}
