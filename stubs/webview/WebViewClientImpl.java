package webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the web-view plug-in's WebViewClient: it answers shouldOverrideUrlLoading with
 * the value the Dart side set.
 */
public class WebViewClientImpl extends WebViewClient {

    public boolean returnValueForShouldOverrideUrlLoading;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This stub never tells the Dart side of the request, unlike the plug-in, which reports it
        // before returning.
        return returnValueForShouldOverrideUrlLoading;
    }
}
