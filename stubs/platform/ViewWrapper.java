package platform;

import android.view.View;

/** Stand-in for the web-view plug-in's platform view around a plain View. */
public final class ViewWrapper implements io.flutter.plugin.platform.PlatformView {

    private final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }
}
