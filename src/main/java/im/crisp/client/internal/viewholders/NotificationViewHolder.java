package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerMessage;

/**
 * The question whether to be notified of replies: "ok" has the chat box prompt for the permission,
 * "no thanks" is the answer itself. The question is local to this client, so the answer is not
 * sent to the server as message content.
 */
final class NotificationViewHolder extends PickerDetailViewHolder {

    NotificationViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    void onChoice(PickerMessage picker, PickerMessage.ChatItem choice, long fingerprint) {
        // Constant first, so a null value counts as "no thanks" instead of throwing. No choice is
        // marked in the message.
        if (PickerMessage.CHOICE_OK.equals(choice.getValue())) {
            CrispBus.getInstance().requestNotificationPermission();
        } else {
            CrispBus.getInstance().notificationPermissionReplied();
        }
    }
}
