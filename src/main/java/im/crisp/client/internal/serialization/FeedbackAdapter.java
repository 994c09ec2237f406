/*
 * Maps the feedback option between its enum and a mixed JSON form. False stands for IGNORE, and
 * the strings "default", "rate" and "submitted" stand for DEFAULT, RATE and SUBMITTED. Serializing
 * goes through toJsonElement. Deserializing accepts only those four values and throws
 * JsonParseException for anything else.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;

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
 * <p><code>feedback</code> field.</p>
 */
public final class FeedbackAdapter implements JsonSerializer<Options.FeedbackState>, JsonDeserializer<Options.FeedbackState> {

    // Constants ----------------------------------------------

    private static final boolean FALSE_VALUE = false;
    /**
     * These keys are both the written strings and the switch labels used when reading, so writing
     * and reading stay symmetric.
     */
    private static final String DEFAULT_KEY = "default";
    private static final String RATE_KEY = "rate";
    private static final String SUBMITTED_KEY = "submitted";

    // Serialization ------------------------------------------

    @Override
    public JsonElement serialize(
            Options.FeedbackState src,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        return toJsonElement(src, typeOfSrc, context);
    }

    @NonNull
    public JsonElement toJsonElement(@NonNull Options.FeedbackState src, Type typeOfSrc, JsonSerializationContext context) {
        // A null src throws NullPointerException here, as any switch on a null enum does.
        switch (src) {
            case DEFAULT:
                return new JsonPrimitive(DEFAULT_KEY);
            case RATE:
                return new JsonPrimitive(RATE_KEY);
            case IGNORE:
                return new JsonPrimitive(FALSE_VALUE);
            case SUBMITTED:
                return new JsonPrimitive(SUBMITTED_KEY);
        }

        // Reached only for a constant not handled by the cases above, which is then written as
        // JSON null.
        return JsonNull.INSTANCE;
    }

    // Deserialization ----------------------------------------

    @Override
    public Options.FeedbackState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // Objects, arrays and JSON null are not primitives, so this throws
            // IllegalStateException, which is rewrapped below as JsonParseException.
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            // A JSON number is neither boolean nor string, so it skips both branches and ends in
            // the final exception.
            if (primitive.isBoolean()) {
                // True is not a valid state: it skips every return and reaches the exception at
                // the bottom.
                if (json.getAsBoolean() == FALSE_VALUE) {
                    return Options.FeedbackState.IGNORE;
                }
            } else if (primitive.isString()) {
                final String key = json.getAsString();

                // An unknown string, such as "maybe", matches no case and also ends in that
                // exception.
                switch (key) {
                    case DEFAULT_KEY:
                        return Options.FeedbackState.DEFAULT;
                    case RATE_KEY:
                        return Options.FeedbackState.RATE;
                    case SUBMITTED_KEY:
                        return Options.FeedbackState.SUBMITTED;
                }
            }
        } catch (IllegalStateException e) {
            throw new JsonParseException(e);
        }

        throw new JsonParseException("feedback field: expected false boolean or String, found " + json.getClass());
    }

}
