package webview;

/** Stand-in for the web-view plug-in's AndroidWebKitError: an error the Dart side gets as [code, message, details]. */
public class ChannelError extends Throwable {

    public final String code;
    public final String message;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
