/*
 * Background actions on the running core, chosen by mode: pass on a network change, run one
 * monitoring tick, report speeds, delay-test all nodes, fetch the exit IP, or read the tail of
 * stderr.log. The tick in mode 1 updates the speed, total and sample-time fields on the service
 * that mode 2 reads. It also ends the session when the core reports a fatal error. The values
 * returned for modes 2, 3, 4 and the default match what ResultCallback expects for the same mode
 * numbers.
 */
package app.bridge;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.R;

import io.lumi.core.mobile.Instance;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import state.StateRunnable;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

public final class VpnServiceTask implements Function0 {

    public final int mode;
    public final LumiVpnService service;

    public VpnServiceTask(LumiVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // text collects the node name in mode 1 and the exit IP in mode 4; it starts empty, so a
        // missing value gives an empty string.
        String text = "";
        switch (mode) {
            case 0:
                Instance instance = service.core;
                if (instance != null) {
                    instance.onNetworkChange();
                }
                return Unit.INSTANCE;
            case 1:
                Instance instance2 = service.core;
                if (instance2 != null) {
                    String fatal = null;
                    try {
                        // A non-empty fatal() string means the core has stopped; an error while
                        // reading it counts as no fatal error.
                        fatal = instance2.fatal();
                    } catch (Throwable ignored) {
                    }
                    if (fatal == null || fatal.length() == 0) {
                        // 按采样间隔计算上下行速度
                        try {
                            long trafficUp = instance2.trafficUp();
                            long trafficDown = instance2.trafficDown();
                            long now = System.currentTimeMillis();
                            // lastSampleTime holds the time of the last sample, and 0 means no
                            // sample yet; the first tick only records a baseline and leaves speeds
                            // untouched.
                            if (service.lastSampleTime != 0) {
                                // Speed is the counter growth per second over the interval. For
                                // example, 1,000,000 more down over dt = 2.0 s gives 500,000.
                                // Ticks under 0.2 s apart change nothing, so the baseline stays
                                // for the next tick. Math.max clamps a negative change, such as a
                                // counter reset, to 0.
                                double dt = (now - service.lastSampleTime) / 1000.0;
                                if (dt > 0.2) {
                                    service.uploadSpeed = Math.max(0L, (long) ((trafficUp - service.uploadTotal) / dt));
                                    service.downloadSpeed = Math.max(0L, (long) ((trafficDown - service.downloadTotal) / dt));
                                    service.uploadTotal = trafficUp;
                                    service.downloadTotal = trafficDown;
                                    service.lastSampleTime = now;
                                }
                            } else {
                                service.uploadTotal = trafficUp;
                                service.downloadTotal = trafficDown;
                                service.lastSampleTime = now;
                            }
                        } catch (Throwable e) {
                            // If reading the counters throws, the tick ends without touching the
                            // notification.
                            return Unit.INSTANCE;
                        }
                        // The notification is refreshed only while status is "connected". It shows
                        // both speeds, and the current node name, or the connected text when there
                        // is none.
                        if (LumiVpnService.status.equals("connected")) {
                            try {
                                String currentNode = instance2.currentNode();
                                if (currentNode != null) {
                                    text = currentNode;
                                }
                            } catch (Throwable ignored) {
                            }
                            String traffic = "↓ " + LumiVpnService.formatSpeed(service.downloadSpeed) + "    ↑ " + LumiVpnService.formatSpeed(service.uploadSpeed);
                            if (text.length() == 0) {
                                text = service.getString(R.string.notif_connected);
                            }
                            service.updateNotification(traffic, text);
                        }
                    } else {
                        // startId is captured before releaseResources, so the status reset and the
                        // posted update refer to the session that failed; if a new start changed
                        // startId meanwhile, status is left alone.
                        int id = service.startId;
                        service.logConnectionError("\u8fde\u63a5\u5df2\u4e2d\u65ad:" + fatal, null);
                        service.releaseResources();
                        if (service.startId == id) {
                            LumiVpnService.status = "disconnected";
                        }
                        service.mainHandler.post(new StateRunnable(id, 3, service));
                    }
                }
                return Unit.INSTANCE;
            case 2:
                // The reply is the plain pair "upload,download", for example "1200,53000".
                return service.uploadSpeed + "," + service.downloadSpeed;
            case 3:
                String json = "{}";
                try {
                    Instance instance3 = service.core;
                    if (instance3 != null) {
                        String tested = instance3.urlTestAll();
                        if (tested != null) {
                            json = tested;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // An empty result or "{}" keeps the previous delaysJson instead of wiping it.
                if (json.length() > 0 && !json.equals("{}")) {
                    service.delaysJson = json;
                }
                // The answer is "ok" even when the test fails; the results are kept only in
                // delaysJson.
                return "ok";
            case 4:
                try {
                    Instance instance4 = service.core;
                    if (instance4 != null) {
                        String exitIP = instance4.exitIP();
                        if (exitIP != null) {
                            text = exitIP;
                        }
                    }
                } catch (Throwable ignored) {
                }
                return text;
            default:
                // 只读 stderr.log 末尾 64KB,保留最后 200 行
                try {
                    File file = new File(service.getFilesDir(), "stderr.log");
                    if (file.exists() && file.length() != 0) {
                        long length = file.length();
                        // At most the last 65536 bytes are read. For a 100000-byte log, start is
                        // 34464 and 65536 bytes are read; a shorter file is read from 0.
                        long start = length > 65536 ? length - 65536 : 0L;
                        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                        String tail;
                        try {
                            randomAccessFile.seek(start);
                            byte[] bytes = new byte[(int) (length - start)];
                            randomAccessFile.readFully(bytes);
                            String content = new String(bytes, Charsets.UTF_8);
                            if (start > 0) {
                                // When reading starts mid-file, the first line may be partial, so
                                // text up to the first newline is dropped; if there is no newline,
                                // the whole chunk is kept.
                                content = StringsKt.substringAfter(content, '\n', content);
                            }
                            List lines = StringsKt.lines(content);
                            int lastLines = 200;
                            List kept;
                            // The last 200 lines are kept, by index on random-access lists and by
                            // list iterator otherwise; for example, 350 lines keeps indexes 150 to
                            // 349.
                            if (lastLines >= lines.size()) {
                                kept = CollectionsKt.toList(lines);
                            } else {
                                int size = lines.size();
                                ArrayList arrayList = new ArrayList(lastLines);
                                if (lines instanceof RandomAccess) {
                                    for (int index = size - lastLines; index < size; index++) {
                                        arrayList.add(lines.get(index));
                                    }
                                } else {
                                    Iterator it = lines.listIterator(size - lastLines);
                                    while (it.hasNext()) {
                                        arrayList.add(it.next());
                                    }
                                }
                                kept = arrayList;
                            }
                            tail = String.join("\n", kept);
                        } catch (Throwable error) {
                            // closeFinally closes the file while keeping the original error as the
                            // one rethrown.
                            CloseableKt.closeFinally(randomAccessFile, error);
                            throw error;
                        }
                        randomAccessFile.close();
                        return tail;
                    }
                    // An absent or empty log returns a fixed placeholder. Any I/O error returns
                    // the same fallback text that ResultCallback uses for a null log.
                    return "(空)";
                } catch (Throwable e) {
                    return "(读取失败)";
                }
        }
    }
}
