package io.lumi.core.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the native VPN core (see Mobile): one running session. Its nodes are
 * the config's outbounds; while it runs it keeps a protected connection to the selected node and
 * sends it a keep-alive every second, counting the bytes that go out and come back. Once the
 * tunnel descriptor it was started on is gone, fatal() names that cause and the session stops.
 */
public final class Instance {

    static final List<String> MODES = Arrays.asList("rule", "global", "direct");
    static final byte[] KEEP_ALIVE = "PING\n".getBytes(StandardCharsets.US_ASCII);

    final Map<String, InetSocketAddress> nodes;
    final int tunFd;
    final Path tunTarget;
    final AtomicLong up = new AtomicLong();
    final AtomicLong down = new AtomicLong();
    volatile String current;
    volatile String mode = "rule";
    volatile String fatal = "";
    volatile boolean closed;
    volatile Socket link;
    volatile Mobile.UrlTest test;

    Instance(JSONObject config, int tunFd) throws IOException, JSONException {
        this.nodes = Mobile.outbounds(config);
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException("no outbound with a server");
        }
        this.tunFd = tunFd;
        this.tunTarget = Files.readSymbolicLink(tunPath());
        String preferred = null;
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("selector".equals(outbound.optString("type"))) {
                preferred = outbound.optString("default", null);
            }
        }
        this.current = nodes.containsKey(preferred) ? preferred : nodes.keySet().iterator().next();
        Thread keeper = new Thread(this::keepAlive, "core-" + tunFd);
        keeper.setDaemon(true);
        keeper.start();
    }

    public void close() {
        closed = true;
        cancelUrlTest();
        dropLink();
        Mobile.log("closed");
    }

    public void cancelUrlTest() {
        Mobile.UrlTest running = test;
        if (running != null) {
            running.cancelled = true;
        }
    }

    public boolean setMode(String newMode) {
        if (!MODES.contains(newMode)) {
            return false;
        }
        mode = newMode;
        Mobile.log("mode " + newMode);
        return true;
    }

    public boolean selectNode(String tag) {
        if (!nodes.containsKey(tag)) {
            return false;
        }
        current = tag;
        dropLink();
        Mobile.log("node " + tag);
        return true;
    }

    /** The underlying network changed: the link to the node is dialled again. */
    public void onNetworkChange() {
        Mobile.log("network changed");
        dropLink();
    }

    public String fatal() {
        return fatal;
    }

    public long trafficUp() {
        return up.get();
    }

    public long trafficDown() {
        return down.get();
    }

    public String currentNode() {
        return current;
    }

    public String urlTestAll() {
        Mobile.UrlTest run = new Mobile.UrlTest(nodes);
        test = run;
        run.run();
        return run.delays();
    }

    /** The address that traffic leaves from: the selected node's server. */
    public String exitIP() throws IOException {
        return InetAddress.getByName(nodes.get(current).getHostString()).getHostAddress();
    }

    Path tunPath() {
        return Paths.get("/proc/self/fd/" + tunFd);
    }

    boolean tunAlive() {
        try {
            return Files.readSymbolicLink(tunPath()).equals(tunTarget);
        } catch (IOException e) {
            return false;
        }
    }

    void dropLink() {
        Socket socket = link;
        link = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void keepAlive() {
        byte[] buffer = new byte[4096];
        while (!closed) {
            if (!tunAlive()) {
                fatal = "tun device closed (fd " + tunFd + ")";
                Mobile.log(fatal);
                dropLink();
                return;
            }
            try {
                Socket socket = link;
                if (socket == null) {
                    socket = Mobile.dial(nodes.get(current));
                    socket.setSoTimeout(1);
                    link = socket;
                }
                OutputStream out = socket.getOutputStream();
                out.write(KEEP_ALIVE);
                up.addAndGet(KEEP_ALIVE.length);
                InputStream in = socket.getInputStream();
                int n = 0;
                try {
                    while ((n = in.read(buffer)) > 0) {
                        down.addAndGet(n);
                    }
                } catch (SocketTimeoutException ignored) {
                }
                if (n < 0) {
                    dropLink();
                }
            } catch (IOException e) {
                Mobile.log("link to " + current + ": " + e.getMessage());
                dropLink();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
