/*
 * Holds one smiley row button. The constructor tints the button's ripple with the theme's regular
 * color once. bind sets the icon and click handler for whichever smiley the row now shows, and a
 * click sends that smiley to the shared CrispBus.
 */
package im.crisp.client.internal.smileys;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.h0.Smiley;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.utils.ColorUtils;

final class SmileyViewHolder extends RecyclerView.ViewHolder {
    private final MaterialButton smileyButton;

    public SmileyViewHolder(View itemView) {
        super(itemView);

        this.smileyButton = itemView.findViewById(R.id.crisp_sdk_smiley_img);

        int colorPrimary = ThemeColor.getThemeColor().getRegular(itemView.getContext());
        smileyButton.setRippleColor(ColorUtils.toRippleColor(colorPrimary));
    }

    public void bind(final Smiley smiley) {
        Context context = itemView.getContext();
        smileyButton.setIconResource(smiley.getDrawableResId(context));
        // The listener is set again on each bind because RecyclerView reuses holders, and it
        // captures this bind's smiley in place of the previous one.
        smileyButton.setOnClickListener(view -> onSmileyClick(smiley, view));
    }

    private static void onSmileyClick(Smiley smiley, View view) {
        CrispBus.getInstance().selectSmiley(smiley);
    }
}
