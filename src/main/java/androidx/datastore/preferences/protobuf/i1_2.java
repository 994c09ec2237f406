package androidx.datastore.preferences.protobuf;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import java.nio.charset.StandardCharsets;

/**
 * Statics that R8 merged into one class. The form of last_config.json: C gives the text that
 * StartVpnTask saves for a config, x reads the saved bytes back, so that x(bytes of C(config)) is
 * the config again. The motion values of a theme: A reads a duration attribute, B an interpolator
 * attribute, each with the given default when the theme has none.
 */
public final class i1_2 {

    private i1_2() {
    }

    public static String C(String config) {
        return config;
    }

    public static String x(byte[] saved) {
        return new String(saved, StandardCharsets.UTF_8);
    }

    public static int A(Context context, int attr, int defaultDuration) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_DEC ? value.data : defaultDuration;
    }

    public static TimeInterpolator B(Context context, int attr, TimeInterpolator defaultInterpolator) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0
                ? AnimationUtils.loadInterpolator(context, value.resourceId) : defaultInterpolator;
    }
}
