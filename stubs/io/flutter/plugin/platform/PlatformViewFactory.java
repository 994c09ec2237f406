package io.flutter.plugin.platform;

import android.content.Context;

/** Stand-in for the Flutter embedding's PlatformViewFactory. */
public abstract class PlatformViewFactory {

    /** Creates the platform view for the creation arguments the Dart side sent. */
    public abstract PlatformView create(Context context, Object args);
}
