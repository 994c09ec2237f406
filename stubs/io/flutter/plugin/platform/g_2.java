package io.flutter.plugin.platform;

import android.view.View;

/** Stand-in for the Flutter embedding's PlatformView, under the name the code gives it. */
public interface g_2 {

    View getView();
}
