/*
 * Renders a text message with an optional preview line under it. bind draws the text through
 * renderText, and the separate setFirstPreview call shows or hides the preview title.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.c.LinkPreviewPayload;
import im.crisp.client.internal.l0.DensityUtils;

/**
 * A text message bubble, with the title of the first link's preview under the text.
 */
final class TextViewHolder extends BaseMessageHolder {

    private final TextView textView;
    private final TextView previewView;

    TextViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
        previewView = itemView.findViewById(R.id.crisp_sdk_message_preview);
    }

    public void bind(String text) {
        // 240 dp converted to pixels for this screen's density, for example 480 px at density 2;
        // the same value fills both of renderText's size arguments.
        int imageSize = DensityUtils.dpToPx(itemView.getContext(), 240);
        renderText(itemView, imageSize, imageSize, textView, text);
    }

    public void setFirstPreview(LinkPreviewPayload preview) {
        // A null preview, or one without preview data, leaves title null: the text is cleared and
        // GONE collapses the row so it takes no space.
        String title = preview != null && preview.hasPreview() ? preview.getTitle() : null;
        previewView.setText(title);
        previewView.setVisibility(title != null ? View.VISIBLE : View.GONE);
    }
}
