/*
 * Converts a MessageState to JSON as its lowercase constant name and back by uppercasing the
 * string. For example, SENT is written as "sent" and "sent" is read back as SENT.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.messages.MessageState;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * A state is written as its lowercase name, for example "sent".
 */
public final class MessageStateAdapter implements JsonSerializer<MessageState>, JsonDeserializer<MessageState> {

    @Override
    public JsonElement serialize(MessageState src, Type typeOfSrc, JsonSerializationContext context) {
        // Locale.ROOT keeps the case mapping the same on every device; a device locale such as
        // Turkish would change how the letter i is mapped.
        return new JsonPrimitive(src.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public MessageState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, and a non-string
            // element makes getAsString throw one of the other two exceptions; all three become
            // JsonParseException.
            return MessageState.valueOf(json.getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            throw new JsonParseException(e);
        }
    }
}
