/*
 * Common base for chat message rows: it looks up the views shared by every row layout and fills in
 * the sender's avatar, nickname and automated tag, the side the row sits on, its bottom spacing,
 * its read or error status, and markdown-rendered text. Pixel sizes for the avatar and the image
 * text width are kept in statics and computed from the first holder's context. setAlignment sets
 * the markdown background colour that renderText later passes to the markdown factory, so
 * alignment should be applied before text is rendered. reset and applyTheme do nothing here and
 * are left for subclasses.
 */
package im.crisp.client.internal.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.b0.MarkdownFactory;
import im.crisp.client.internal.a0.AvatarLoader;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.text.LinkMovementHandler;
import im.crisp.client.internal.utils.AvatarUrlBuilder;
import im.crisp.client.internal.l0.DensityUtils;
import im.crisp.client.internal.helpers.TextLinkHelper;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.LabelFormatter;
import im.crisp.client.internal.theme.ThemeUtils;

import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonPlugin;

import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.commonmark.node.Node;

class BaseMessageHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by all holders; 0 means not yet computed, and both sizes are filled from the first
     * constructed holder's display density.
     */
    private static int avatarSize = 0;
    private static int maxTextWidth = 0;

    private final LinearLayoutCompat line;
    private final TextView nickname;
    private final TextView operatorTag;
    private final ViewGroup status;
    private final ViewGroup readStatus;
    private final TextView readText;
    private final ViewGroup errorStatus;
    private final TextView errorText;
    private final AvatarLoader avatarLoader;
    /**
     * Zero until setAlignment runs; read by renderText as the markdown background.
     */
    private int markdownBackground;
    protected final AppCompatImageView avatar;
    protected final ViewGroup operatorContainer;
    protected final ViewGroup content;

    public BaseMessageHolder(@NonNull View itemView) {
        super(itemView);

        // Converts the 32 dp avatar and the 140 dp minimum image-text width to pixels once, while
        // either is still zero.
        if (avatarSize == 0 || maxTextWidth == 0) {
            Context context = itemView.getContext();
            avatarSize = DensityUtils.dpToPx(context, 32);
            maxTextWidth = DensityUtils.dpToPx(context, 140);
        }

        avatar = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
        avatarLoader = new AvatarLoader(avatar);
        line = itemView.findViewById(R.id.crisp_sdk_message_line);
        operatorContainer = itemView.findViewById(R.id.crisp_sdk_message_operator);
        nickname = itemView.findViewById(R.id.crisp_sdk_message_operator_nickname);
        operatorTag = itemView.findViewById(R.id.crisp_sdk_message_operator_tag);
        content = itemView.findViewById(R.id.crisp_sdk_message_content);
        status = itemView.findViewById(R.id.crisp_sdk_message_status);
        errorStatus = itemView.findViewById(R.id.crisp_sdk_message_status_error);
        errorText = itemView.findViewById(R.id.crisp_sdk_message_status_error_text);
        readStatus = itemView.findViewById(R.id.crisp_sdk_message_status_read);
        readText = itemView.findViewById(R.id.crisp_sdk_message_status_read_text);
    }

    public void reset() {
        // Implementation on subclass
    }

    /**
     * Colours of the row from the theme; rows with their own colours override it.
     */
    public void applyTheme(Context context) {
    }

    public final void bind(@NonNull UserInfo info, boolean automated) {
        Context context = itemView.getContext();
        SiteConfig config = SiteConfig.getInstance(context);
        SettingsEvent settings = config.getSettings();
        // Without settings, avatar and nickname are left untouched and only the automated tag
        // below is updated.
        if (settings != null) {
            boolean isWebsite = info.isWebsite();

            String url = null;
            URL imageUrl = info.getAvatar();
            if (imageUrl != null) {
                url = imageUrl.toExternalForm();
            }
            String builtUrl;
            // Website avatars are keyed by the website id and operator avatars by the user id; the
            // sender's own avatar URL, possibly null, and the avatar pixel size go to the builder
            // as well.
            if (isWebsite) {
                builtUrl = AvatarUrlBuilder.build(AvatarUrlBuilder.AvatarType.WEBSITE, settings.getWebsiteId(), url, avatarSize);
            } else {
                String operator = info.getUserId();
                // An operator without a user id throws NullPointerException here.
                Objects.requireNonNull(operator);
                builtUrl = AvatarUrlBuilder.build(AvatarUrlBuilder.AvatarType.OPERATOR, operator, url, avatarSize);
            }
            RequestManager requestManager = Glide.with(itemView);
            // Cancels any request still loading into this recycled row and clears the target, so
            // an earlier sender's avatar cannot appear.
            requestManager.clear(avatarLoader);
            avatarLoader.clear();
            RequestBuilder<Drawable> avatarRequest = requestManager.load(builtUrl)
                    .circleCrop();
            avatarRequest.into(avatarLoader);

            String name = info.getNickname();
            if (isWebsite) {
                // A website without a nickname falls back to the website name from settings;
                // operator names always go through formatNickname.
                name = name != null ? name : settings.website;
            } else {
                name = LabelFormatter.formatNickname(context, name);
            }
            nickname.setText(name);
        }

        if (automated) {
            Resources resources = context.getResources();
            String label = resources.getString(R.string.crisp_sdk_chat_chat_message_tag_automated);
            operatorTag.setText(label);
            operatorTag.setVisibility(View.VISIBLE);
        } else {
            operatorTag.setVisibility(View.GONE);
        }
    }

    public void updateBottomMargin(boolean isLastOfStreak, boolean isLastOfDay) {
        Resources resources = itemView.getResources();
        // The cast assumes the row sits in a RecyclerView; last-of-day spacing wins over
        // last-of-streak, which wins over the default.
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

        if (isLastOfDay) {
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        } else if (isLastOfStreak) {
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfStreak_marginBottom);
        } else {
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_default_marginBottom);
        }

        // Setting the params back is what makes the changed margin take effect.
        itemView.setLayoutParams(layoutParams);
        itemView.invalidate();
    }

    public void showOperator(boolean visible) {
        // The avatar becomes INVISIBLE so its width still indents the bubble, while the operator
        // name block is removed with GONE.
        avatar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        operatorContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAlignment(boolean isVisitor) {
        // Visitor messages align to the end, operator messages to the start.
        line.setGravity(isVisitor ? Gravity.END : Gravity.START);
        line.invalidate();

        Resources resources = itemView.getResources();
        markdownBackground = isVisitor
                ? resources.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_visitor)
                : resources.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_operator);
    }

    public void bindStatusLabels(Context context) {
        readText.setText(ThemeUtils.LocalizedStrings.getReadText(context));
        errorText.setText(LabelFormatter.formatLabel(ThemeUtils.LocalizedStrings.getErrorText(context)));
    }

    public final void showStatus(boolean hasError, boolean isSending) {
        // Read is forced false, so only the error state or nothing can show.
        setStatusVisibility(false, false, hasError, isSending);
    }

    public final void setStatusVisibility(boolean isRead, boolean showRead, boolean hasError, boolean isSending) {
        // Read wins over error; error shows only when not sending, so hasError true with isSending
        // true hides all three groups.
        if (isRead) {
            readStatus.setVisibility(View.VISIBLE);
            errorStatus.setVisibility(View.GONE);
            // The read group is marked visible, but the outer status container shows it only when
            // showRead is true.
            status.setVisibility(showRead ? View.VISIBLE : View.GONE);
        } else if (hasError && !isSending) {
            errorStatus.setVisibility(View.VISIBLE);
            readStatus.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
        } else {
            readStatus.setVisibility(View.GONE);
            errorStatus.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    public final void renderText(View anchor, int imageWidth, int imageHeight, TextView textView, String text) {
        textView.setLinksClickable(false);

        try {
            // Links are left to the markdown renderer while it is in use.
            textView.setAutoLinkMask(0);
            textView.setMovementMethod(null);

            // The renderer gets the anchor, the alignment's background colour and the image size
            // to use for embedded images.
            Markwon renderer = MarkdownFactory.createMarkwon(itemView.getContext(), anchor, markdownBackground, imageWidth, imageHeight);

            Node node = renderer.parse(text);

            // Text containing an image gets a minimum width of its side paddings plus 140 dp;
            // plain text has no minimum.
            textView.setMinWidth(MarkdownFactory.containsImage(node)
                    ? textView.getPaddingStart() + maxTextWidth + textView.getPaddingEnd()
                    : 0);

            Spanned renderedContent = renderer.render(node);
            List<? extends MarkwonPlugin> plugins = renderer.getPlugins();
            // Markwon plugins expect beforeSetText on the rendered spans before the text is set
            // and afterSetText once it is set.
            for (MarkwonPlugin plugin : plugins) {
                plugin.beforeSetText(textView, renderedContent);
            }

            textView.setText(renderedContent, TextView.BufferType.SPANNABLE);
            for (MarkwonPlugin plugin : plugins) {
                plugin.afterSetText(textView);
            }
        } catch (Throwable ignored) {
            // Fall back to plain text with autolinked web URLs if markdown rendering fails.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            // Any Throwable from parsing, rendering or plugins lands here; LinkMovementHandler,
            // given the anchor, and TextLinkHelper then handle the autolinked URLs.
            textView.setMovementMethod(new LinkMovementHandler(anchor));
            // Resets any image minimum width applied before the failure.
            textView.setMinWidth(0);
            textView.setText(text);
            TextLinkHelper.apply(textView);
        }
    }
}
