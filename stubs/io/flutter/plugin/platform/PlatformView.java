package io.flutter.plugin.platform;

import android.view.View;

/** Stand-in for the Flutter embedding's PlatformView. */
public interface PlatformView {

    /**
     * Flutter's also declares dispose.
     */
    View getView();
}
