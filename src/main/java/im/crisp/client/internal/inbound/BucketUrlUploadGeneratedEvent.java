package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

import java.net.URL;

/**
 * Inbound BUCKET_URL_UPLOAD_GENERATED event: where to upload the file of an upload request, and
 * where it can be read afterwards.
 */
public final class BucketUrlUploadGeneratedEvent extends InboundEvent {

    public static final String EVENT_NAME = "bucket:url:upload:generated";

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private Urls url;

    public BucketUrlUploadGeneratedEvent() {
        this.eventName = EVENT_NAME;
    }

    public String getId() {
        return id;
    }

    /**
     * Where the file is put.
     */
    public URL getSignedUrl() {
        // Both getters return null when the event had no url object.
        return url != null ? url.signed : null;
    }

    /**
     * Where the file is read once uploaded.
     */
    public URL getResourceUrl() {
        return url != null ? url.resource : null;
    }

    /**
     * The nested "url" object. Gson reads both addresses into java.net.URL.
     */
    private static final class Urls {

        @SerializedName("signed")
        private URL signed;

        @SerializedName("resource")
        private URL resource;
    }
}
