package im.crisp.client.internal.transition;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/** The motion interpolator of a theme. */
final class ThemeMotion {

    private ThemeMotion() {
    }

    /** Reads an interpolator attribute, with the given default when the theme has none. */
    static TimeInterpolator resolveInterpolator(Context context, int attr, TimeInterpolator defaultInterpolator) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute holds a plain value instead of a reference, which
        // loadInterpolator cannot load; that case also takes the default.
        return context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0
                ? AnimationUtils.loadInterpolator(context, value.resourceId) : defaultInterpolator;
    }
}
