/*
 * Maps the identity option between its enum and JSON. False means PROVIDED_OR_NOT_REQUIRED,
 * "default" means UNDECIDED, and "email" and "phone" map to EMAIL and PHONE. Serializing goes
 * through toJsonElement. Reading accepts only those four values. True, numbers, other strings,
 * objects, arrays and JSON null all end in JsonParseException.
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

import im.crisp.client.internal.data.SessionStatus;

import java.lang.reflect.Type;

/**
 * <p><code>identity</code> field.</p>
 */
public final class IdentityAdapter implements JsonSerializer<SessionStatus.Options.IdentityState>, JsonDeserializer<SessionStatus.Options.IdentityState> {

    // Constants ----------------------------------------------

    private static final String DEFAULT_KEY = "default";
    private static final String EMAIL_KEY = "email";
    private static final String PHONE_KEY = "phone";

    // Serialization ------------------------------------------

    @Override
    public JsonElement serialize(
            SessionStatus.Options.IdentityState src,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        return toJsonElement(src, typeOfSrc, context);
    }

    @NonNull
    public JsonElement toJsonElement(@NonNull SessionStatus.Options.IdentityState src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case PROVIDED_OR_NOT_REQUIRED:
                // This state is written as a boolean rather than a string, which is why
                // deserialize checks the primitive kind before reading the value.
                return new JsonPrimitive(false);
            case UNDECIDED:
                // UNDECIDED is stored under the "default" key, so the JSON string and the enum
                // name differ here.
                return new JsonPrimitive(DEFAULT_KEY);
            case EMAIL:
                return new JsonPrimitive(EMAIL_KEY);
            case PHONE:
                return new JsonPrimitive(PHONE_KEY);
        }

        // Reached only for a constant not handled above, which is written as JSON null.
        return JsonNull.INSTANCE;
    }

    // Deserialization ----------------------------------------

    @Override
    public SessionStatus.Options.IdentityState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // Input that is not a primitive, JSON null included, throws IllegalStateException
            // here, which is rewrapped as JsonParseException.
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            if (primitive.isBoolean()) {
                // True skips both returns and reaches the final exception.
                if (json.getAsBoolean() == false) {
                    return SessionStatus.Options.IdentityState.PROVIDED_OR_NOT_REQUIRED;
                }
            } else if (primitive.isString()) {
                final String key = json.getAsString();

                // An unknown string, such as "sms", matches no case and also reaches the final
                // exception.
                switch (key) {
                    case DEFAULT_KEY:
                        return SessionStatus.Options.IdentityState.UNDECIDED;
                    case EMAIL_KEY:
                        return SessionStatus.Options.IdentityState.EMAIL;
                    case PHONE_KEY:
                        return SessionStatus.Options.IdentityState.PHONE;
                }
            }
        } catch (IllegalStateException e) {
            throw new JsonParseException(e);
        }

        throw new JsonParseException("identity field: expected false boolean or String, found " + json.getClass());
    }

}
