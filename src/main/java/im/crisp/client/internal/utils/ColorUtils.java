package im.crisp.client.internal.utils;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;

/**
 * Colour helpers for tints and ripples.
 */
public final class ColorUtils {

    public static ColorStateList toColorStateList(@ColorInt int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * A ripple of the colour, at a fifth of its strength.
     */
    public static ColorStateList toRippleColor(@ColorInt int color) {
        // 0.2 becomes alpha 51 (0.2 × 255). The colour's own alpha is replaced, not scaled, so a
        // half-transparent colour gives the same ripple as an opaque one.
        return toColorStateList(withAlpha(color, 0.2f));
    }

    /**
     * The colour with its alpha set to the given fraction (0 to 1).
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, toAlpha(alpha));
    }

    /**
     * A fraction from 0 to 1 as an alpha value from 0 to 255.
     */
    public static int toAlpha(float alpha) {
        // Out-of-range fractions are clamped first, so 1.5 gives 255 and -1 gives 0. A fraction of
        // 0.5 gives 127.5, which rounds to 128.
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    }
}
