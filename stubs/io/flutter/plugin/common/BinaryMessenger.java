package io.flutter.plugin.common;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;
import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's BinaryMessenger: holds the method channels by name and hands
 * each call from the Dart side to the handler of its channel. A call on a channel with no handler
 * is answered notImplemented, as the Dart side sees a missing plug-in. It also holds the basic
 * message channels' handlers by name; a message on a channel with no handler, or whose handler
 * throws, is answered null.
 */
public final class BinaryMessenger {

    private final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, MessageHandler> messageHandlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, MethodCall call, Result result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void setMessageHandler(String channel, MessageHandler handler) {
        // A null handler throws NullPointerException here, unlike Flutter, where null removes the
        // channel's handler.
        messageHandlers.put(channel, handler);
    }

    public void send(String channel, Object message, Reply reply) {
        MessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            // As the engine does, a handler's uncaught exception is logged and answered null.
            Log.e("BinaryMessenger", "Uncaught exception in the handler of " + channel, e);
            reply.reply(null);
        }
    }
}
