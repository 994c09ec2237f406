/*
 * Reads an action's JSON object into a MessageAction. It first reads "type", looks up the content
 * class for that type in the message type's table, then reads "content" as that class. Any
 * structural mismatch comes out as a JsonParseException.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.content.MessageAction;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;

import java.lang.reflect.Type;

/**
 * Reads an action's content into the content class of its type, as messages are read.
 */
public final class MessageActionAdapter implements JsonDeserializer<MessageAction> {

    @Override
    public MessageAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            final JsonObject dataMap = json.getAsJsonObject();
            // The type has to be read before the content, because the content's class depends on
            // it.
            final ChatMessage.MessageType type = context.deserialize(dataMap.get("type"), ChatMessage.MessageType.class);
            final Class<?> contentClass = ChatMessage.MessageType.TYPE_TO_CLASS.get(type);
            // A type with no entry in the table, for example an enum constant that has no content
            // class, stops parsing here. Without this check, context.deserialize would receive a
            // null class.
            if (contentClass == null) {
                throw new JsonParseException("action type field: unknown type " + dataMap.get("type"));
            }
            // The content is read through the context, so adapters registered for that content
            // class take part.
            final MessageContent content = context.deserialize(dataMap.get("content"), contentClass);
            return new MessageAction(type, content);
        } catch (IllegalStateException | ClassCastException e) {
            throw new JsonParseException(e);
        }
    }
}
