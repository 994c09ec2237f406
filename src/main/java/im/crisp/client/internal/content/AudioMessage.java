/*
 * Maps audio content between the public AudioContent type and an internal form holding a URL, a
 * type string and an integer duration, serialized by Gson under the annotated names. fromExternal
 * parses the URL string and returns null after logging an error when it is malformed, so callers
 * must handle a missing message. toContent converts back using the URL's external form.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;

public final class AudioMessage extends MessageContent {

    @SerializedName("type")
    private String type;

    @SerializedName("duration")
    private int duration;
    @SerializedName("url")
    private URL url;

    private AudioMessage(URL url, String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    public static AudioMessage fromExternal(AudioContent audioContent) {
        String urlString = audioContent.getUrl();
        try {
            URL url = new URL(urlString);
            return new AudioMessage(url, audioContent.getType(), audioContent.getDuration());
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Audio message: unable to parse url " + urlString + ". Ignoring...");
        }
        return null;
    }

    @Override
    public Content toContent() {
        // Requires url to be non-null; every instance returned by fromExternal has one.
        return new AudioContent(this.url.toExternalForm(), this.type, this.duration);
    }

    public int getDuration() {
        return this.duration;
    }

    public URL getUrl() {
        return this.url;
    }

}
