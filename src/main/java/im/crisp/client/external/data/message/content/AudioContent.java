/*
 * Holds an audio message payload: a URL, a MIME type string and an integer duration. All three are
 * fixed at construction and mapped by Gson to the "url", "type" and "duration" JSON keys.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class AudioContent extends Content {

    // Public data

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    @SerializedName("duration")
    private final int duration;

    // Constructor

    public AudioContent(final String url, final String type, final int duration) {
        // Parameters arrive as url, type, duration while the fields are declared type, url,
        // duration; assignment goes by name, so a caller mixing up url and type is not caught
        // here.
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    // Getters

    /**
     * @return Message audio duration
     */
    public int getDuration() {
        return this.duration;
    }

    public String getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    // Overridden methods

    @Override
    public String toString() {
        // Duration is printed unquoted as a number, unlike the strings, e.g. duration 12 ends with
        // duration: 12}].
        return "["
                + Message.Type.AUDIO
                + ", {type: \""
                + this.type
                + "\", url: \""
                + this.url
                + "\", duration: "
                + this.duration
                + '}'
                + ']';
    }

}
