package core;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webview.InstanceManager;

/**
 * Stand-in for the web-view plug-in's registrar of its pigeon APIs: their instance manager, their
 * handlers on the engine messenger, and the log of errors that the Dart side's answers carry. As
 * the plug-in's codec does, it reads an instance reference among a message's arguments (written
 * {"instance": id} here) as the instance of that id.
 */
public final class Registrar {

    public final InstanceManager instanceManager = new InstanceManager();
    private final BinaryMessenger messenger;

    public Registrar(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void setMessageHandler(String channel, MessageHandler handler) {
        MessageHandler decoding = (message, reply) -> {
            List<Object> arguments = new ArrayList<>();
            for (Object argument : (List<?>) message) {
                boolean reference = argument instanceof Map && ((Map<?, ?>) argument).containsKey("instance");
                arguments.add(reference ? instanceManager.getInstance(
                        ((Number) ((Map<?, ?>) argument).get("instance")).longValue()) : argument);
            }
            handler.onMessage(arguments, reply);
        };
        messenger.setMessageHandler(channel, decoding);
    }

    public static void handleError(Throwable error) {
        Log.e("WebViewPlugin", "The Dart side answered with an error", error);
    }
}
