/*
 * Holds an animated media message payload, a URL plus a MIME type string, fixed at construction
 * and mapped by Gson to the "url" and "type" JSON keys. The gif factory fills in the type so
 * callers only pass the URL.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class AnimationContent extends Content {

    // Public data

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    // Constructor

    public AnimationContent(final String url, final String type) {
        this.type = type;
        this.url = url;
    }

    /**
     * Creates GIF animation content
     *
     * @param url url of the gif
     */
    public static AnimationContent gif(final String url){
        // Arguments go as url then type, matching the constructor, so gif("a.gif") yields url
        // "a.gif" and type "image/gif".
        return new AnimationContent(url,"image/gif");
    }

    // Getters

    public String getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    // Overridden methods

    @Override
    public String toString() {
        // Prefixes the ANIMATION constant of Message.Type and quotes both strings, e.g.
        // [<ANIMATION>, {type: "image/gif", url: "a.gif"}].
        return "["
                + Message.Type.ANIMATION
                + ", {type: \""
                + this.type
                + "\", url: \""
                + this.url
                + "\"}"
                + ']';
    }

}
