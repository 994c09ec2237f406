package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.FileMessage;

/**
 * A file that is not an image: its name.
 */
final class FileViewHolder extends PlainContentHolder {

    FileViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(FileMessage file) {
        showText(file.getName());
    }
}
