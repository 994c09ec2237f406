/*
 * Parses a message-updated event into a MessageUpdatedEvent carrying the fingerprint and the new
 * content. The payload is not read for a type, so the adapter looks up the stored message by
 * fingerprint in the SiteConfig singleton and reuses its type to pick the content class, meaning
 * the original message must already be held there when the update is parsed. Content is read by
 * the same rules as in BaseMessageAdapter, and every failure path returns null.
 */
package im.crisp.client.internal.serialization;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.inbound.MessageUpdatedEvent;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class MessageUpdatedAdapter implements JsonDeserializer<MessageUpdatedEvent> {

    @Override
    public MessageUpdatedEvent deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context) throws JsonParseException {
        try {
            final JsonObject dataMap = json.getAsJsonObject();

            final long fingerprint = dataMap.getAsJsonPrimitive("fingerprint").getAsLong();
            // If SiteConfig holds no message with this fingerprint, the update cannot be typed and
            // is dropped with a log line.
            final ChatMessage chatMessage = SiteConfig.getInstance().getMessage(fingerprint);
            if(chatMessage == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "message:updated: message with fingerprint " + fingerprint + " not found, ignoring...");
                return null;
            }

            final ChatMessage.MessageType type = chatMessage.getType();
            final Class<?> contentClass = ChatMessage.MessageType.TYPE_TO_CLASS.get(type);

            if(contentClass == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "message:updated: type field - expected one of [text, file, animation, audio, picker, field, carousel] found " + type + ", ignoring...");
                return null;
            }

            final JsonElement contentData = dataMap.get("content");
            final MessageContent content;
            // Same rule as for new messages: a TEXT update must be a bare string; any other shape
            // leaves content null and falls through to the final return null without a log line.
            if(type == ChatMessage.MessageType.TEXT) {
                // Text content is only accepted as a plain string
                if(contentData.isJsonPrimitive() && contentData.getAsJsonPrimitive().isString()) {
                    final String text = contentData.getAsString();
                    content = new TextMessage(text);
                } else {
                    content = null;
                }
            } else {
                content = context.deserialize(contentData.getAsJsonObject(), contentClass);
            }
            if (content != null) {
                return new MessageUpdatedEvent(fingerprint, content);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException e) {
            String error = e.getLocalizedMessage();
            Crisp.log(Logger.Level.ERROR, "Crisp", "message:updated: " + json + "\n" + (error == null ? "Error while parsing message" : error) + " ignoring...");
        }
        return null;
    }
}
