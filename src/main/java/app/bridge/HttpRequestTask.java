/*
 * Performs one HTTP request on a worker thread over a network other than the VPN and reports the
 * outcome to the Dart side as a map. It waits up to 1.5 seconds for a usable network and opens the
 * connection bound to that network. It then applies the method, timeouts, headers and body, and
 * reads the response as UTF-8 text, unzipping it if needed. Every path ends in a single reply
 * through ReplyRunnable on the UI thread; any failure, including having no network, yields status
 * 0, an empty body and an error message instead of an exception.
 */
package app.bridge;

import android.content.Context;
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
    /**
     * Keys and values are cast to String when applied, so a non-String entry throws
     * ClassCastException, which run turns into an error response.
     */
    public final Map headers;
    public final String method;
    public final Result pending;
    public final String url;

    public HttpRequestTask(MainActivity activity, String method, String url, Map headers, String body, Result pending) {
        this.activity = activity;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.pending = pending;
    }

    @Override
    public final void run() {
        // Time spent polling for a network, counted in 100 ms steps.
        int waitedMs = 0;
        HashMap response = new HashMap();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The activity's tracked network is tried first, with findUnderlyingNetwork on the
            // connectivity manager as the fallback lookup.
            Network activeNetwork = activity.activeNetwork;
            if (activeNetwork == null) {
                activeNetwork = MainActivity.findUnderlyingNetwork(connectivityManager);
            }
            // Polls every 100 ms until a network appears or 1500 ms have passed, about 15 tries.
            // An interrupt only cuts one sleep short, and waitedMs still grows by 100, so the loop
            // still ends.
            while (true) {
                if (activeNetwork != null || waitedMs >= 1500) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                waitedMs += 100;
                activeNetwork = activity.activeNetwork;
                if (activeNetwork == null) {
                    activeNetwork = MainActivity.findUnderlyingNetwork(connectivityManager);
                }
            }
            if (activeNetwork == null) {
                response.put("status", 0);
                response.put("body", "");
                response.put("error", "no non-vpn network");
            } else {
                URL requestUrl = new URL(url);
                // Opening through the Network object sends the socket over that network instead of
                // the default route.
                HttpURLConnection httpURLConnection = (HttpURLConnection) activeNetwork.openConnection(requestUrl);
                try {
                    // Hosts given as IP literals use the app's own TLS socket factory and hostname verifier
                    if (httpURLConnection instanceof HttpsURLConnection) {
                        String host = requestUrl.getHost();
                        boolean ipHost;
                        if (host == null || host.length() == 0) {
                            ipHost = false;
                        } else {
                            ipHost = StringsKt.startsWith(host, "[", false);
                            if (!ipHost) {
                                ipHost = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$").matcher(host).matches();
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
                    // A body is sent only when it is non-null, non-empty and the method is not
                    // GET; setDoOutput must be called before getOutputStream.
                    if (body != null && body.length() != 0 && !method.equals("GET")) {
                        httpURLConnection.setDoOutput(true);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            outputStream.write(body.getBytes(Charsets.UTF_8));
                        } catch (Throwable error) {
                            // closeFinally closes the stream, keeping the write error as the
                            // primary one, and the error is rethrown to the outer catch.
                            CloseableKt.closeFinally(outputStream, error);
                            throw error;
                        }
                        outputStream.close();
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    // Codes 200 to 399 read the normal stream and anything else reads
                    // getErrorStream, which can be null. For example, a 404 with no error body
                    // gives status 404 and an empty body.
                    InputStream inputStream = responseCode >= 200 && responseCode < 400 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
                    String contentEncoding = httpURLConnection.getHeaderField("Content-Encoding");
                    // The gzip check ignores letter case, so a header of GZIP also triggers
                    // decompression.
                    if (inputStream != null && contentEncoding != null && StringsKt.contains(contentEncoding, "gzip", true)) {
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    String responseBody = "";
                    if (inputStream != null) {
                        InputStreamReader streamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);
                        try {
                            responseBody = TextStreamsKt.readText(bufferedReader);
                        } catch (Throwable error) {
                            CloseableKt.closeFinally(bufferedReader, error);
                            throw error;
                        }
                        bufferedReader.close();
                    }
                    response.put("status", Integer.valueOf(responseCode));
                    response.put("body", responseBody);
                    // The server's Date header is passed on, or null when it is absent.
                    response.put("date", httpURLConnection.getHeaderField("Date"));
                } finally {
                    try {
                        // Errors from disconnect are ignored so they cannot replace a response
                        // already built.
                        httpURLConnection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable error) {
            // Status 0 marks a transport or setup failure, distinct from any real HTTP code. A
            // null message falls back to the exception's toString.
            response.put("status", 0);
            response.put("body", "");
            String message = error.getMessage();
            if (message == null) {
                message = error.toString();
            }
            response.put("error", message);
        }
        activity.runOnUiThread(new ReplyRunnable(pending, 12, response));
    }
}
