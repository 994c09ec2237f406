package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.Ask;

/**
 * The contact request: how the visitor wants to be reached back.
 */
final class IdentityViewHolder extends PickerDetailViewHolder {

    IdentityViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setStatus(Ask.Status status) {
        // Any other status, null included, leaves the buttons enabled.
        setChoicesEnabled(status != Ask.Status.SENDING && status != Ask.Status.SENT);
    }
}
