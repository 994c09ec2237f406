/*
 * Installed on a popup WebView, sends each navigation request to the parent's webViewClient as if
 * it came from the opening WebView, and loads the URL there when that client does not take over.
 */
package webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebViewClientDelegate extends WebViewClient {
    public final ChromeClientDelegate parent;
    public final WebView webView;

    public WebViewClientDelegate(ChromeClientDelegate chromeClientDelegate, WebView webView) {
        this.parent = chromeClientDelegate;
        this.webView = webView;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        if (!this.parent.webViewClient.shouldOverrideUrlLoading(this.webView, webResourceRequest)) {
            this.webView.loadUrl(webResourceRequest.getUrl().toString());
        }
        // Returning true always stops the popup itself from loading the URL.
        return true;
    }
}
