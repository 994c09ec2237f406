/*
 * In-place helpers for Gson JsonObject: merging the entries of one object into another, testing
 * for no entries, and removing every entry.
 */
package im.crisp.client.internal.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public final class JsonObjects {

    /**
     * Copies every entry of source into target, replacing entries with the same key.
     */
    public static void merge(JsonObject source, JsonObject target) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            // add replaces an existing key, so the source wins on a clash; the element is shared,
            // not copied.
            target.add(entry.getKey(), entry.getValue());
        }
    }

    public static boolean isEmpty(JsonObject object) {
        return object.size() == 0;
    }

    public static void clear(JsonObject object) {
        // The keys are copied first, since removing entries while iterating the live keySet would
        // throw ConcurrentModificationException.
        for (String key : new ArrayList<>(object.keySet())) {
            object.remove(key);
        }
    }
}
