/*
 * Represents an attached file with a name, a MIME type string and a URL, mapped to serialized
 * names. fromExternal parses the URL string and returns null after logging an error when it is
 * malformed, and toContent reverses the mapping. isImage checks the lowercased type against a
 * fixed list of image MIME types built from the MimeType enum. openUrl hands the URL's external
 * form to a link opener together with the given Context.
 */
package im.crisp.client.internal.content;

import android.content.Context;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.util.LinkOpener;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FileMessage extends MessageContent {

    public static final String DEFAULT_MIME_TYPE = "image/jpeg";

    /**
     * Holds both image/jpg and image/jpeg, so either spelling counts as an image. Matching is
     * exact string equality after lowercasing.
     */
    private final static List<String> IMAGE_MIME_TYPES = Arrays.asList(
            MimeType.getMimeType(MimeType.BMP),
            MimeType.getMimeType(MimeType.XBMP),
            MimeType.getMimeType(MimeType.GIF),
            MimeType.getMimeType(MimeType.XICON),
            MimeType.getMimeType(MimeType.JPG),
            MimeType.getMimeType(MimeType.JPEG),
            MimeType.getMimeType(MimeType.PNG),
            MimeType.getMimeType(MimeType.TIFF)
    );

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private URL url;

    public FileMessage(String name, String type, URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public static FileMessage fromExternal(FileContent fileContent) {
        String urlString = fileContent.getURL();
        try {
            URL url = new URL(urlString);
            return new FileMessage(fileContent.getName(), fileContent.getType(), url);
        } catch (MalformedURLException e) {
            Crisp.log(
                    Logger.Level.ERROR,
                    "Crisp",
                    "File message: unable to parse url " + urlString + ". Ignoring...");
        }
        return null;
    }

    public void openUrl(Context context) {
        // Requires url to be non-null; every instance from fromExternal has one.
        LinkOpener.open(context, this.url.toExternalForm());
    }

    @Override
    public Content toContent() {
        return new FileContent(this.name, this.url.toExternalForm(), this.type);
    }

    public String getName() {
        return this.name;
    }

    public URL getUrl() {
        return this.url;
    }

    public boolean isImage() {
        // Lowercases with Locale.ROOT so the result does not depend on the device locale. For
        // example, IMAGE/PNG matches, while image/png with parameters appended does not. A null
        // type throws NullPointerException.
        return IMAGE_MIME_TYPES.contains(this.type.toLowerCase(Locale.ROOT));
    }

    public enum MimeType {
        BMP("image/bmp"),
        XBMP("image/x-bitmap"),
        GIF("image/gif"),
        XICON("image/x-icon"),
        JPG("image/jpg"),
        JPEG("image/jpeg"),
        PNG("image/png"),
        TIFF("image/tiff");

        private final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * Static accessor for the wrapped string, used to build the image type list.
         */
        public static String getMimeType(MimeType mimeType) {
            return mimeType.mimeType;
        }
    }
}
