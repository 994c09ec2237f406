/*
 * Answers WebView popup requests by creating a child WebView whose navigations go through a
 * WebViewClientDelegate, then hands that view back through the request message.
 */
package webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ChromeClientDelegate extends WebChromeClient {
    public WebViewClient webViewClient;

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        WebView popupView = new WebView(webView.getContext());
        // Without a webViewClient no window is opened, and returning false declines the request.
        if (this.webViewClient == null) {
            return false;
        }
        popupView.setWebViewClient(new WebViewClientDelegate(this, webView));
        ((WebView.WebViewTransport) message.obj).setWebView(popupView);
        message.sendToTarget();
        return true;
    }
}
