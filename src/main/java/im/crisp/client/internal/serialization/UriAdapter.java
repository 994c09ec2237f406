/*
 * Stores android Uri values as their string form in JSON and parses them back with Uri.parse, so a
 * Uri round-trips through a plain JSON string.
 */
package im.crisp.client.internal.serialization;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Uri deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context)
            throws JsonParseException {
       // Uri.parse is lenient and does not reject malformed text, so any string value yields a Uri
       // instead of an error.
       return Uri.parse(json.getAsString());
    }
}
