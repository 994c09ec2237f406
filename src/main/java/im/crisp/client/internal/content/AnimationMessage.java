/*
 * Maps animation content between the public AnimationContent type and an internal form whose type
 * and URL are serialized by Gson under the names type and url. fromExternal parses the URL string
 * and returns null, after logging an error, when parsing fails. toContent rebuilds the public
 * object from the URL's external form.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;

public final class AnimationMessage extends MessageContent {

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private URL url;

    private AnimationMessage(String type, URL url) {
        this.type = type;
        this.url = url;
    }

    public static AnimationMessage fromExternal(AnimationContent animationContent) {
        String urlString = animationContent.getUrl();
        try {
            URL url = new URL(urlString);
            return new AnimationMessage(animationContent.getType(), url);
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Animation message: unable to parse url " + urlString + ". Ignoring...");
        }
        return null;
    }

    @Override
    public Content toContent() {
        // Returns null rather than throwing when no URL is set.
        return this.url != null
                ? new AnimationContent(this.url.toExternalForm(), this.type)
                : null;
    }

    public String getType() {
        return this.type;
    }

    public URL getUrl() {
        return this.url;
    }

}
