package io.lumi.core.mobile;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native VPN core's gomobile bindings (io.lumi.core.mobile), which no registry
 * serves. It proxies nothing: an Instance knows the outbounds of its config as its nodes, keeps
 * a protected connection to the selected node, and watches its tunnel descriptor. URL tests time
 * a TCP connect to each outbound's server and port. Log lines go to the file set by setLogFile.
 */
public final class Mobile {

    static final int CONNECT_TIMEOUT_MS = 5000;

    static volatile String logFile;
    static volatile SocketProtector protector;

    static volatile String urlTestMode = "tcp";
    static volatile String urlTestTargets = "";
    static volatile boolean urlTestOnCellular = true;
    static volatile long clockOffsetMs;

    /** The URL test of a config started by urlTestConfigStart. */
    static volatile UrlTest configTest;

    private Mobile() {
    }

    public static void setLogFile(String path) {
        logFile = path;
        log("log file " + path);
    }

    public static void setProtect(SocketProtector socketProtector) {
        protector = socketProtector;
    }

    public static Instance startFD(String config, int tunFd) throws Exception {
        Instance instance = new Instance(new JSONObject(config), tunFd);
        log("started on fd " + tunFd + ", node " + instance.currentNode());
        return instance;
    }

    public static String urlTestConfig(String config) throws Exception {
        UrlTest test = new UrlTest(outbounds(new JSONObject(config)));
        test.run();
        return test.delays();
    }

    public static void urlTestConfigStart(String config) throws Exception {
        UrlTest test = new UrlTest(outbounds(new JSONObject(config)));
        UrlTest previous = configTest;
        if (previous != null) {
            previous.cancelled = true;
        }
        configTest = test;
        new Thread(test, "urltest").start();
    }

    public static boolean urlTestConfigDone() {
        UrlTest test = configTest;
        return test == null || test.done;
    }

    public static String urlTestConfigResults() {
        UrlTest test = configTest;
        return test == null ? "{}" : test.delays();
    }

    public static String urlTestConfigReasons() {
        UrlTest test = configTest;
        return test == null ? "{}" : test.reasons();
    }

    public static String urlTestSetup() throws JSONException {
        return new JSONObject().put("mode", urlTestMode).put("targets", urlTestTargets)
                .put("on_cellular", urlTestOnCellular).put("clock_offset_ms", clockOffsetMs)
                .toString();
    }

    public static void setUrlTestMode(String mode) {
        urlTestMode = mode;
    }

    /** Comma-separated outbound tags; when set, URL tests measure only these. */
    public static void setUrlTestTargets(String targets) {
        urlTestTargets = targets;
    }

    public static void setUrlTestOnCellular(boolean on) {
        urlTestOnCellular = on;
    }

    public static void setClockOffsetMs(long ms) {
        clockOffsetMs = ms;
    }

    /** The outbounds of a config that name a server, by tag, in config order. */
    static Map<String, InetSocketAddress> outbounds(JSONObject config) throws JSONException {
        Map<String, InetSocketAddress> nodes = new LinkedHashMap<>();
        JSONArray list = config.optJSONArray("outbounds");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject outbound = list.getJSONObject(i);
            if (outbound.has("server")) {
                nodes.put(outbound.getString("tag"), InetSocketAddress.createUnresolved(
                        outbound.getString("server"), outbound.optInt("server_port", 443)));
            }
        }
        return nodes;
    }

    /** Opens a TCP connection to a node and hands its descriptor to the protector. */
    static Socket dial(InetSocketAddress node) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(node.getHostString(), node.getPort()),
                    CONNECT_TIMEOUT_MS);
            SocketProtector p = protector;
            if (p != null && !p.protect(descriptorOf(socket))) {
                log("protect failed for " + node.getHostString() + ":" + node.getPort());
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** The descriptor of a connected socket, found by its inode in /proc; -1 when not found. */
    static long descriptorOf(Socket socket) {
        String local = String.format(":%04X", socket.getLocalPort());
        String remote = String.format(":%04X", socket.getPort());
        String inode = null;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 9 && fields[1].endsWith(local) && fields[2].endsWith(remote)) {
                        inode = "socket:[" + fields[9] + "]";
                    }
                }
            } catch (IOException ignored) {
            }
        }
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                try {
                    if (Files.readSymbolicLink(fd).toString().equals(inode)) {
                        return Long.parseLong(fd.getFileName().toString());
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return -1;
    }

    static synchronized void log(String line) {
        String path = logFile;
        if (path == null) {
            return;
        }
        try (Writer out = new FileWriter(path, true)) {
            out.write(new Date(System.currentTimeMillis() + clockOffsetMs) + " " + line + "\n");
        } catch (IOException ignored) {
        }
    }

    /** One URL test run: the connect time to each node in ms, or -1 with a reason. */
    static final class UrlTest implements Runnable {

        final Map<String, InetSocketAddress> nodes;
        final Map<String, Long> results = new LinkedHashMap<>();
        final Map<String, String> reasons = new LinkedHashMap<>();
        volatile boolean cancelled;
        volatile boolean done;

        UrlTest(Map<String, InetSocketAddress> nodes) {
            List<String> targets = new ArrayList<>();
            for (String tag : urlTestTargets.split(",")) {
                if (nodes.containsKey(tag.trim())) {
                    targets.add(tag.trim());
                }
            }
            this.nodes = new LinkedHashMap<>(nodes);
            if (!targets.isEmpty()) {
                this.nodes.keySet().retainAll(targets);
            }
        }

        @Override
        public void run() {
            for (Map.Entry<String, InetSocketAddress> node : nodes.entrySet()) {
                if (cancelled) {
                    break;
                }
                long start = System.nanoTime();
                try (Socket ignored = dial(node.getValue())) {
                    synchronized (this) {
                        results.put(node.getKey(), (System.nanoTime() - start) / 1000000L);
                    }
                } catch (IOException e) {
                    synchronized (this) {
                        results.put(node.getKey(), -1L);
                        reasons.put(node.getKey(), String.valueOf(e.getMessage()));
                    }
                }
            }
            log("url test " + delays() + (cancelled ? " (cancelled)" : ""));
            done = true;
        }

        synchronized String delays() {
            return new JSONObject(results).toString();
        }

        synchronized String reasons() {
            return new JSONObject(reasons).toString();
        }
    }
}
