/*
 * Draws one round avatar in the operator strip, either for an operator or for the website, with a
 * stroke in the theme's regular color and a label used for tooltip and accessibility. Each bind
 * cancels the previous image request, calls reset on the avatar target and starts a new
 * circle-cropped load of a URL built for the avatar size in pixels. That pixel size is shared by
 * all instances and computed once.
 */
package im.crisp.client.internal.channel;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.TooltipCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.errors.ApiException;
import im.crisp.client.internal.a0.AvatarLoader;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.utils.LabelFormatter;
import im.crisp.client.internal.theme.ThemeUtils.LocalizedStrings;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.utils.AvatarUrlBuilder;
import im.crisp.client.internal.utils.AvatarUrlBuilder.AvatarType;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.l0.DensityUtils;

final class OperatorViewHolder extends RecyclerView.ViewHolder {

    private static final int AVATAR_SIZE_DP = 44;
    /**
     * Zero until the first holder is built, then fixed from that holder's display density; for
     * example 44dp at density 2 is 88px.
     */
    private static int avatarSize;

    private final AvatarLoader avatarTarget;

    public OperatorViewHolder(@NonNull final View itemView) {
        super(itemView);

        final Context context = itemView.getContext();
        if (avatarSize == 0) {
            avatarSize = DensityUtils.dpToPx(context, AVATAR_SIZE_DP);
        }
        // The row layout's root view must be a ShapeableImageView, or this cast throws.
        final ShapeableImageView avatar = (ShapeableImageView) itemView;
        final int mainColor = ThemeColor.getThemeColor().getRegular(context);
        avatar.setStrokeColor(ColorUtils.toColorStateList(mainColor));
        avatarTarget = new AvatarLoader(avatar);
    }

    public void bind(@NonNull final Operator operator) {
        final String avatarUrl = AvatarUrlBuilder.build(AvatarType.OPERATOR,
                operator.getUserId(), null, avatarSize);

        final RequestManager glide = Glide.with(itemView);
        // Clearing first stops an earlier request on this recycled row from landing over the new
        // avatar.
        glide.clear(avatarTarget);
        avatarTarget.reset();
        glide.load(avatarUrl).circleCrop().into(avatarTarget);

        // Set the content description for accessibility
        String title = LabelFormatter.formatNickname(itemView.getContext(), operator.getNickname());
        itemView.setContentDescription(title);
        TooltipCompat.setTooltipText(itemView, title);
    }

    public void bindWebsite(final int hiddenCount) {
        String avatarUrl = null;
        // On ApiException the URL stays null, so the previous image request is still cleared but
        // nothing new is loaded.
        try {
            avatarUrl = AvatarUrlBuilder.build(AvatarType.WEBSITE, NetworkUtils.getWebsiteId(),
                    null, avatarSize);
        } catch (ApiException caught) {
            // Proceed without a website avatar
        }

        final RequestManager glide = Glide.with(itemView);
        glide.clear(avatarTarget);
        avatarTarget.reset();
        if (avatarUrl != null) {
            glide.load(avatarUrl).circleCrop().into(avatarTarget);
        }

        final Context context = itemView.getContext();
        // hiddenCount is the number of operators not shown. At 0 or below, the content description is
        // left unchanged.
        if (hiddenCount > 0) {
            String title = LocalizedStrings.getMoreOperatorsLabel(context, hiddenCount);
            itemView.setContentDescription(title);
            TooltipCompat.setTooltipText(itemView, title);
        }
    }
}
