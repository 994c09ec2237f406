/*
 * Routes Flutter method-channel calls to native work, choosing the set of calls by the kind fixed
 * at construction. Kind 0 accepts only request and hands it to an HttpRequestTask on the
 * activity's worker pool. Any other kind controls the VPN, and its calls work in one of several
 * ways. Some answer at once from static state on LumiVpnService. Some call core Mobile functions,
 * and some read or write files under the app's files directory. Others, when a service instance
 * exists, queue a task through service.runAsync with a ResultCallback that answers later. Most
 * calls catch failures and answer with a fixed fallback, so Dart usually gets success, not an
 * error.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.MainActivity;

import app.vpn.DeviceCompat;

import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import io.lumi.core.mobile.Instance;
import io.lumi.core.mobile.Mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class VpnMethodHandler implements MethodCallHandler {
    public final MainActivity activity;
    /**
     * Selects the call set: 0 for HTTP requests, any other value for VPN control.
     */
    public final int kind;

    public VpnMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Kind 0 serves HTTP requests over the non-VPN network, any other kind serves VPN control calls.
    @Override
    public final void onMethodCall(MethodCall methodCall, Result methodResult) {
        // Shared holder for string arguments; it starts empty, so a missing argument becomes an
        // empty string in each case that uses it.
        String value = "";
        switch (this.kind) {
            case 0:
                if (methodCall.method.equals("request")) {
                    String url = methodCall.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    // Missing arguments default to an empty url, GET and an empty header map. The
                    // body stays null when absent, and HttpRequestTask then sends no body.
                    String method = methodCall.argument("method");
                    if (method == null) {
                        method = "GET";
                    }
                    Map headers = methodCall.argument("headers");
                    if (headers == null) {
                        headers = MapsKt.emptyMap();
                    }
                    // The result is not answered here; the task answers it when the request
                    // finishes, so the channel thread returns at once.
                    activity.workerPool.execute(new HttpRequestTask(activity, method, url, headers, methodCall.argument("body"), methodResult));
                    return;
                }
                methodResult.notImplemented();
                return;
            default:
                // The service instance is read once per call. When it is null, each case that
                // needs it answers a fixed fallback instead of running a task.
                LumiVpnService service = LumiVpnService.instance;
                String methodName = methodCall.method;
                // The name's hashCode picks a case and equals then confirms it, so an unknown name
                // that shares a hash still falls through to notImplemented.
                switch (methodName.hashCode()) {
                    case -1965128413:
                        if (methodName.equals("urltestConfig")) {
                            String config = methodCall.argument("config");
                            if (config != null) {
                                value = config;
                            }
                            // The URL test runs on a new thread, not the worker pool, and
                            // UrlTestRunnable answers methodResult itself; urltestConfigStart uses
                            // the same runnable with 1 as the last argument instead of 0.
                            new Thread(new UrlTestRunnable(value, activity, methodResult, 0)).start();
                            return;
                        }
                        break;
                    case -1848549854:
                        if (methodName.equals("setUrlTestMode")) {
                            String mode = methodCall.argument("mode");
                            if (mode != null) {
                                value = mode;
                            }
                            try {
                                // True is returned whether or not the setter threw.
                                Mobile.setUrlTestMode(value);
                            } catch (Throwable ignored) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -1711474564:
                        if (methodName.equals("urltestSetup")) {
                            try {
                                // A core failure is reported as an empty string.
                                value = Mobile.urlTestSetup();
                            } catch (Throwable ignored) {
                                value = "";
                            }
                            methodResult.success(value);
                            return;
                        }
                        break;
                    case -1563882875:
                        if (methodName.equals("setClockOffsetMs")) {
                            Number ms = methodCall.argument("ms");
                            // A missing ms becomes 0. Any Number, such as a Dart int or double, is
                            // truncated to long, so 1500.7 becomes 1500.
                            long offsetMs = (ms != null ? ms : 0).longValue();
                            try {
                                Mobile.setClockOffsetMs(offsetMs);
                            } catch (Throwable ignored) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -1502070661:
                        if (methodName.equals("stopMonitors")) {
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -1335462064:
                        if (methodName.equals("delays")) {
                            String delays;
                            // With no service, or no delays recorded yet, the answer is an empty
                            // JSON object.
                            if (service == null || (delays = service.delaysJson) == null) {
                                delays = "{}";
                            }
                            methodResult.success(delays);
                            return;
                        }
                        break;
                    case -1289358651:
                        if (methodName.equals("exitIP")) {
                            if (service == null) {
                                methodResult.success("");
                                return;
                            } else {
                                // Without a service the answer is an empty string. Otherwise the
                                // query runs through runAsync, and ResultCallback answers when it
                                // completes.
                                service.runAsync(new VpnServiceTask(service, 4), new ResultCallback(methodResult, 4));
                                return;
                            }
                        }
                        break;
                    case -1232675493:
                        if (methodName.equals("openDateSettings")) {
                            boolean opened;
                            try {
                                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own
                                // task. If the screen cannot be opened, the error is logged and
                                // false is returned.
                                activity.startActivity(new Intent("android.settings.DATE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                opened = true;
                            } catch (Throwable e) {
                                Log.e("LumiVpn", "打开日期设置失败", e);
                                opened = false;
                            }
                            methodResult.success(Boolean.valueOf(opened));
                            return;
                        }
                        break;
                    case -991032065:
                        if (methodName.equals("urltestConfigStart")) {
                            String config = methodCall.argument("config");
                            if (config != null) {
                                value = config;
                            }
                            new Thread(new UrlTestRunnable(value, activity, methodResult, 1)).start();
                            return;
                        }
                        break;
                    case -892481550:
                        if (methodName.equals("status")) {
                            // The status is a static field, so it can be answered even when no
                            // service instance exists.
                            methodResult.success(LumiVpnService.status);
                            return;
                        }
                        break;
                    case -347463850:
                        if (methodName.equals("switchNode")) {
                            String tag = methodCall.argument("tag");
                            if (tag != null) {
                                value = tag;
                            }
                            if (service == null) {
                                methodResult.success("fail");
                                return;
                            }
                            try {
                                // Any URL test running in the core is cancelled before the switch
                                // task is queued; failures while cancelling are ignored.
                                Instance instance = service.core;
                                if (instance != null) {
                                    instance.cancelUrlTest();
                                }
                            } catch (Throwable ignored) {
                            }
                            service.runAsync(new NodeSwitchTask(service, value, 1), new ResultCallback(methodResult, 0));
                            return;
                        }
                        break;
                    case -270337741:
                        if (methodName.equals("isOnCellular")) {
                            boolean onCellular = false;
                            try {
                                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                // Checks the system's current active network, not the network
                                // HttpRequestTask binds to. No capabilities or any exception gives
                                // false.
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    onCellular = true;
                                }
                            } catch (Throwable ignored) {
                                onCellular = false;
                            }
                            methodResult.success(Boolean.valueOf(onCellular));
                            return;
                        }
                        break;
                    case -215987188:
                        if (methodName.equals("urltestConfigReasons")) {
                            try {
                                // A core failure is reported as an empty JSON object.
                                value = Mobile.urlTestConfigReasons();
                            } catch (Throwable ignored) {
                                value = "{}";
                            }
                            methodResult.success(value);
                            return;
                        }
                        break;
                    case -201681701:
                        if (methodName.equals("startMonitors")) {
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -199306925:
                        if (methodName.equals("urltestConfigResults")) {
                            try {
                                // A core failure is reported as an empty JSON object.
                                value = Mobile.urlTestConfigResults();
                            } catch (Throwable ignored) {
                                value = "{}";
                            }
                            methodResult.success(value);
                            return;
                        }
                        break;
                    case -169231743:
                        if (methodName.equals("urltest")) {
                            // Without a service the call simply answers true.
                            if (service == null) {
                                methodResult.success(Boolean.TRUE);
                                return;
                            } else {
                                service.runAsync(new VpnServiceTask(service, 3), new ResultCallback(methodResult, 3));
                                return;
                            }
                        }
                        break;
                    case -34934041:
                        if (methodName.equals("writeRuleSet")) {
                            String name = methodCall.argument("name");
                            if (name != null) {
                                value = name;
                            }
                            // Missing bytes become an empty array, so a valid name still creates
                            // the file or truncates it to zero length.
                            byte[] bytes = methodCall.argument("bytes");
                            if (bytes == null) {
                                bytes = new byte[0];
                            }
                            boolean written;
                            try {
                                // The name is joined onto the working directory as given. An empty
                                // name writes nothing and answers false.
                                if (value.length() != 0) {
                                    File dir = new File(activity.getFilesDir(), "working");
                                    if (!dir.exists()) {
                                        // The result of mkdirs is not checked. If the directory
                                        // cannot be made, FileOutputStream throws, and the catch
                                        // turns that into false.
                                        dir.mkdirs();
                                    }
                                    File file = new File(dir, value);
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    try {
                                        fileOutputStream.write(bytes);
                                    } catch (Throwable error) {
                                        kotlin.io.CloseableKt.closeFinally(fileOutputStream, error);
                                        throw error;
                                    }
                                    fileOutputStream.close();
                                    written = true;
                                } else {
                                    written = false;
                                }
                            } catch (Throwable ignored) {
                                written = false;
                            }
                            methodResult.success(Boolean.valueOf(written));
                            return;
                        }
                        break;
                    case 3540994:
                        if (methodName.equals("stop")) {
                            // Without an instance, the static status is set to disconnected
                            // directly. Otherwise an ACTION_STOP intent is sent to the service. In
                            // both cases true is returned at once, without waiting for the service
                            // to act.
                            if (LumiVpnService.instance == null) {
                                if (LumiVpnService.instance == null) {
                                    LumiVpnService.status = "disconnected";
                                }
                            } else {
                                Intent intent = new Intent(activity, LumiVpnService.class).setAction(LumiVpnService.ACTION_STOP);
                                try {
                                    activity.startService(intent);
                                } catch (Throwable ignored) {
                                }
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 104672781:
                        if (methodName.equals("neLog")) {
                            if (service == null) {
                                // Without a service, a fixed text is returned in place of the log.
                                methodResult.success("(未连接)");
                                return;
                            } else {
                                service.runAsync(new VpnServiceTask(service, 5), new ResultCallback(methodResult, 5));
                                return;
                            }
                        }
                        break;
                    case 109757538:
                        if (methodName.equals("start")) {
                            String config = methodCall.argument("config");
                            if (config != null) {
                                value = config;
                            }
                            // VpnService.prepare returns null when the user has already granted
                            // VPN consent, and the service then starts directly. Otherwise the
                            // consent screen opens, and the config and result are parked on the
                            // activity so the activity-result path for REQ_VPN_PERMISSION can
                            // finish the call.
                            Intent consentIntent = VpnService.prepare(activity);
                            if (consentIntent == null) {
                                if (activity.startVpnService(value)) {
                                    methodResult.success(Boolean.TRUE);
                                    return;
                                } else {
                                    methodResult.error("vpn_service_start_failed", "拉起 VPN 服务失败(可能被系统后台限制)", null);
                                    return;
                                }
                            } else if (activity.pendingResult != null) {
                                methodResult.error("vpn_prepare_in_progress", "VPN 授权正在进行中,请稍候", null);
                                return;
                            } else {
                                activity.pendingConfig = value;
                                activity.pendingResult = methodResult;
                                try {
                                    activity.startActivityForResult(consentIntent, MainActivity.REQ_VPN_PERMISSION);
                                    return;
                                } catch (Throwable e) {
                                    // Both fields are cleared when the consent screen fails to
                                    // launch, so a later start is not rejected as already in
                                    // progress.
                                    activity.pendingConfig = null;
                                    activity.pendingResult = null;
                                    methodResult.error("vpn_prepare_failed", e.getMessage(), null);
                                    return;
                                }
                            }
                        }
                        break;
                    case 109757599:
                        if (methodName.equals("stats")) {
                            if (service == null) {
                                // Without a service, the answer is zero counters in the same
                                // comma-separated form.
                                methodResult.success("0,0");
                                return;
                            } else {
                                service.runAsync(new VpnServiceTask(service, 2), new ResultCallback(methodResult, 2));
                                return;
                            }
                        }
                        break;
                    case 131188423:
                        if (methodName.equals("rulesetDir")) {
                            // This is the same working directory that writeRuleSet writes into,
                            // created here if it is missing.
                            File dir = new File(activity.getFilesDir(), "working");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            methodResult.success(dir.getAbsolutePath());
                            return;
                        }
                        break;
                    case 275093971:
                        if (methodName.equals("readCrashLog")) {
                            try {
                                File crashFile = new File(activity.getFilesDir(), "last_crash.txt");
                                // Reading the file and then deleting it means each crash report
                                // written by CrashReporter is returned once; later calls return an
                                // empty string until the next crash. A read failure also gives an
                                // empty string.
                                String crashText = crashFile.exists() ? FilesKt.readText(crashFile, Charsets.UTF_8) : "";
                                if (crashFile.exists()) {
                                    crashFile.delete();
                                }
                                value = crashText;
                            } catch (Throwable ignored) {
                                value = "";
                            }
                            methodResult.success(value);
                            return;
                        }
                        break;
                    case 781175128:
                        if (methodName.equals("deviceTier")) {
                            Map tierMap;
                            try {
                                Detail tierInfo = DeviceCompat.detectTier(activity);
                                // totalMb is cast to int before it is sent, and tier is sent as
                                // the enum constant's name.
                                tierMap = MapsKt.mapOf(new Pair("tier", tierInfo.tier.name()), new Pair("totalMb", Integer.valueOf((int) tierInfo.totalMb)), new Pair("lowRam", tierInfo.lowRam), new Pair("sdk", tierInfo.sdk), new Pair("reason", tierInfo.reason));
                            } catch (Throwable ignored) {
                                // On any failure a fallback map is sent: tier mid, totalMb -1,
                                // lowRam false and the running SDK level, so Dart always gets
                                // every key.
                                tierMap = MapsKt.mapOf(new Pair("tier", "mid"), new Pair("totalMb", -1), new Pair("lowRam", false), new Pair("sdk", Build.VERSION.SDK_INT), new Pair("reason", "查询失败"));
                            }
                            methodResult.success(tierMap);
                            return;
                        }
                        break;
                    case 1075958597:
                        if (methodName.equals("urltestConfigDone")) {
                            // The flag starts true, so a core failure reports the test as done.
                            boolean done = true;
                            try {
                                done = Mobile.urlTestConfigDone();
                            } catch (Throwable ignored) {
                            }
                            methodResult.success(Boolean.valueOf(done));
                            return;
                        }
                        break;
                    case 1451808803:
                        if (methodName.equals("setUrlTestTargets")) {
                            String targets = methodCall.argument("targets");
                            if (targets != null) {
                                value = targets;
                            }
                            try {
                                Mobile.setUrlTestTargets(value);
                            } catch (Throwable ignored) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 1484112759:
                        if (methodName.equals("appVersion")) {
                            Map versionMap;
                            try {
                                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                // getLongVersionCode exists only from API 28. Its long value is
                                // cast to int, which keeps only the low 32 bits.
                                int versionCode = Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
                                String versionName = packageInfo.versionName;
                                if (versionName == null) {
                                    versionName = "";
                                }
                                versionMap = MapsKt.mapOf(new Pair("name", versionName), new Pair("code", Integer.valueOf(versionCode)));
                            } catch (Throwable ignored) {
                                // A lookup failure gives an empty name and code 0.
                                versionMap = MapsKt.mapOf(new Pair("name", ""), new Pair("code", 0));
                            }
                            methodResult.success(versionMap);
                            return;
                        }
                        break;
                    case 1881310632:
                        if (methodName.equals("setUrlTestOnCellular")) {
                            Boolean on = methodCall.argument("on");
                            // A missing flag means false.
                            boolean onCellular = on != null ? on.booleanValue() : false;
                            try {
                                Mobile.setUrlTestOnCellular(onCellular);
                            } catch (Throwable ignored) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 1984784677:
                        if (methodName.equals("setMode")) {
                            String mode = methodCall.argument("mode");
                            if (mode == null) {
                                // A missing mode defaults to rule. The same NodeSwitchTask class
                                // handles this call, with 0 as its last argument where switchNode
                                // passes 1. With no service, the answer is fail, as for
                                // switchNode.
                                mode = "rule";
                            }
                            if (service == null) {
                                methodResult.success("fail");
                                return;
                            } else {
                                service.runAsync(new NodeSwitchTask(service, mode, 0), new ResultCallback(methodResult, 1));
                                return;
                            }
                        }
                        break;
                    case 1989246226:
                        if (methodName.equals("lastError")) {
                            // lastError is a static field on the service class, so it is available
                            // after the service instance is gone.
                            methodResult.success(LumiVpnService.lastError);
                            return;
                        }
                        break;
                }
                // Reached when the hash matches no case, or matches a case whose equals check
                // fails.
                methodResult.notImplemented();
                return;
        }
    }
}
