/*
 * Draws a string as a square Drawable: the dp size is turned into pixels and used for both the
 * text size and the bounds, the colour is taken from the button, and the glyph is centred on both
 * axes.
 */
package im.crisp.client.internal.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.l0.DensityUtils;

/**
 * A text glyph, such as an emoji, drawn as a square icon of the given size for a button.
 */
public final class IconDrawable extends Drawable {

    private final String icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public IconDrawable(String icon, TextView button, int sizeDp) {
        this.icon = icon;
        this.size = DensityUtils.dpToPx(button.getContext(), sizeDp);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        // The colour is copied once, so later changes to the button's text colour are not
        // followed.
        paint.setColor(button.getCurrentTextColor());
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative and descent positive, so half their sum is the glyph's middle
        // relative to the baseline. For example, ascent -40, descent 10 and centre 50 give a
        // baseline of 50 + 15 = 65.
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(icon, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // invalidateSelf asks the host view to redraw with the new alpha.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the glyph covers only part of the square and its alpha
        // can change.
        return PixelFormat.TRANSLUCENT;
    }
}
