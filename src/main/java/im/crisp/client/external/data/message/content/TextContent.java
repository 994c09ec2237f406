/*
 * Message content made of one string, which Gson reads and writes under the key "text".
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Content of a text message, stored as given.
 */
public final class TextContent extends Content {

    @SerializedName("text")
    private final String text;

    public TextContent(final String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public String toString() {
        // The text goes in quotes without escaping, so a quote or line break inside it shows as
        // is.
        return "[" + Message.Type.TEXT + ", {text: \"" + this.text + "\"}]";
    }

}
