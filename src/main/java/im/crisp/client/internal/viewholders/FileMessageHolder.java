/*
 * Shows a file message as an image loaded from the message URL, and opens the gallery through
 * CrispBus when the content area is tapped.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FileMessage;

final class FileMessageHolder extends BaseMessageHolder {
    private final AppCompatImageView imageView;

    public FileMessageHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        // Status labels are set once at construction rather than on each bind.
        bindStatusLabels(itemView.getContext());
    }

    public void bind(@NonNull FileMessage message) {
        Glide.with(itemView)
                .load(message.getUrl().toString())
                .centerInside()
                .into(imageView);

        // The lambda captures this message and each bind replaces it, so a recycled row opens the
        // current file.
        content.setOnClickListener(view -> openPreview(message, view));
    }

    private static void openPreview(@NonNull FileMessage message, View view) {
        CrispBus.getInstance().openGallery(message);
    }
}
