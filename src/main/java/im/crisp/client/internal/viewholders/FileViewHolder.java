package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.FileMessage;

/**
 * A file that is not an image: its name; a tap opens it.
 */
final class FileViewHolder extends PlainContentHolder {

    FileViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(FileMessage file) {
        showText(file.getName());
        // Set again on every bind, so the tap always opens the file now bound.
        content.setOnClickListener(new ActionClickListener(this, file, 0));
    }

    static void onPreviewClick(FileViewHolder holder, FileMessage file, View view) {
        // Opens with the context of the tapped view.
        file.openUrl(view.getContext());
    }
}
