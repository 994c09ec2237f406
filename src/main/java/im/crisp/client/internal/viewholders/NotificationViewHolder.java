package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The question whether to be notified of replies.
 */
final class NotificationViewHolder extends PickerDetailViewHolder {

    NotificationViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
