package im.crisp.client.internal.helper;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.internal.bus.CrispBus;

/**
 * Enables the send button only while the input holds text that is not blank, when switched on.
 * It also tells the server what is typed: START with the text, STOP once the input is empty.
 */
public final class SendStateWatcher implements TextWatcher {

    private final MaterialButton sendButton;
    private boolean enabled;
    private boolean hasText;

    public SendStateWatcher(MaterialButton sendButton, boolean enabled) {
        this.sendButton = sendButton;
        this.enabled = enabled;
        sendButton.setEnabled(!enabled);
    }

    /**
     * Switched on, it also puts the button back in the state the text calls for.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            sendButton.setEnabled(hasText);
        }
    }

    /**
     * Puts the button back in the state the text calls for, once the inputs are enabled again.
     */
    public void refresh() {
        if (enabled) {
            sendButton.setEnabled(hasText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Kept even while switched off, so setEnabled and refresh can restore the button from it.
        hasText = s.toString().trim().length() > 0;
        // Typing is reported from the raw text, so spaces alone count as typing even though they
        // leave the send button off.
        CrispBus.getInstance().sendComposeState(s.toString(), s.length() > 0);
        if (enabled) {
            sendButton.setEnabled(hasText);
        }
    }
}
