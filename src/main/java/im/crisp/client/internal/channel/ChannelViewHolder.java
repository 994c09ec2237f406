/*
 * Turns one contact channel into an icon button: it sets the icon, a localized label used as both
 * tooltip and accessibility text, and a click that opens the channel and then notifies bus
 * listeners. The icon tint is built once in the constructor, using the theme's regular color for
 * pressed, focused and hovered states and a fixed resource color otherwise.
 */
package im.crisp.client.internal.channel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.c.ContactChannels.ContactChannel;
import im.crisp.client.internal.theme.ThemeUtils.LocalizedStrings;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;

final class ChannelViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton button;

    public ChannelViewHolder(@NonNull final View itemView) {
        super(itemView);

        // The row layout's root view must be a MaterialButton, or this cast throws.
        button = (MaterialButton) itemView;
        tintIcon(itemView.getContext());
    }

    private void tintIcon(@NonNull final Context context) {
        final int mainColor = ThemeColor.getThemeColor().getRegular(context);
        final int defaultColor = context.getResources().getColor(R.color.crisp_sdk_chat_header_ongoing_channel_icon_default);
        // ColorStateList takes the first entry whose states all match, so the empty set must stay
        // last as the fallback; a pressed button gets the theme color, an idle one the default
        // color.
        final int[][] colorStates = {
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_hovered},
                new int[]{},
        };
        final ColorStateList colors =
                new ColorStateList(
                        colorStates,
                        new int[]{
                                mainColor,
                                mainColor,
                                mainColor,
                                defaultColor
                        });
        button.setIconTint(colors);
    }

    public void bind(@NonNull final ContactChannel contactChannel) {
        final Context context = itemView.getContext();
        final int iconResId = contactChannel.getIconResId(context);
        // A zero id means no icon resource, and the button keeps the icon it already had.
        if (iconResId != 0) {
            button.setIconResource(iconResId);
        }

        final String title = LocalizedStrings.getChannelLabel(context, contactChannel.getTitle(context));
        TooltipCompat.setTooltipText(button, title);
        button.setContentDescription(title);

        button.setOnClickListener((v) -> onChannelClick(contactChannel, context, v));
    }

    private static void onChannelClick(@NonNull final ContactChannel contactChannel,
                                       @NonNull final Context context,
                                       @NonNull final View view) {
        // The channel is opened before the listeners hear of it.
        contactChannel.open(context);
        CrispBus.getInstance().notifyListenersChannelOpened();
    }
}
