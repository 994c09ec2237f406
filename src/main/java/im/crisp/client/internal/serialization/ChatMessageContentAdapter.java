/*
 * Changes how a ChatMessage is written: for text messages the serialized "content" field is
 * replaced by the bare text string. Reading keeps the delegate's result unchanged.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;

public final class ChatMessageContentAdapter extends TransientFieldAdapterFactory<ChatMessage> {

    public ChatMessageContentAdapter() {
        super(ChatMessage.class);
    }

    @Override
    public void beforeWrite(@NonNull ChatMessage source, @NonNull JsonElement toSerialize) {
        // Only TEXT messages are changed. Their content is cast to TextMessage, so TEXT content of
        // any other type throws ClassCastException.
        if (source.getType() == ChatMessage.MessageType.TEXT) {
            JsonObject messageObject = toSerialize.getAsJsonObject();
            messageObject.add("content", new JsonPrimitive(((TextMessage) source.getContent()).getText()));
        }
    }

    @Override
    public void afterRead(@NonNull JsonElement deserialized, @NonNull ChatMessage target) {
    }

}
