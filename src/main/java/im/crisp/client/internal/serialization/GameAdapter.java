/*
 * Maps the game option between its enum and JSON: the string "default" means POSSIBLE, false means
 * ALREADY_PLAYED_OR_DECLINED, and JSON null reads as a null state. Any other value, true included,
 * fails with JsonParseException.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.SessionStatus.Options;

import java.lang.reflect.Type;

/**
 * <p><code>game</code> field.</p>
 */
public final class GameAdapter implements JsonSerializer<Options.GameState>, JsonDeserializer<Options.GameState> {

    // Constants ----------------------------------------------

    private static final String DEFAULT_KEY = "default";

    // Serialization ------------------------------------------

    @Override
    public JsonElement serialize(
            Options.GameState src,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        return toJsonElement(src, typeOfSrc, context);
    }

    @NonNull
    public JsonElement toJsonElement(@NonNull Options.GameState src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case POSSIBLE:
                return new JsonPrimitive(DEFAULT_KEY);
            case ALREADY_PLAYED_OR_DECLINED:
                return new JsonPrimitive(false);
        }

        // Reached only for a constant not handled above, which is written as JSON null.
        return JsonNull.INSTANCE;
    }

    // Deserialization ----------------------------------------

    @Override
    @Nullable
    public Options.GameState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JSON null is handled before getAsJsonPrimitive, which would throw for it, so a null game
        // field reads as null instead of failing.
        if (json.getClass() == JsonNull.class) {
            return null;
        }

        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            // True, numbers and strings other than "default" match neither branch and reach the
            // final exception.
            if (primitive.isBoolean() && !json.getAsBoolean()) {
                return Options.GameState.ALREADY_PLAYED_OR_DECLINED;
            } else if (primitive.isString() && DEFAULT_KEY.equals(json.getAsString())) {
                return Options.GameState.POSSIBLE;
            }
        } catch (IllegalStateException e) {
            throw new JsonParseException(e);
        }

        throw new JsonParseException("game field: expected false boolean, default String or null, found " + json.getClass());
    }

}
