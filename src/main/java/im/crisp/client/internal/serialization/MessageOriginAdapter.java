/*
 * Converts Message.Origin to and from a JSON string. It writes the value from getValue and reads
 * it back through Message.Origin.fromString, so fromString decides what an unknown string becomes.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.external.data.message.Message;

import java.lang.reflect.Type;

public final class MessageOriginAdapter implements JsonSerializer<Message.Origin>, JsonDeserializer<Message.Origin> {

    @Override
    public JsonElement serialize(
            Message.Origin src,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        return toJsonElement(src, typeOfSrc, context);
    }

    public JsonElement toJsonElement(Message.Origin src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }

    @Override
    public Message.Origin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Numbers and booleans are passed to fromString as their text, so 1 arrives as "1".
        return Message.Origin.fromString(json.getAsString());
    }

}
