/*
 * Drives the vpn method channel end to end under Robolectric. Each test calls a method through
 * AndroidHost, keeps running the host until a Reply is answered, and then checks the answer. It
 * also checks LumiVpnService's static state, its files and the shadows of the system services.
 * setUp resets the shared statics and starts a local echo server, and the test config points node
 * a at that server and node b at a port nobody listens on, so a connects and b fails. tearDown
 * releases any service still held and closes the echo server, which makes its blocked accept
 * throw.
 */
package com.cyvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.bridge.CrashReporter;
import app.bridge.Tier;

import console.AndroidHost;
import console.ShadowVpnBuilder;
import console.ShadowVpnProtect;

import io.lumi.core.mobile.Mobile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The VPN controls of the vpn channel, from MainActivity through the handler to the service. */
@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {

    static final String VPN = "com.cyvonor.app/vpn";

    AndroidHost host;
    ServerSocket echo;
    int closedPort;
    String config;

    /**
     * The fields reset first are static, so they are set back before every test; the call to
     * Mobile.setUrlTestTargets undoes the targets that urlTestsTimeAConnectToEachOutbound sets.
     * Port 0 lets the system pick a free port.
     */
    @Before
    public void setUp() throws Exception {
        LumiVpnService.status = "disconnected";
        LumiVpnService.lastError = "";
        LumiVpnService.instance = null;
        Tier.current = null;
        Mobile.setUrlTestTargets("");
        echo = new ServerSocket(0);
        Thread server = new Thread(this::echo);
        server.setDaemon(true);
        server.start();
        // try-with-resources closes this socket at once, leaving a port number with nothing
        // listening on it, which node b uses.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // Selector proxy chooses between a (the echo server) and b (the closed port), with b as
        // default, so b is the current node after connect.
        config = "{\"interface_name\":\"tun9\",\"outbounds\":["
                + "{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"a\",\"b\"],\"default\":\"b\"},"
                + "{\"type\":\"vless\",\"tag\":\"a\",\"server\":\"127.0.0.1\",\"server_port\":" + echo.getLocalPort() + "},"
                + "{\"type\":\"vless\",\"tag\":\"b\",\"server\":\"127.0.0.1\",\"server_port\":" + closedPort + "}]}";
        host = new AndroidHost();
    }

    /**
     * Releases a service that a test left running, so its tunnel and core don't carry into the
     * next test.
     */
    @After
    public void tearDown() throws Exception {
        LumiVpnService service = LumiVpnService.instance;
        if (service != null) {
            service.releaseResources();
        }
        echo.close();
    }

    /**
     * Accepts until tearDown closes echo, when accept throws and the loop ends. Each connection
     * gets its own thread, which writes every chunk it reads back until the peer closes, so
     * traffic sent through node a flows in both directions.
     */
    void echo() {
        try {
            while (true) {
                Socket socket = echo.accept();
                new Thread(() -> {
                    try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads keyValues as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a later duplicate key overwrites the earlier one. It
     * then calls host.run(10) until the reply is answered, for at most 1500 rounds (15000 counted
     * in tens). The Reply is returned even when unanswered, so callers check answered themselves,
     * as the consent test does.
     */
    Reply call(String method, Object... keyValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        host.call(VPN, method, arguments, reply);
        for (int waited = 0; !reply.answered && waited < 15000; waited += 10) {
            host.run(10);
        }
        return reply;
    }

    /**
     * Starts with the test config and runs the host for 300 more before asserting connected. It
     * returns the static service instance that tests then inspect or tear down.
     */
    LumiVpnService connect() throws InterruptedException {
        assertEquals(true, call("start", "config", config).value);
        host.run(300);
        assertEquals("connected", call("status").value);
        return LumiVpnService.instance;
    }

    /**
     * 26215 is the id the service posts its foreground notification under, as
     * startConnectsThroughTheTunnelAndSavesTheConfig asserts.
     */
    String notificationText() {
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(26215).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Reads a file from the activity's files directory as UTF-8; a missing file makes readAllBytes
     * throw.
     */
    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(host.activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * With no consent result set, the first start stays unanswered through the whole wait loop,
     * and a second start during it is refused at once. A canceled result answers the first call
     * with an error, and after that an OK result lets a new start succeed.
     */
    @Test
    public void startAsksForConsentAndAnswersFromTheResult() throws Exception {
        host.consentResult = null;
        Reply first = call("start", "config", config);
        assertFalse(first.answered);
        assertEquals("vpn_prepare_in_progress", call("start", "config", config).errorCode);
        host.consentResult = Activity.RESULT_CANCELED;
        host.pump();
        assertEquals("vpn_permission_denied", first.errorCode);
        host.consentResult = Activity.RESULT_OK;
        assertEquals(true, call("start", "config", config).value);
    }

    /**
     * The started config is written to last_config.json, which systemStartReusesTheLastConfig
     * relies on. applyMemoryLimits drops interface_name and adds mem_limit_mb and gc_percent; 192
     * and 100 are what this device setup yields.
     */
    @Test
    public void startConnectsThroughTheTunnelAndSavesTheConfig() throws Exception {
        assertEquals(true, call("start", "config", config).value);
        Thread.sleep(300);
        assertEquals("已连接", notificationText());
        LumiVpnService service = LumiVpnService.instance;
        assertEquals("connected", call("status").value);
        assertEquals("", call("lastError").value);
        assertEquals(config, file("last_config.json"));
        assertEquals(26215, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ShadowVpnBuilder.settings.containsAll(Arrays.asList(
                "address 172.18.0.1/30", "route 0.0.0.0/0", "dns 1.1.1.1", "dns 8.8.8.8")));
        JSONObject applied = new JSONObject(service.applyMemoryLimits(config));
        assertFalse(applied.has("interface_name"));
        assertEquals(192, applied.getInt("mem_limit_mb"));
        assertEquals(100, applied.getInt("gc_percent"));
    }

    /**
     * start answers true even for an empty config. The failure shows up later through status and
     * lastError, and no service controller is left behind.
     */
    @Test
    public void emptyConfigEndsDisconnectedWithItsMessage() throws Exception {
        assertEquals(true, call("start", "config", "").value);
        host.run(300);
        assertEquals("disconnected", call("status").value);
        assertEquals("配置没生成出来,请回到首页重新拉取节点后再试", call("lastError").value);
        assertNull(host.serviceController);
    }

    /**
     * After stop, the core and tunnel fields are cleared, the foreground state ends and stats read
     * 0,0, so no counters survive a disconnect.
     */
    @Test
    public void stopTearsDownAndStopsTheService() throws Exception {
        LumiVpnService service = connect();
        assertEquals(true, call("stop").value);
        host.run(300);
        assertEquals("disconnected", call("status").value);
        assertNull(service.core);
        assertNull(service.tunnel);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(host.serviceController);
        assertEquals("0,0", call("stats").value);
    }

    /**
     * Switching to a sends traffic through the echo node, so after 3500 the stats hold a positive
     * down and up speed and the notification shows them. Closing the tunnel from outside must then
     * be noticed within 2500: the service disconnects, and lastError keeps the cause after a fixed
     * prefix.
     */
    @Test
    public void tickerSamplesTheCountersAndTearsDownOnFatal() throws Exception {
        LumiVpnService service = connect();
        assertEquals(true, call("switchNode", "tag", "a").value.equals("ok"));
        host.run(3500);
        String[] speeds = ((String) call("stats").value).split(",");
        assertTrue(Long.parseLong(speeds[0]) > 0 && Long.parseLong(speeds[1]) > 0);
        assertTrue(notificationText().startsWith("↓ "));
        service.tunnel.close();
        host.run(2500);
        assertEquals("disconnected", call("status").value);
        assertTrue(((String) call("lastError").value).startsWith("连接已中断:tun device closed"));
        assertNull(host.serviceController);
    }

    /**
     * Worked cases: 1023 stays in bytes. 1536 is 1.5 KB and shows as 2, so KB is rounded to a
     * whole number. 1572864 is 1.5 × 1048576 and shows one decimal in MB.
     */
    @Test
    public void formatSpeedUsesBinaryUnits() {
        assertEquals("1023 B/s", LumiVpnService.formatSpeed(1023));
        assertEquals("2 KB/s", LumiVpnService.formatSpeed(1536));
        assertEquals("1.5 MB/s", LumiVpnService.formatSpeed(1572864));
    }

    /**
     * Before connect there is no core, so switchNode fails. After connect the selector's default b
     * is current. A leaf tag can be chosen but the selector tag proxy cannot, and setMode rejects
     * an unknown mode.
     */
    @Test
    public void switchNodeAndSetModeActOnTheConfigNodes() throws Exception {
        assertEquals("fail", call("switchNode", "tag", "a").value);
        LumiVpnService service = connect();
        assertEquals("b", service.core.currentNode());
        assertEquals("ok", call("switchNode", "tag", "a").value);
        assertEquals("a", service.core.currentNode());
        assertEquals("fail", call("switchNode", "tag", "proxy").value);
        assertEquals("ok", call("setMode", "mode", "Global").value);
        assertEquals("fail", call("setMode", "mode", "nonsense").value);
    }

    /**
     * urltest times each outbound: a reaches the echo server with a delay of zero or more, and b
     * hits the closed port and gets -1. urltestConfig does the same for a config passed in. With
     * targets set to b, the async run is polled up to 100 times with 50 between polls, and only b
     * appears in its results. urltestSetup then reports the values just set.
     */
    @Test
    public void urlTestsTimeAConnectToEachOutbound() throws Exception {
        assertEquals("{}", call("delays").value);
        connect();
        assertEquals(true, call("urltest").value);
        JSONObject delays = new JSONObject((String) call("delays").value);
        assertTrue(delays.getLong("a") >= 0);
        assertEquals(-1, delays.getLong("b"));
        assertEquals(-1, new JSONObject((String) call("urltestConfig", "config", config).value).getLong("b"));
        assertEquals(true, call("setUrlTestTargets", "targets", "b").value);
        assertEquals(true, call("setUrlTestMode", "mode", "tcp").value);
        assertEquals(true, call("setUrlTestOnCellular", "on", false).value);
        assertEquals(true, call("setClockOffsetMs", "ms", 5).value);
        assertEquals(true, call("urltestConfigStart", "config", config).value);
        for (int i = 0; i < 100 && !(Boolean) call("urltestConfigDone").value; i++) {
            host.run(50);
        }
        assertEquals("{\"b\":-1}", call("urltestConfigResults").value);
        assertTrue(new JSONObject((String) call("urltestConfigReasons").value).has("b"));
        JSONObject setup = new JSONObject((String) call("urltestSetup").value);
        assertEquals("b", setup.getString("targets"));
        assertFalse(setup.getBoolean("on_cellular"));
        assertEquals(5, setup.getLong("clock_offset_ms"));
    }

    @Test
    public void exitIpAndTheLogTail() throws Exception {
        assertEquals("", call("exitIP").value);
        assertEquals("(未连接)", call("neLog").value);
        LumiVpnService service = connect();
        assertEquals("127.0.0.1", call("exitIP").value);
        assertTrue(((String) call("neLog").value).contains("started on fd"));
        File log = new File(service.getFilesDir(), "stderr.log");
        StringBuilder text = new StringBuilder("cut");
        for (int i = 0; i < 7000; i++) {
            text.append("line ").append(i).append('\n');
        }
        Files.write(log.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        List<String> tail = Arrays.asList(((String) call("neLog").value).split("\n", -1));
        assertEquals(200, tail.size());
        assertEquals("line 6801", tail.get(0));
        assertTrue(log.delete());
        assertEquals("(空)", call("neLog").value);
    }

    /**
     * writeRuleSet stores the bytes under the given name in the rule set directory, and answers
     * false when the name is missing. A CrashReporter is the default handler. A report written by
     * a second instance is returned by readCrashLog once, and the next read is empty.
     */
    @Test
    public void ruleSetsAndTheCrashLog() throws Exception {
        String dir = (String) call("rulesetDir").value;
        assertTrue(dir.endsWith("files/working"));
        assertEquals(true, call("writeRuleSet", "name", "geo.srs", "bytes", new byte[] {1, 2, 3}).value);
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "geo.srs").toPath())));
        assertEquals(false, call("writeRuleSet", "bytes", new byte[] {1}).value);
        assertEquals("", call("readCrashLog").value);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);
        new CrashReporter(host.activity, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(((String) call("readCrashLog").value).contains("IllegalStateException: boom"));
        assertEquals("", call("readCrashLog").value);
    }

    /**
     * sdk 35 and version 1.0 with code 1 are what this setup reports. openDateSettings launches
     * the system date settings screen, and isOnCellular follows the capabilities set on the active
     * network.
     */
    @Test
    public void deviceQueries() throws Exception {
        Map<?, ?> tier = (Map<?, ?>) call("deviceTier").value;
        assertEquals(35, tier.get("sdk"));
        Map<?, ?> version = (Map<?, ?>) call("appVersion").value;
        assertEquals("1.0", version.get("name"));
        assertEquals(1, version.get("code"));
        assertEquals(true, call("openDateSettings").value);
        assertEquals("android.settings.DATE_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
        assertEquals(true, call("startMonitors").value);
        assertEquals(true, call("stopMonitors").value);
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        assertEquals(true, call("isOnCellular").value);
    }

    /**
     * Each case is total memory in MB plus a low-RAM flag: 2048 gives low, 4096 mid, 8192 high,
     * and 8192 with the flag low again, so the flag outweighs memory. Tier.current is cleared
     * before each case so a stored tier isn't reused. After the loop the last tier answered is
     * low, and applyMemoryLimits on {} yields 64 MB; text that is not JSON comes back unchanged.
     */
    @Test
    public void deviceTierFollowsMemoryAndSystem() throws Exception {
        ActivityManager manager = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        long[][] cases = {{2048, 0}, {4096, 0}, {8192, 0}, {8192, 1}};
        String[] tiers = {"low", "mid", "high", "low"};
        for (int i = 0; i < cases.length; i++) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // MB to bytes, for example 2048 × 1048576 = 2147483648.
            info.totalMem = cases[i][0] * 1048576L;
            shadowOf(manager).setMemoryInfo(info);
            shadowOf(manager).setIsLowRamDevice(cases[i][1] == 1);
            Tier.current = null;
            assertEquals(tiers[i], ((Map<?, ?>) call("deviceTier").value).get("tier"));
        }
        LumiVpnService service = new LumiVpnService();
        assertEquals(64, new JSONObject(service.applyMemoryLimits("{}")).getInt("mem_limit_mb"));
        assertEquals("not json", service.applyMemoryLimits("not json"));
    }

    /**
     * A start with the VpnService action and no saved config ends disconnected, and the service
     * stops itself. Once a connect and stop have saved last_config.json, a plain start intent that
     * carries no config reconnects from that file.
     */
    @Test
    public void systemStartReusesTheLastConfig() throws Exception {
        LumiVpnService service = host.startService(new Intent("android.net.VpnService"));
        host.pump();
        assertEquals("disconnected", LumiVpnService.status);
        assertTrue(shadowOf(service).isStoppedBySelf());
        connect();
        assertEquals(true, call("stop").value);
        host.run(300);
        host.startService(new Intent().setClass(host.activity, LumiVpnService.class));
        host.run(300);
        assertEquals("connected", LumiVpnService.status);
    }

    /**
     * onRevoke disconnects and leaves a lastError starting with revoked|. Destroying the service
     * through its controller also disconnects, clears the core and shuts the executor down.
     */
    @Test
    public void revokeAndDestroyDisconnect() throws Exception {
        LumiVpnService service = connect();
        service.onRevoke();
        host.run(300);
        assertEquals("disconnected", LumiVpnService.status);
        assertTrue(LumiVpnService.lastError.startsWith("revoked|"));
        service = connect();
        host.serviceController.destroy();
        host.serviceController = null;
        host.run(300);
        assertEquals("disconnected", LumiVpnService.status);
        assertNull(service.core);
        assertTrue(service.executor.isShutdown());
    }

    /**
     * A first network event is still unlogged after 700, so the core hears of changes only after a
     * delay. The count uses split with limit -1, where the number of pieces minus one equals the
     * number of occurrences, even at the end of the text. The whole sequence of available,
     * available and lost must log exactly one network change.
     */
    @Test
    public void networkChangeReachesTheCoreAfterTheDebounce() throws Exception {
        LumiVpnService service = connect();
        File log = new File(service.getFilesDir(), "stderr.log");
        service.networkCallback.onAvailable(ShadowNetwork.newInstance(41));
        host.run(700);
        assertFalse(file("stderr.log").contains("network changed"));
        host.run(1000);
        service.networkCallback.onAvailable(ShadowNetwork.newInstance(42));
        host.run(300);
        service.networkCallback.onLost(ShadowNetwork.newInstance(42));
        host.run(700);
        assertEquals(1, file("stderr.log").split("network changed", -1).length - 1);
        assertTrue(log.exists());
    }

    /**
     * The shadow's set is cleared first, so descriptors from earlier tests don't count. Traffic
     * through node a makes the core open sockets, which the service protects from its own tunnel.
     * The service becomes protectOwner and descriptors land in the shadow's set.
     * socketProtector.protect passes a given descriptor on the same way.
     */
    @Test
    public void coreSocketsAreProtectedByTheService() throws Exception {
        ShadowVpnProtect.protectedFds.clear();
        LumiVpnService service = connect();
        call("switchNode", "tag", "a");
        host.run(1500);
        assertEquals(service, LumiVpnService.protectOwner);
        assertFalse(ShadowVpnProtect.protectedFds.isEmpty());
        assertTrue(service.socketProtector.protect(7));
        assertTrue(ShadowVpnProtect.protectedFds.contains(7));
    }
}
