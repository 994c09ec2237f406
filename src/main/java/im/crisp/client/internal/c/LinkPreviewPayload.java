package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

import android.content.Context;

import im.crisp.client.external.data.message.Preview;
import im.crisp.client.internal.util.LinkOpener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Payload that represents a single link preview.
 */
public final class LinkPreviewPayload {

    /**
     * Payload that represents preview of a browse link.
     */
    public static final class PreviewDetails {

        @SerializedName("excerpt")
        private String excerpt;

        @SerializedName("image")
        private URL image;

        @SerializedName("embed")
        private URL embed;

        private PreviewDetails() {
        }

        /**
         * The URLs are turned into strings here, and a null URL stays null.
         */
        private Preview.EmbeddedPreview buildEmbeddedPreview() {
            return new Preview.EmbeddedPreview.Builder()
                    .setExcerpt(this.excerpt)
                    .setImage(this.image != null ? this.image.toExternalForm() : null)
                    .setEmbed(this.embed != null ? this.embed.toExternalForm() : null)
                    .build();
        }

        public static Preview.EmbeddedPreview toEmbeddedPreview(final PreviewDetails previewDetails) {
            return previewDetails.buildEmbeddedPreview();
        }

        public static URL getImage(final PreviewDetails previewDetails) {
            return previewDetails.image;
        }
    }

    /**
     * Hosts whose links can be embedded.
     */
    private static final List<String> EMBED_HOSTS = Arrays.asList(
            "youtube.com",
            "www.youtube.com",
            "dailymotion.com",
            "www.dailymotion.com"
    );

    @SerializedName("url")
    private URL url;

    @SerializedName("website")
    private String website;

    @SerializedName("title")
    private String title;

    @SerializedName("preview")
    private PreviewDetails preview;

    private Preview toPreview() {
        // Requires that url is not null; a payload without a url throws here.
        return new Preview(
                this.url.toExternalForm(),
                this.website,
                this.title,
                this.preview != null ? PreviewDetails.toEmbeddedPreview(this.preview) : null
        );
    }

    public static List<Preview> toPreviews(final List<LinkPreviewPayload> previews) {
        // A null input gives null and not an empty list, so callers must check for null.
        if (previews == null) {
            return null;
        }

        List<Preview> result = new ArrayList<>(previews.size());
        for (LinkPreviewPayload preview : previews) {
            result.add(preview.toPreview());
        }
        return result;
    }

    public URL getPreviewImageUrl() {
        // The result is null both when there is no preview and when the preview has no image.
        if (this.hasPreview()) {
            return PreviewDetails.getImage(this.preview);
        }
        return null;
    }

    /**
     * Extract title of the preview.
     *
     * @return The <em>title</em> of the preview.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Extract fully qualified URL of the link that the preview refers to.
     *
     * @return An {@link URL} of the link that the preview refers to.
     */
    public URL getUrl() {
        return this.url;
    }

    /**
     * Check existence of an image in the preview.
     *
     * @return <code>true</code> if the preview includes an image, otherwise <code>false</code>.
     */
    public boolean hasPreview() {
        return ((this.preview != null) && (PreviewDetails.getImage(this.preview) != null));
    }

    /**
     * Check whether the preview can be embedded into Crisp SDK.
     *
     * @return <code>true</code> if the preview can be embedded into Crisp SDK, otherwise <code>false</code>.
     */
    public boolean isEmbeddable() {
        // The host must match exactly after lowercasing, so subdomains other than "www" are not
        // embeddable, for example "m.youtube.com".
        return EMBED_HOSTS.contains(this.url.getHost().toLowerCase(Locale.ROOT));
    }

    /**
     * Opens the link.
     *
     * @param context The caller's context.
     */
    public void open(final Context context) {
        LinkOpener.open(context, this.url.toExternalForm());
    }
}
