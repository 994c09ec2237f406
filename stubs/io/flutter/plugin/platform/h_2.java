package io.flutter.plugin.platform;

import android.content.Context;

/** Stand-in for the Flutter embedding's PlatformViewFactory, under the name the code gives it. */
public abstract class h_2 {

    /** Creates the platform view for the creation arguments the Dart side sent. */
    public abstract g_2 a(Context context, Object args);
}
