/*
 * Drives the web-view plug-in through the host's binary messenger and by calling its handler and
 * callback classes directly. Channel tests send argument lists and inspect the reply list: one
 * element holds a result, and three hold an error's class name, message and details. Chrome client
 * tests push an answer through CallbackAdapter and check how JsResult, JsPromptResult and file
 * chooser callbacks finish. The tests share the InstanceManager taken from the view factory.
 */
package webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.BinaryMessenger;

import console.AndroidHost;

import core.Registrar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The web-view plug-in's handlers, as the engine stand-in registers them at start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    /**
     * Channel names are this prefix followed by the class and method name.
     */
    static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.";
    static final String SET_RETURN_VALUE = PIGEON + "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading";

    AndroidHost host;
    InstanceManager instances;
    WebChromeClientImpl chromeClient;
    /**
     * Counts calls to the completion handler of each JsResult made here; JUnit builds a new test
     * object per test, so it starts at zero.
     */
    int completed;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Taken from the registered webview view factory, so lookups see the same objects the
        // channel handlers create.
        instances = ((PlatformViewFactory) host.activity.viewFactories.get("plugins.flutter.io/webview")).instanceManager;
        // Built over the host's messenger, so the chrome client's calls toward Dart go through the
        // messenger the tests use.
        chromeClient = new WebChromeClientImpl(new Registrar(host.activity.messenger));
    }

    /** Sends a message as the Dart side does and returns the reply. */
    Object send(String channel, Object... arguments) {
        // Starts with a marker that the reply callback overwrites. The tests rely on the reply
        // arriving before send returns; otherwise the marker string comes back.
        Object[] reply = {"no reply"};
        host.activity.messenger.send(channel, Arrays.asList(arguments), value -> reply[0] = value);
        return reply[0];
    }

    /**
     * Instance references travel as a single-entry map keyed instance with the numeric id.
     */
    static Map<String, Object> instance(long id) {
        return Collections.singletonMap("instance", id);
    }

    /** The Dart side's answer to a chrome client event, as the plug-in hands it on. */
    static void answer(kotlin.jvm.functions.Function1 callback, Object value) {
        new CallbackAdapter(0, callback).invoke(new BoxedResult(value));
    }

    JsResult jsResult() {
        // Every completion of the returned result bumps completed.
        return new JsResult(result -> completed++);
    }

    @Test
    public void setSynchronousReturnValueSetsTheFlagOnTheGivenClient() {
        // A client must exist under id 7 first; its constructor replies with a list holding just
        // null.
        assertEquals(Collections.singletonList(null), send(PIGEON + "WebViewClient.pigeon_defaultConstructor", 7));
        assertEquals(Collections.singletonList(null), send(SET_RETURN_VALUE, instance(7), true));
        WebViewClientImpl client = (WebViewClientImpl) instances.getInstance(7);
        // With the flag set to true, shouldOverrideUrlLoading returns true for the request below.
        assertTrue(client.returnValueForShouldOverrideUrlLoading);
        assertTrue(client.shouldOverrideUrlLoading(new WebView(host.activity), request("https://a.test/")));
    }

    @Test
    public void setSynchronousReturnValueErrorPaths() {
        List<?> error = (List<?>) send(SET_RETURN_VALUE, instance(1), true);
        Object[] wrapped = {null};
        // Called directly with a plain WebViewClient, the handler replies with a wrapped
        // IllegalStateException. The reply holds the class name, the message, then the cause and
        // stack trace in one string.
        new PigeonHandler(6).onMessage(Arrays.asList(new WebViewClient(), false), value -> wrapped[0] = value);
        List<?> list = (List<?>) wrapped[0];
        assertEquals(3, list.size());
        assertEquals("IllegalStateException", list.get(0));
        assertTrue(((String) list.get(1)).contains("doesn't support setting the returnValueForShouldOverrideUrlLoading"));
        assertTrue(((String) list.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException"));
        // A missing client (id 1 was never created) throws before any reply; the engine answers null.
        assertNull(error);
    }

    @Test
    public void otherKindParsesItsStringArgument() {
        Object[] reply = {null};
        // Kind 0 parses its one string argument as a long and replies with it; a non-number comes
        // back as a wrapped NumberFormatException.
        new PigeonHandler(0).onMessage(Collections.singletonList("42"), value -> reply[0] = value);
        assertEquals(Collections.singletonList(42L), reply[0]);
        new PigeonHandler(0).onMessage(Collections.singletonList("forty"), value -> reply[0] = value);
        assertEquals("NumberFormatException", ((List<?>) reply[0]).get(0));
    }

    @Test
    public void repliesToWebViewClientEventsAreHandled() {
        BinaryMessenger messenger = host.activity.messenger;
        // Runs kinds 0 through 5 against an unreachable channel, a three-element error reply and a
        // one-element success reply; none of these may throw.
        for (int kind = 0; kind <= 5; kind++) {
            // No Dart handler: the channel cannot be reached.
            messenger.send(PIGEON + "WebViewClient.onPageFinished", Arrays.asList("a", "b"), new PigeonHandler(kind));
            new PigeonHandler(kind).reply(Arrays.asList("code", "message", null));
            new PigeonHandler(kind).reply(Collections.singletonList(null));
        }
        // For kind 3, an error reply whose code is null throws NullPointerException.
        try {
            new PigeonHandler(3).reply(Arrays.asList(null, "message", null));
            fail("an error reply needs its code");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void jsAlertConfirmAndPromptFollowTheDartAnswer() {
        JsResult confirm = jsResult();
        // With kind 0, true confirms the dialog and null cancels it; with kind 1, even a null
        // answer confirms it.
        answer(new JsConfirmCallback(chromeClient, confirm, 0), true);
        assertTrue(confirm.getResult());
        JsResult cancel = jsResult();
        answer(new JsConfirmCallback(chromeClient, cancel, 0), null);
        assertTrue(shadowOf(cancel).wasCancelled());
        JsResult alert = jsResult();
        answer(new JsConfirmCallback(chromeClient, alert, 1), null);
        assertTrue(alert.getResult());

        JsPromptResult prompt = new JsPromptResult(result -> completed++);
        // An empty string still confirms the prompt and is passed on as the entered text, while
        // null cancels it.
        answer(new JsPromptCallback(chromeClient, 0, prompt), "");
        assertTrue(prompt.getResult());
        assertEquals("", prompt.getStringResult());
        JsPromptResult cancelled = new JsPromptResult(result -> completed++);
        answer(new JsPromptCallback(chromeClient, 0, cancelled), null);
        assertTrue(shadowOf(cancelled).wasCancelled());
        // Five results were made and three were confirmed (confirm, alert, prompt); the cancelled
        // ones are checked through the shadow, and only the confirms add to the count.
        assertEquals(3, completed);
    }

    @Test
    public void aFailedDartAnswerIsLoggedAndLeavesTheDialogOpen() {
        JsResult result = jsResult();
        // When the answer is a Failure, the dialog is neither confirmed nor cancelled, and the
        // ChannelError is logged under the WebViewPlugin tag.
        answer(new JsConfirmCallback(chromeClient, result, 0),
                new kotlin.Result.Failure(new ChannelError("channel-error", "unreachable", "")));
        assertEquals(0, completed);
        assertFalse(shadowOf(result).wasCancelled());
        assertEquals("unreachable", ShadowLog.getLogsForTag("WebViewPlugin").get(0).throwable.getMessage());
    }

    @Test
    public void fileChooserHandsTheUrisOnWhenMultipleFilesAreAllowed() {
        Uri[][] chosen = {null};
        // With multiple files allowed, each string becomes a parsed Uri in the same order; with it
        // false, chosen stays null.
        answer(new FileChooserResultCallback(chromeClient, true, value -> chosen[0] = (Uri[]) value),
                Arrays.asList("content://a/1", "file:///b"));
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("file:///b")}, chosen[0]);
        chosen[0] = null;
        answer(new FileChooserResultCallback(chromeClient, false, value -> chosen[0] = (Uri[]) value),
                Collections.singletonList("file:///b"));
        assertNull(chosen[0]);
    }

    @Test
    public void popupWindowLoadsInTheOriginalViewUnlessTheClientTakesOver() {
        WebView webView = new WebView(host.activity);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        // With no WebViewClientImpl on the chrome client, onCreateWindow returns false.
        assertFalse(chromeClient.onCreateWindow(webView, false, true, message));

        WebViewClientImpl client = new WebViewClientImpl();
        chromeClient.webViewClient = client;
        // Once a client is set, a popup WebView is handed back through the transport in the
        // message.
        assertTrue(chromeClient.onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // The popup's client loads the requested URL into the original web view and returns true.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://a.test/")));
        assertEquals("https://a.test/", shadowOf(webView).getLastLoadedUrl());
        // With the client's return flag true, the popup no longer loads the URL into the original
        // view, though it still returns true.
        client.returnValueForShouldOverrideUrlLoading = true;
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://b.test/")));
        assertEquals("https://a.test/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cookieRemovalAndScriptResultsReachTheCallback() {
        Object[] received = {null};
        // ReceiveValueCallback boxes whatever value it receives; cookie removal reports true.
        CookieManager.getInstance().removeAllCookies(new ReceiveValueCallback(value -> received[0] = value, 0));
        assertEquals(Boolean.TRUE, ((BoxedResult) received[0]).value);
        WebView webView = new WebView(host.activity);
        webView.evaluateJavascript("1 + 1", new ReceiveValueCallback(value -> received[0] = value, 1));
        // The script result is delivered by invoking the callback the shadow kept.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("2", ((BoxedResult) received[0]).value);
    }

    @Test
    public void platformViewFactoryReturnsTheViewUnderItsId() {
        // Creates a web view under id 3 over the channel; the factory must then return that same
        // view.
        send(PIGEON + "WebView.pigeon_defaultConstructor", 3);
        PlatformViewFactory factory = (PlatformViewFactory) host.activity.viewFactories.get("plugins.flutter.io/webview");
        View view = factory.create(host.activity, 3).getView();
        assertSame(instances.getInstance(3), view);
        io.flutter.plugin.platform.PlatformView platformView = () -> view;
        // A PlatformView added under id 4 is returned as it is.
        instances.addDartCreatedInstance(platformView, 4);
        assertSame(platformView, factory.create(host.activity, 4));
        // An unknown id and a null id each raise IllegalStateException with the messages checked
        // below.
        try {
            factory.create(host.activity, 9);
            fail("no view under 9");
        } catch (IllegalStateException expected) {
            assertEquals("Unable to find a PlatformView or View instance: 9, null", expected.getMessage());
        }
        try {
            factory.create(host.activity, null);
            fail("no id");
        } catch (IllegalStateException expected) {
            assertEquals("An identifier is required to retrieve a View instance.", expected.getMessage());
        }
    }

    /**
     * A GET main-frame request with a gesture, no redirect and no headers, enough for
     * shouldOverrideUrlLoading to read its URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
