package io.flutter.plugin.common;

/** Stand-in for the Flutter embedding's MethodChannel: a named channel on an engine messenger. */
public final class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** The handler of the calls on a channel. */
    public interface MethodCallHandler {

        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call. */
    public interface Result {

        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
