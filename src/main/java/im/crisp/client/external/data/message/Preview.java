/*
 * Describes a link preview attached to a message: its url, website, title and an optional embedded
 * part holding an image, an excerpt and an embed string, each written by Gson under its own key.
 * EmbeddedPreview is made only through its Builder, whose setters return the builder for chaining;
 * any field not set stays null.
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

public final class Preview {

    public static final class EmbeddedPreview {

        public static final class Builder {

            private String image;

            private String excerpt;

            private String embed;

            public Builder setImage(String image) {
                this.image = image;
                return this;
            }

            public Builder setExcerpt(String excerpt) {
                this.excerpt = excerpt;
                return this;
            }

            public Builder setEmbed(String embed) {
                this.embed = embed;
                return this;
            }

            public EmbeddedPreview build() {
                return new EmbeddedPreview(this);
            }

        }

        @SerializedName("image")
        private final String image;

        @SerializedName("excerpt")
        private final String excerpt;

        @SerializedName("embed")
        private final String embed;

        /**
         * Values are copied from the builder at build time, so later builder changes do not touch
         * a built preview and one builder can yield several.
         */
        private EmbeddedPreview(Builder builder) {
            excerpt = builder.excerpt;
            image = builder.image;
            embed = builder.embed;
        }

        public String getImage() {
            return image;
        }

        public String getExcerpt() {
            return excerpt;
        }

        public String getEmbed() {
            return embed;
        }

    }

    @SerializedName("url")
    private final String url;

    @SerializedName("title")
    private final String title;

    @SerializedName("website")
    private final String website;

    @SerializedName("preview")
    private final EmbeddedPreview preview;

    /**
     * Parameters run url, website, title, an order that differs from the field order, so callers
     * must pass website before title.
     */
    public Preview(String url, String website, String title, EmbeddedPreview preview) {
        this.url = url;
        this.website = website;
        this.title = title;
        this.preview = preview;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }

    public EmbeddedPreview getPreview() {
        return preview;
    }

}
