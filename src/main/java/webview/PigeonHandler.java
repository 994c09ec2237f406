/*
 * One class serves as a Pigeon message handler, a reply receiver and a window insets listener,
 * with kind choosing the behavior. As a handler it decodes a List of arguments, runs the action in
 * a try block and replies with a List: one element holding the result on success, or three
 * elements, code, message and details, on error. As a reply receiver it checks what Dart sent back
 * for one of six WebViewClient callback channels. The static helpers throw exceptions whose
 * messages are a prefix followed by the given values.
 */
package webview;

import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PigeonHandler implements io.flutter.plugin.common.BasicMessageChannel.MessageHandler, io.flutter.plugin.common.BasicMessageChannel.Reply, androidx.core.view.OnApplyWindowInsetsListener {
    /**
     * Chooses the branch in onMessage and reply: 6 is the only special kind for messages, 0 to 4
     * each pick a channel name in reply, and every other value falls to the default branches.
     */
    public final int kind;

    public PigeonHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Takes value before prefix, but the message puts prefix first: value 7 with prefix "Bad
     * value: " gives "Bad value: 7". The method never returns normally.
     */
    public static void throwIllegalState(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Never returns normally; the message is used unchanged.
     */
    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    /**
     * Here prefix comes first; the float is appended in Java's decimal form, so "Width: " with
     * 2.5f gives "Width: 2.5".
     */
    public static void throwIllegalArgument(String prefix, float value) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Parts are appended with no separators: prefix "a" with "b", 1 and 2 gives "ab12".
     */
    public static void throwIllegalStateParts(String prefix, Object first, Object second, Object third) {
        throw new IllegalStateException(new StringBuilder(prefix).append(first).append(second).append(third).toString());
    }

    /**
     * Same as the three-part form with a fourth part appended.
     */
    public static void throwIllegalStateMoreParts(String prefix, Object first, Object second, Object third, Object fourth) {
        throw new IllegalStateException(new StringBuilder(prefix).append(first).append(second).append(third).append(fourth).toString());
    }

    /**
     * Throws a checked IOException with prefix then value; the value argument again comes first.
     */
    public static void throwIoError(Object value, String prefix) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Builds the same message as throwIoError.
     */
    public static void throwIoException(Object value, String prefix) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(value).toString());
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Passes the insets through as given, changing or consuming nothing.
        return insets;
    }

    @Override // io.flutter.plugin.common.BasicMessageChannel.MessageHandler
    public final void onMessage(Object message, io.flutter.plugin.common.BasicMessageChannel.Reply reply) {
        switch (this.kind) {
            case 6: {
                List list = (List) message;
                Object clientArg = list.get(0);
                // getClass serves as a null check on each argument; it runs before the try block,
                // so a null argument or a failed cast throws out of onMessage instead of becoming
                // an error reply.
                clientArg.getClass();
                WebViewClient client = (WebViewClient) clientArg;
                Object valueArg = list.get(1);
                valueArg.getClass();
                boolean returnValue = ((Boolean) valueArg).booleanValue();
                List replyList = null;
                try {
                    // Only a WebViewClientImpl has the flag; any other WebViewClient takes the
                    // IllegalStateException path and gets an error reply.
                    if (client instanceof WebViewClientImpl) {
                        ((WebViewClientImpl) client).returnValueForShouldOverrideUrlLoading = returnValue;
                    } else {
                        throw new IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.");
                    }
                    // A void call succeeds with a one-element list holding null.
                    replyList = CollectionsKt.listOf((Object) null);
                } catch (Throwable error) {
                    // A ChannelError keeps its own code, message and details; any other Throwable
                    // is described by its simple class name, its toString and a text with cause
                    // and stack trace.
                    if (error instanceof ChannelError) {
                        ChannelError channelError = (ChannelError) error;
                        replyList = CollectionsKt.listOf(new Object[]{channelError.code, channelError.message, channelError.details});
                    } else {
                        // Example: a ClassCastException gives code "ClassCastException", its
                        // toString as message, and details starting "Cause: null" when it has no
                        // cause.
                        replyList = CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    }
                }
                // reply is called exactly once per message, on both the success and the error
                // path.
                reply.reply(replyList);
                return;
            }
            // Every kind other than 6 parses the first argument, a string, as a Long; parse failures
            // come back as an error reply.
            default: {
                Object textArg = ((List) message).get(0);
                // Checked before the try block as well, so a null first argument throws
                // NullPointerException out of onMessage.
                textArg.getClass();
                String text = (String) textArg;
                List replyList = null;
                try {
                    // Long.valueOf parses decimal text: "42" replies with 42, while "4x" throws
                    // NumberFormatException and is replied with code "NumberFormatException".
                    replyList = CollectionsKt.listOf(Long.valueOf(text));
                } catch (Throwable error) {
                    if (error instanceof ChannelError) {
                        ChannelError channelError = (ChannelError) error;
                        replyList = CollectionsKt.listOf(new Object[]{channelError.code, channelError.message, channelError.details});
                    } else {
                        replyList = CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    }
                }
                reply.reply(replyList);
                return;
            }
        }
    }

    // The error built from a channel reply is created and then discarded.
    @Override // io.flutter.plugin.common.BasicMessageChannel.Reply
    public final void reply(Object response) {
        // Each case inspects the reply to one WebViewClient callback sent to Dart; the cases
        // differ only in the channel named in the connection error.
        switch (this.kind) {
            case 0:
                // A response that is not a List, including null, is treated as a failed
                // connection, and a channel-error with empty details is built.
                if (response instanceof List) {
                    List list = (List) response;
                    // A List of more than one element is read as an error triple; a one-element
                    // success reply such as [null] skips this block.
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        // code and message must be non-null Strings, while details is cast without
                        // a null check, so null details are accepted.
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.",
                            "");
                }
                return;
            case 1:
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.",
                            "");
                }
                return;
            case 2:
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.",
                            "");
                }
                return;
            case 3:
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.",
                            "");
                }
                return;
            case 4:
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.",
                            "");
                }
                return;
            // Kind 5, kind 6, larger values and negative values all use the doUpdateVisitedHistory
            // channel name.
            default:
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        Object codeArg = list.get(0);
                        codeArg.getClass();
                        String code = (String) codeArg;
                        Object messageArg = list.get(1);
                        messageArg.getClass();
                        String message = (String) messageArg;
                        String details = (String) list.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.",
                            "");
                }
                return;
        }
    }

    /**
     * The second argument is not stored; only kind is kept.
     */
    public PigeonHandler(int kind, Object obj) {
        this.kind = kind;
    }
}
