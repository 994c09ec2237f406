/*
 * Wraps plain text and converts it to and from the public TextContent, with the text serialized
 * under the name text.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.TextContent;

import com.google.gson.annotations.SerializedName;

public final class TextMessage extends MessageContent {

    public static final String TEXT_TYPE = "text";

    @SerializedName("text")
    private String text;

    public TextMessage(String text) {
        this.text = text;
    }

    /**
     * Copies the text as is, passing null through unchanged.
     */
    public static TextMessage fromExternal(TextContent textContent) {
        return new TextMessage(textContent.getText());
    }

    @Override
    public Content toContent() {
        return new TextContent(this.text);
    }

    public String getText() {
        return this.text;
    }

}
