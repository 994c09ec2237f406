package im.crisp.client.internal.helper;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.button.MaterialButton;

/**
 * Enables the send button only while the input holds text that is not blank, when switched on.
 */
public final class SendStateWatcher implements TextWatcher {

    private final MaterialButton sendButton;
    private boolean enabled;

    public SendStateWatcher(MaterialButton sendButton, boolean enabled) {
        this.sendButton = sendButton;
        this.enabled = enabled;
        sendButton.setEnabled(!enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (enabled) {
            sendButton.setEnabled(s.toString().trim().length() > 0);
        }
    }
}
