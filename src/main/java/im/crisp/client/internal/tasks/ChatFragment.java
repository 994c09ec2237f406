package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.utils.ClientInfo;

/**
 * The chat pane: the message list above the compose zone.
 */
public final class ChatFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        // The child fragment manager restores both children itself.
        if (savedInstanceState == null) {
            // commitNow runs the adds at once instead of posting them, so both children are
            // registered before this method returns.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.crisp_sdk_fragment_messages_placeholder, new MessagesFragment())
                    .add(R.id.crisp_sdk_fragment_compose_placeholder, new ComposeFragment())
                    .commitNow();
        }
        return view;
    }

    /**
     * Shows the compose zone and puts the cursor in its input.
     */
    public void showChatInput() {
        // Only the compose zone is made visible; the messages zone is left as it is.
        View compose = requireView().findViewById(R.id.crisp_sdk_fragment_compose_placeholder);
        compose.setVisibility(View.VISIBLE);
        EditText input = getInput();
        // The input is null when there is no view yet or it has been destroyed.
        if (input != null) input.requestFocus();
    }

    /**
     * Puts the text in the input, ready to be sent.
     */
    public void setMessage(String message) {
        EditText input = getInput();
        if (input != null) {
            input.setText(message);
            // Puts the cursor after the text, so typing continues at its end.
            input.setSelection(input.length());
        }
    }

    public void resetInput() {
        EditText input = getInput();
        // Clears the existing text in place.
        if (input != null) input.getText().clear();
    }

    /**
     * The conversation holds no message yet, besides the SDK's own system rows.
     */
    public boolean isEmpty() {
        for (ChatMessage message : SiteConfig.getInstance().getMessages()) {
            // Transient messages do not count, so a conversation holding only those counts as
            // empty.
            if (!ClientInfo.isTransient(message)) return false;
        }
        return true;
    }

    /**
     * The input holds text not yet sent.
     */
    public boolean hasDraft() {
        EditText input = getInput();
        // False when there is no view, so callers need not check for one first.
        return input != null && input.length() > 0;
    }

    @Nullable
    private EditText getInput() {
        View view = getView();
        return view == null ? null : view.findViewById(R.id.crisp_sdk_compose_input_edittext);
    }
}
