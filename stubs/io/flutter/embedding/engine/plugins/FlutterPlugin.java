package io.flutter.embedding.engine.plugins;

/** Stand-in for the Flutter embedding's FlutterPlugin; the code names only its FlutterAssets and calls none of it. */
public interface FlutterPlugin {

    interface FlutterAssets {
    }
}
