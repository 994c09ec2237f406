package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's BinaryMessenger: holds the method channels by name and hands
 * each call from the Dart side to the handler of its channel. A call on a channel with no handler
 * is answered notImplemented, as the Dart side sees a missing plug-in.
 */
public final class BinaryMessenger {

    private final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
