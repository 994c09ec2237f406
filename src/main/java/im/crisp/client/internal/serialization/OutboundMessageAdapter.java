/*
 * Adjusts the JSON written for an outgoing MessageSend: for TEXT messages beforeWrite replaces the
 * content field with the plain text string, the bare-string form the inbound adapters read; other
 * types keep their default serialization.
 */
package im.crisp.client.internal.serialization;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.payload.MessageSend;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Write-only adapter; afterRead does nothing.
 */
public final class OutboundMessageAdapter extends TransientFieldAdapterFactory<MessageSend> {

    public OutboundMessageAdapter() {
        super(MessageSend.class);
    }

    @Override
    public void afterRead(JsonElement content, MessageSend instance) {

    }

    @Override
    public void beforeWrite(MessageSend src, JsonElement content) {
        ChatMessage.MessageType type = src.getType();
        if(type == ChatMessage.MessageType.TEXT) {
            // A TEXT MessageSend is expected to hold a TextMessage here; add overwrites any
            // content field already written into the object.
            TextMessage textMessage = (TextMessage) src.getContent();
            content.getAsJsonObject().add("content", new JsonPrimitive(textMessage.getText()));
        }
    }
}
