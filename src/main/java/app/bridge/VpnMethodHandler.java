package app.bridge;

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
    public final int kind;

    public VpnMethodHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    // Kind 0 serves HTTP requests over the non-VPN network, any other kind serves VPN control calls.
    @Override
    public final void onMethodCall(MethodCall methodCall, Result methodResult) {
        String str = "";
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                if (((String) methodCall.method).equals("request")) {
                    String str2 = (String) methodCall.argument("url");
                    if (str2 == null) {
                        str2 = "";
                    }
                    String str3 = (String) methodCall.argument("method");
                    if (str3 == null) {
                        str3 = "GET";
                    }
                    Map map = (Map) methodCall.argument("headers");
                    if (map == null) {
                        map = MapsKt.emptyMap();
                    }
                    mainActivity.workerPool.execute(new HttpRequestTask(mainActivity, str3, str2, map, (String) methodCall.argument("body"), methodResult));
                    return;
                }
                methodResult.notImplemented();
                return;
            default:
                LumiVpnService service = LumiVpnService.instance;
                String methodName = (String) methodCall.method;
                switch (methodName.hashCode()) {
                    case -1965128413:
                        if (methodName.equals("urltestConfig")) {
                            String str4 = (String) methodCall.argument("config");
                            if (str4 != null) {
                                str = str4;
                            }
                            new Thread(new UrlTestRunnable(str, mainActivity, methodResult, 0)).start();
                            return;
                        }
                        break;
                    case -1848549854:
                        if (methodName.equals("setUrlTestMode")) {
                            String str5 = (String) methodCall.argument("mode");
                            if (str5 != null) {
                                str = str5;
                            }
                            try {
                                Mobile.setUrlTestMode(str);
                            } catch (Throwable th) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -1711474564:
                        if (methodName.equals("urltestSetup")) {
                            try {
                                str = Mobile.urlTestSetup();
                            } catch (Throwable th2) {
                                str = "";
                            }
                            methodResult.success(str);
                            return;
                        }
                        break;
                    case -1563882875:
                        if (methodName.equals("setClockOffsetMs")) {
                            Number number = (Number) methodCall.argument("ms");
                            long longValue = (number != null ? number : 0).longValue();
                            try {
                                Mobile.setClockOffsetMs(longValue);
                            } catch (Throwable th3) {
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
                            if (service == null || (delays = service.statsJson) == null) {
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
                                service.runAsync(new VpnServiceTask(service, 4), new ResultCallback(methodResult, 4));
                                return;
                            }
                        }
                        break;
                    case -1232675493:
                        if (methodName.equals("openDateSettings")) {
                            boolean z;
                            try {
                                mainActivity.startActivity(new Intent("android.settings.DATE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                z = true;
                            } catch (Throwable th4) {
                                String str6 = "LumiVpn";
                                Log.e(str6, "打开日期设置失败", th4);
                                z = false;
                            }
                            methodResult.success(Boolean.valueOf(z));
                            return;
                        }
                        break;
                    case -991032065:
                        if (methodName.equals("urltestConfigStart")) {
                            String str7 = (String) methodCall.argument("config");
                            if (str7 != null) {
                                str = str7;
                            }
                            new Thread(new UrlTestRunnable(str, mainActivity, methodResult, 1)).start();
                            return;
                        }
                        break;
                    case -892481550:
                        if (methodName.equals("status")) {
                            String str8 = LumiVpnService.status;
                            methodResult.success(str8);
                            return;
                        }
                        break;
                    case -347463850:
                        if (methodName.equals("switchNode")) {
                            String str9 = (String) methodCall.argument("tag");
                            if (str9 != null) {
                                str = str9;
                            }
                            if (service == null) {
                                methodResult.success("fail");
                                return;
                            }
                            try {
                                Instance instance = service.core;
                                if (instance != null) {
                                    instance.cancelUrlTest();
                                }
                            } catch (Throwable th5) {
                            }
                            service.runAsync(new NodeSwitchTask(service, str, 1), new ResultCallback(methodResult, 0));
                            return;
                        }
                        break;
                    case -270337741:
                        if (methodName.equals("isOnCellular")) {
                            boolean z = false;
                            try {
                                Object systemService = mainActivity.getSystemService("connectivity");
                                ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                                if (networkCapabilities != null && networkCapabilities.hasTransport(0)) {
                                    z = true;
                                }
                            } catch (Throwable th6) {
                                z = false;
                            }
                            methodResult.success(Boolean.valueOf(z));
                            return;
                        }
                        break;
                    case -215987188:
                        if (methodName.equals("urltestConfigReasons")) {
                            try {
                                str = Mobile.urlTestConfigReasons();
                            } catch (Throwable th7) {
                                str = "{}";
                            }
                            methodResult.success(str);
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
                                str = Mobile.urlTestConfigResults();
                            } catch (Throwable th8) {
                                str = "{}";
                            }
                            methodResult.success(str);
                            return;
                        }
                        break;
                    case -169231743:
                        if (methodName.equals("urltest")) {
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
                            String str10 = (String) methodCall.argument("name");
                            if (str10 != null) {
                                str = str10;
                            }
                            byte[] bArr = (byte[]) methodCall.argument("bytes");
                            if (bArr == null) {
                                bArr = new byte[0];
                            }
                            boolean written;
                            try {
                                if (str.length() != 0) {
                                    File file = new File(mainActivity.getFilesDir(), "working");
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                    File file2 = new File(file, str);
                                    FileOutputStream fileOutputStream = new FileOutputStream(file2);
                                    try {
                                        fileOutputStream.write(bArr);
                                    } catch (Throwable th11) {
                                        kotlin.io.CloseableKt.closeFinally(fileOutputStream, th11);
                                        throw th11;
                                    }
                                    fileOutputStream.close();
                                    written = true;
                                } else {
                                    written = false;
                                }
                            } catch (Throwable th9) {
                                written = false;
                            }
                            methodResult.success(Boolean.valueOf(written));
                            return;
                        }
                        break;
                    case 3540994:
                        if (methodName.equals("stop")) {
                            if (LumiVpnService.instance == null) {
                                if (LumiVpnService.instance == null) {
                                    LumiVpnService.status = "disconnected";
                                }
                            } else {
                                Intent action = new Intent(mainActivity, LumiVpnService.class).setAction("com.cyvonor.app.STOP");
                                try {
                                    mainActivity.startService(action);
                                } catch (Throwable th19) {
                                }
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 104672781:
                        if (methodName.equals("neLog")) {
                            if (service == null) {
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
                            String str11 = (String) methodCall.argument("config");
                            if (str11 != null) {
                                str = str11;
                            }
                            Intent prepare = VpnService.prepare(mainActivity);
                            if (prepare == null) {
                                if (mainActivity.startVpnService(str)) {
                                    methodResult.success(Boolean.TRUE);
                                    return;
                                } else {
                                    methodResult.error("vpn_service_start_failed", "拉起 VPN 服务失败(可能被系统后台限制)", null);
                                    return;
                                }
                            } else if (mainActivity.pendingResult != null) {
                                methodResult.error("vpn_prepare_in_progress", "VPN 授权正在进行中,请稍候", null);
                                return;
                            } else {
                                mainActivity.pendingConfig = str;
                                mainActivity.pendingResult = methodResult;
                                try {
                                    mainActivity.startActivityForResult(prepare, 28673);
                                    return;
                                } catch (Throwable th20) {
                                    mainActivity.pendingConfig = null;
                                    mainActivity.pendingResult = null;
                                    methodResult.error("vpn_prepare_failed", th20.getMessage(), null);
                                    return;
                                }
                            }
                        }
                        break;
                    case 109757599:
                        if (methodName.equals("stats")) {
                            if (service == null) {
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
                            File file3 = new File(mainActivity.getFilesDir(), "working");
                            if (!file3.exists()) {
                                file3.mkdirs();
                            }
                            String absolutePath = file3.getAbsolutePath();
                            methodResult.success(absolutePath);
                            return;
                        }
                        break;
                    case 275093971:
                        if (methodName.equals("readCrashLog")) {
                            try {
                                File file4 = new File(mainActivity.getFilesDir(), "last_crash.txt");
                                String crashText = file4.exists() ? FilesKt.readText(file4, Charsets.UTF_8) : "";
                                if (file4.exists()) {
                                    file4.delete();
                                }
                                str = crashText;
                            } catch (Throwable th21) {
                                str = "";
                            }
                            methodResult.success(str);
                            return;
                        }
                        break;
                    case 781175128:
                        if (methodName.equals("deviceTier")) {
                            Map tierMap;
                            try {
                                Detail tierInfo = DeviceCompat.detectTier(mainActivity);
                                tierMap = MapsKt.mapOf(new Pair("tier", tierInfo.tier.name()), new Pair("totalMb", Integer.valueOf((int) tierInfo.totalMb)), new Pair("lowRam", tierInfo.lowRam), new Pair("sdk", tierInfo.sdk), new Pair("reason", tierInfo.reason));
                            } catch (Throwable th22) {
                                Integer valueOf = Build.VERSION.SDK_INT;
                                tierMap = MapsKt.mapOf(new Pair("tier", "mid"), new Pair("totalMb", -1), new Pair("lowRam", false), new Pair("sdk", valueOf), new Pair("reason", "查询失败"));
                            }
                            methodResult.success(tierMap);
                            return;
                        }
                        break;
                    case 1075958597:
                        if (methodName.equals("urltestConfigDone")) {
                            boolean z = true;
                            try {
                                z = Mobile.urlTestConfigDone();
                            } catch (Throwable th23) {
                            }
                            methodResult.success(Boolean.valueOf(z));
                            return;
                        }
                        break;
                    case 1451808803:
                        if (methodName.equals("setUrlTestTargets")) {
                            String str12 = (String) methodCall.argument("targets");
                            if (str12 != null) {
                                str = str12;
                            }
                            try {
                                Mobile.setUrlTestTargets(str);
                            } catch (Throwable th24) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 1484112759:
                        if (methodName.equals("appVersion")) {
                            Map versionMap;
                            try {
                                PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                                int versionCode = Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
                                String str13 = packageInfo.versionName;
                                if (str13 == null) {
                                    str13 = "";
                                }
                                versionMap = MapsKt.mapOf(new Pair("name", str13), new Pair("code", Integer.valueOf(versionCode)));
                            } catch (Throwable th25) {
                                versionMap = MapsKt.mapOf(new Pair("name", ""), new Pair("code", 0));
                            }
                            methodResult.success(versionMap);
                            return;
                        }
                        break;
                    case 1881310632:
                        if (methodName.equals("setUrlTestOnCellular")) {
                            Boolean bool = (Boolean) methodCall.argument("on");
                            boolean booleanValue = bool != null ? bool.booleanValue() : false;
                            try {
                                Mobile.setUrlTestOnCellular(booleanValue);
                            } catch (Throwable th26) {
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 1984784677:
                        if (methodName.equals("setMode")) {
                            String str14 = (String) methodCall.argument("mode");
                            if (str14 == null) {
                                str14 = "rule";
                            }
                            if (service == null) {
                                methodResult.success("fail");
                                return;
                            } else {
                                service.runAsync(new NodeSwitchTask(service, str14, 0), new ResultCallback(methodResult, 1));
                                return;
                            }
                        }
                        break;
                    case 1989246226:
                        if (methodName.equals("lastError")) {
                            String str15 = LumiVpnService.lastError;
                            methodResult.success(str15);
                            return;
                        }
                        break;
                }
                methodResult.notImplemented();
                return;
        }
    }
}
