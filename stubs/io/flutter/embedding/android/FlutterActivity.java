package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: an Activity
 * whose engine messenger carries the method channels that the app registers in
 * configureFlutterEngine. The Dart side's calls reach it through {@link BinaryMessenger#send}.
 * Its configureFlutterEngine registers the plug-ins (GeneratedPluginRegistrant), and the engine's
 * "flutter/platform_views" channel creates a platform view with the factory of its view type.
 */
public class FlutterActivity extends Activity {

    public final BinaryMessenger messenger = new BinaryMessenger();
    public final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(BinaryMessenger messenger) {
        GeneratedPluginRegistrant.registerWith(this);
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            PlatformViewFactory factory = viewFactories.get(call.<String>argument("viewType"));
            if (!call.method.equals("create") || factory == null) {
                result.notImplemented();
                return;
            }
            try {
                // The view is made but placed in no window here, unlike Flutter, which embeds it.
                factory.create(this, call.argument("params")).getView();
                result.success(call.argument("id"));
            } catch (IllegalStateException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }
}
