/*
 * Builds Flutter platform views from objects kept in an InstanceManager, looking one up by the
 * Integer identifier passed as the creation argument and adapting it to a PlatformView.
 */
package webview;

import android.content.Context;
import android.view.View;

public final class PlatformViewFactory extends io.flutter.plugin.platform.PlatformViewFactory {
    public final InstanceManager instanceManager;

    public PlatformViewFactory(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override // io.flutter.plugin.platform.PlatformViewFactory
    public final io.flutter.plugin.platform.PlatformView create(Context context, Object args) {
        Integer identifier = (Integer) args;
        if (identifier != null) {
            // Checks run in order: an object that is already a PlatformView is returned as is, a
            // plain View is wrapped, and anything else, including a null lookup result, fails both
            // tests and throws.
            Object instance = this.instanceManager.getInstance(identifier.intValue());

            if (instance instanceof io.flutter.plugin.platform.PlatformView) {
                return (io.flutter.plugin.platform.PlatformView) instance;
            }

            if (instance instanceof View) {
                return new platform.ViewWrapper((View) instance);
            }

            throw new IllegalStateException("Unable to find a PlatformView or View instance: " + args + ", " + instance);
        }

        // A null identifier is reported as an IllegalStateException.
        throw new IllegalStateException("An identifier is required to retrieve a View instance.");
    }
}
