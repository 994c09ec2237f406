/*
 * Colours Material text inputs with one colour: a layout gets its box stroke and hint, an edit
 * text gets its background tint.
 */
package im.crisp.client.internal.helper;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Tints input fields with the website colour.
 */
public final class TintUtils {

    public static void applyTint(TextInputLayout layout, @ColorInt int color) {
        layout.setBoxStrokeColor(color);
        // The hint colour takes a ColorStateList, so the single colour is wrapped in a list that
        // has no states.
        layout.setHintTextColor(ColorStateList.valueOf(color));
    }

    public static void applyTint(TextInputEditText editText, @ColorInt int color) {
        editText.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
