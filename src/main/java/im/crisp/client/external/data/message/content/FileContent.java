/*
 * Holds a file attachment message payload: a file name, a URL and a MIME type string. All three
 * are fixed at construction and mapped by Gson to the "name", "url" and "type" JSON keys.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class FileContent extends Content {

    // Public data

    @SerializedName("name")
    private final String name;

    @SerializedName("url")
    private final String url;

    @SerializedName("type")
    private final String type;

    // Constructor

    public FileContent(final String name, final String url, final String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    // Getters

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Named getURL, unlike the getUrl accessors on the other content classes.
     */
    public String getURL() {
        return this.url;
    }

    // Overridden methods

    @Override
    public String toString() {
        // All three values are quoted, e.g. [<FILE>, {name: "a.pdf", url: "u", type:
        // "application/pdf"}].
        return "["
                + Message.Type.FILE
                + ", {name: \""
                + this.name
                + "\", url: \""
                + this.url
                + "\", type: \""
                + this.type
                + "\"}"
                + ']';
    }

}
