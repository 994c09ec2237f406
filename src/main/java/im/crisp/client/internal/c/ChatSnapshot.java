package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.j.Compose;

import java.util.Collections;
import java.util.List;

public final class ChatSnapshot {

    /**
     * Both fields are filled by deserialization; either may be null.
     */
    @SerializedName("messages")
    private List<ChatMessage> messages;
    @SerializedName("compose")
    private Compose compose;

    /**
     * Returns the compose data of the snapshot.
     *
     * @return the compose data.
     */
    public Compose getCompose() {
        return this.compose;
    }

    /**
     * Returns a copy of the snapshot messages.
     *
     * @return List of chat messages.
     */
    public List<ChatMessage> getMessages() {
        if (messages != null) {
            // This returns a copy, or an empty immutable list when there are no messages.
            return ChatMessage.copyList(messages);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Replaces the messages with a copy of them.
     */
    public void copyMessages() {
        if (messages != null) {
            // This replaces the held list with the copy; if there are no messages it stays null.
            messages = ChatMessage.copyList(messages);
        }
    }

    public void resetCompose() {
        // The compose data is replaced with a fresh default instance.
        this.compose = Compose.createDefault();
    }
}
