/*
 * Shows an animation message's image with Glide, or an empty image view when there is no message
 * or URL. The message currently shown is kept in a field that clearImage resets.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationMessage;

import java.net.URL;
import java.util.Objects;

final class ImageMessageHolder extends BaseMessageHolder {
    private final AppCompatImageView imageView;
    private AnimationMessage message;

    public ImageMessageHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        bindStatusLabels(itemView.getContext());
    }

    public void bind(@Nullable AnimationMessage message) {
        RequestManager requestManager = Glide.with(itemView);
        // A null message or a message without a URL clears the view instead of loading.
        if (message != null && message.getUrl() != null) {
            loadImage(message, requestManager);
        } else {
            clearImage(requestManager);
        }
    }

    private void loadImage(@NonNull AnimationMessage message, RequestManager requestManager) {
        // Clearing first cancels any load still targeting this view from an earlier bind.
        clearImage(requestManager);
        this.message = message;
        URL url = message.getUrl();
        Objects.requireNonNull(url);
        String urlStr = url.toExternalForm();
        requestManager.load(urlStr)
                .centerInside()
                .into(imageView);
    }

    /**
     * Cancels the pending request, drops the stored message and removes any bitmap, so no earlier
     * image stays on screen.
     */
    private void clearImage(RequestManager requestManager) {
        requestManager.clear(imageView);
        message = null;
        imageView.setImageBitmap(null);
    }
}
