package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The invitation to play while waiting for a reply.
 */
final class GameInviteViewHolder extends PickerDetailViewHolder {

    GameInviteViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
