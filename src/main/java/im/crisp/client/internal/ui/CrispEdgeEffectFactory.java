/*
 * Gives each RecyclerView edge effect the website colour, read once when the factory is built.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.theme.ThemeUtils;

/**
 * Overscroll glow in the website colour.
 */
public final class CrispEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    private final int color;

    public CrispEdgeEffectFactory(Context context) {
        // Read only here, so a later change of the colour needs a new factory.
        color = ThemeUtils.ThemeColor.getThemeColor().getRegular(context);
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        EdgeEffect effect = new EdgeEffect(view.getContext());
        effect.setColor(color);
        return effect;
    }
}
