/*
 * Converts a MessageOrigin to and from a single JSON string: deserialize wraps the string value in
 * a new MessageOrigin, and serialize writes getValue back as a primitive.
 */
package im.crisp.client.internal.serialization;

import im.crisp.client.internal.data.ChatMessage;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ChatMessageOriginAdapter implements JsonSerializer<ChatMessage.MessageOrigin>, JsonDeserializer<ChatMessage.MessageOrigin> {
    @Override
    public ChatMessage.MessageOrigin deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString throws on objects and arrays; BaseMessageAdapter calls this only when origin
        // is present and not JSON null.
        return new ChatMessage.MessageOrigin(json.getAsString());
    }

    @Override
    public JsonElement serialize(ChatMessage.MessageOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
