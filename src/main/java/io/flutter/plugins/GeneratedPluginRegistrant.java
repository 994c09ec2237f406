package io.flutter.plugins;

import android.webkit.WebView;

import io.flutter.embedding.android.FlutterActivity;

import core.Registrar;

import java.util.Collections;
import java.util.List;

import webview.PigeonHandler;
import webview.PlatformViewFactory;
import webview.WebViewClientImpl;

/**
 * The plug-in registration that the Flutter tool generates for the app, run by the engine at start:
 * the web-view plug-in's view factory and its pigeon handlers, with the constructors of the
 * WebViewClient and WebView instances that they are given.
 */
public final class GeneratedPluginRegistrant {

    static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.";

    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterActivity engine) {
        Registrar registrar = new Registrar(engine.messenger);
        // The view type must match the name the Dart side asks for.
        engine.viewFactories.put("plugins.flutter.io/webview", new PlatformViewFactory(registrar.instanceManager));
        registrar.setMessageHandler(PIGEON + "WebViewClient.pigeon_defaultConstructor", (message, reply) -> {
            // The first argument is the identifier Dart chose for the new instance. Number covers
            // both the Integer and the Long the codec may send.
            long identifier = ((Number) ((List<?>) message).get(0)).longValue();
            registrar.instanceManager.addDartCreatedInstance(new WebViewClientImpl(), identifier);
            // A list holding a null result is the pigeon form of a void success.
            reply.reply(Collections.singletonList(null));
        });
        registrar.setMessageHandler(PIGEON + "WebView.pigeon_defaultConstructor", (message, reply) -> {
            long identifier = ((Number) ((List<?>) message).get(0)).longValue();
            // The WebView gets the activity as its context.
            registrar.instanceManager.addDartCreatedInstance(new WebView(engine), identifier);
            reply.reply(Collections.singletonList(null));
        });
        registrar.setMessageHandler(PIGEON + "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading",
                new PigeonHandler(6));
    }
}
