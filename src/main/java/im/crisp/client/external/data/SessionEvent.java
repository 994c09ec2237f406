package im.crisp.client.external.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.google.gson.annotations.SerializedName;

public final class SessionEvent {

    public enum Color {
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW
    }

    /**
     * The enum constants serialize as their lowercase names, for example RED becomes "red".
     */
    @SerializedName("color")
    private final Color color;

    @SerializedName("text")
    private final String text;

    /**
     * Data to be optionally attached to the custom session event.
     **/
    @SerializedName("data")
    private final JsonObject data = new JsonObject();

    /**
     * Creates a new session event.
     *
     * @param text Session event text.
     * @param color Session event color.
     */
    public SessionEvent(final String text, final Color color) {
        this.text = text;
        this.color = color;
    }

    /**
     * Set a boolean data entry.
     *
     * @param key Data key.
     * @param value Data boolean value.
     **/
    public void setBool(final String key, final boolean value) {
        // Putting an existing key again replaces its earlier value whatever that value's type.
        data.add(key, new JsonPrimitive(value));
    }

    /**
     * Set a integer data entry.
     *
     * @param key Data key.
     * @param value Data integer value.
     **/
    public void setInt(final String key, final int value) {
        data.add(key, new JsonPrimitive(value));
    }


    /**
     * Set a string data entry.
     *
     * @param key Data key.
     * @param value Data string value.
     **/
    public void setString(final String key, String value) {
        final JsonElement element;
        // A null string is stored as an explicit JSON null, so the key is still present in the
        // data map.
        if (value == null) {
            element = JsonNull.INSTANCE;
        } else {
            element = new JsonPrimitive(value);
        }
        data.add(key, element);
    }

    @Override
    public String toString() {
        // For debugging only. This format is not the serialized form.
        return "{color: " + color + ", text: " + text + ", data: " + data + "}";
    }
}
