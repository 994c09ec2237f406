package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.cyvonor.app.MainActivity;

import app.tasks.ReplyRunnable;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpRequestTask implements Runnable {
    public final MainActivity activity;
    public final String body;
    public final Map headers;
    public final String method;
    public final Result pending;
    public final String url;

    public HttpRequestTask(MainActivity mainActivity, String str, String url, Map map, String str2, Result methodResult) {
        this.activity = mainActivity;
        this.method = str;
        this.url = url;
        this.headers = map;
        this.body = str2;
        this.pending = methodResult;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String method = this.method;
        String url = this.url;
        Map headers = this.headers;
        String body = this.body;
        Result pending = this.pending;
        int i = 0;
        HashMap hashMap = new HashMap();
        try {
            Object systemService = activity.getSystemService("connectivity");
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            Network activeNetwork = activity.activeNetwork;
            if (activeNetwork == null) {
                activeNetwork = MainActivity.findUnderlyingNetwork(connectivityManager);
            }
            while (true) {
                if (activeNetwork != null || i >= 1500) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                i += 100;
                activeNetwork = activity.activeNetwork;
                if (activeNetwork == null) {
                    activeNetwork = MainActivity.findUnderlyingNetwork(connectivityManager);
                }
            }
            if (activeNetwork == null) {
                hashMap.put("status", 0);
                hashMap.put("body", "");
                hashMap.put("error", "no non-vpn network");
            } else {
                URL url2 = new URL(url);
                URLConnection openConnection = activeNetwork.openConnection(url2);
                HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
                try {
                    // Hosts given as IP literals use the app's own TLS socket factory and hostname verifier
                    if (httpURLConnection instanceof HttpsURLConnection) {
                        String host = url2.getHost();
                        boolean ipHost;
                        if (host == null || host.length() == 0) {
                            ipHost = false;
                        } else {
                            ipHost = StringsKt.startsWith(host, "[", false);
                            if (!ipHost) {
                                Pattern compile = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
                                ipHost = compile.matcher(host).matches();
                            }
                        }
                        if (ipHost) {
                            ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory((SSLSocketFactory) activity.stateHolder.getValue());
                            ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new TrustAllHostnameVerifier());
                        }
                    }
                    httpURLConnection.setRequestMethod(method);
                    httpURLConnection.setConnectTimeout(12000);
                    httpURLConnection.setReadTimeout(15000);
                    httpURLConnection.setInstanceFollowRedirects(true);
                    for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                        httpURLConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                    if (body != null && body.length() != 0 && !method.equals("GET")) {
                        httpURLConnection.setDoOutput(true);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            outputStream.write(body.getBytes(Charsets.UTF_8));
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(outputStream, th);
                            throw th;
                        }
                        outputStream.close();
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    InputStream inputStream = responseCode >= 200 && responseCode < 400 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
                    String headerField = httpURLConnection.getHeaderField("Content-Encoding");
                    if (inputStream != null && headerField != null && StringsKt.contains(headerField, "gzip", true)) {
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    String responseBody = "";
                    if (inputStream != null) {
                        InputStreamReader streamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);
                        try {
                            responseBody = TextStreamsKt.readText(bufferedReader);
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(bufferedReader, th2);
                            throw th2;
                        }
                        bufferedReader.close();
                    }
                    hashMap.put("status", Integer.valueOf(responseCode));
                    hashMap.put("body", responseBody);
                    hashMap.put("date", httpURLConnection.getHeaderField("Date"));
                } finally {
                    try {
                        httpURLConnection.disconnect();
                    } catch (Throwable th3) {
                    }
                }
            }
        } catch (Throwable th4) {
            hashMap.put("status", 0);
            hashMap.put("body", "");
            String message = th4.getMessage();
            if (message == null) {
                message = th4.toString();
            }
            hashMap.put("error", message);
        }
        activity.runOnUiThread(new ReplyRunnable(pending, 12, hashMap));
    }
}
