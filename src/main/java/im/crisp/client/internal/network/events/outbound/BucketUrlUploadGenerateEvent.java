package im.crisp.client.internal.network.events.outbound;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

// Outgoing

/**
 * Outbound BUCKET_URL_UPLOAD_GENERATE event.
 *
 * <p>
 * Used to generate a URL to upload a file.
 * </p>
 */
public final class BucketUrlUploadGenerateEvent
    extends OutboundEvent
    implements Serializable {

    /**
     * Serial version UID
     *
     * @hide
     */
    static final long serialVersionUID = 1L;

    /**
     * The type of this event.
     */
    public static final String BUCKET_TYPE = "bucket:url:upload:generate";

    /**
     * The file being uploaded.
     */
    @SerializedName("file")
    private FileInfo file;
    /**
     * The sender of this event, <code>visitor</code> by default.
     */
    @SerializedName("from")
    private String from = "visitor";
    /**
     * The message identifier.
     */
    @SerializedName("id")
    private String id;
    /**
     * The URI of the file being uploaded.
     */
    @SerializedName("uri")
    private transient Uri uri;
    /**
     * The URL of the file being uploaded.
     */
    @SerializedName("url")
    private transient URL fileUrl;
    /**
     * The size of the file being uploaded.
     */
    @SerializedName("size")
    private transient int size;

    /**
     * Creates a new upload event.
     *
     * @hide
     */
    private BucketUrlUploadGenerateEvent(
        Uri uri,
        String name,
        String mimeType,
        int size
    ) {
        // The constructor is private, so instances come only from fromUri and fromImageUri, which
        // return null on failure.
        this.eventName = BUCKET_TYPE;
        this.file = new FileInfo(name, mimeType);
        // The id is the current time in milliseconds as decimal text, for example 1234 ms gives
        // "1234". Two events created in the same millisecond get the same id.
        this.id = Long.toString(new Date().getTime());
        this.uri = uri;
        this.size = size;
    }

    /**
     * Deserializes the event from the object input stream.
     *
     * @hide
     * @param in The object input stream.
     * @throws IOException If an I/O error occurs during deserialization.
     */
    private void readObject(final ObjectInputStream in)
        throws IOException {
        // This must use the same provider as writeObject. Unlike the inbound events, eventName is
        // not set here.
        final BucketUrlUploadGenerateEvent deserializedEvent = GsonProvider
                .getCompactGson()
                .fromJson(in.readUTF(), BucketUrlUploadGenerateEvent.class);

        // Set properties
        this.file = deserializedEvent.file;
        this.from = deserializedEvent.from;
        this.id = deserializedEvent.id;
        this.uri = deserializedEvent.uri;
        this.fileUrl = deserializedEvent.fileUrl;
        this.size = deserializedEvent.size;
    }

    /**
     * Serializes the event to the object output stream.
     *
     * @hide
     * @param out The object output stream.
     * @throws IOException If an I/O error occurs during serialization.
     */
    private void writeObject(final ObjectOutputStream out)
        throws IOException {
        out.writeUTF(GsonProvider.getCompactGson().toJson(this));
    }

    /**
     * Gets the message identifier.
     *
     * @return ID of the message.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the type of the file being uploaded.
     *
     * @return File type of the file being uploaded.
     */
    public String getMimeType() {
        return this.file.type;
    }

    /**
     * Gets the name of the file being uploaded.
     *
     * @return The file name.
     */
    public String getFileName() {
        return this.file.name;
    }

    /**
     * Gets the size of the file being uploaded.
     *
     * @return The file size.
     */
    public int getSize() {
        return this.size;
    }

    /**
     * Gets the URI of the file being uploaded.
     *
     * @return Chosen URI to upload.
     */
    public Uri getUri() {
        return this.uri;
    }

    /**
     * Gets the URL of the file being uploaded.
     *
     * @return The file URL, or <code>null</code> if none was set.
     */
    public URL getFileUrl() {
        return this.fileUrl;
    }

    /**
     * Create an instance of {@link BucketUrlUploadGenerateEvent} without the necessity to describe
     * the mime type, which by default is {@code image/jpeg}.
     */
    public static BucketUrlUploadGenerateEvent fromImageUri(
        final Context context,
        final Uri uri
    ) {
        // With a fixed MIME type, the MIME column is not queried. Name and size still come from
        // the content resolver.
        return buildFromCursor(context, uri, "image/jpeg");
    }

    private static BucketUrlUploadGenerateEvent buildFromCursor(
        final Context context,
        final Uri uri,
        final String predefinedType
    ) {
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", uri.toString());

        final String[] projection;
        // The MIME type column is requested only when no predefined type is given, because its
        // value would otherwise be ignored.
        if (predefinedType != null) {
            projection = new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
            };
        } else {
            projection = new String[]{
                OpenableColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                OpenableColumns.SIZE,
            };
        }

        // query may return null, for example for an unknown provider. In that case the method
        // returns null.
        final Cursor cursor = context
            .getContentResolver()
            .query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                // Only a result with exactly one row is accepted. Zero rows or several rows yield
                // null.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    final String name = cursor.getString(
                            cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    );
                    final String mimeType = (predefinedType != null
                            ? predefinedType
                            : cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                            )
                    );
                    // The size is read as an int, so this event carries at most Integer.MAX_VALUE
                    // bytes.
                    final int size = cursor.getInt(
                        cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)
                    );
                    // Decimal units are used for logging only. For example, 2,500,000 bytes gives
                    // 2500.0 KB, which gives 2.5 MB.
                    float sizeInKB = (float) size / 1000;
                    float sizeInMB = sizeInKB / 1000;
                    Crisp.log(
                        Logger.Level.DEBUG,
                        "UPLOAD",
                        "(name: " + name + ", mimeType: " + mimeType + ", size: " + sizeInMB + "MB)"
                    );

                    return new BucketUrlUploadGenerateEvent(uri, name, mimeType, size);
                }
            } catch (final IllegalArgumentException exception) {
                Crisp.logError("Crisp", exception);
            } finally {
                // The cursor is closed on every path, including the successful return above.
                cursor.close();
            }
        }

        return null;
    }

    public static BucketUrlUploadGenerateEvent fromUri(
        final Context context,
        final Uri uri
    ) {
        // A null predefined type makes the MIME type come from the cursor.
        return buildFromCursor(context, uri, null);
    }

    public void setFileUrl(final URL url) {
        this.fileUrl = url;
    }

    /**
     * Contains information about the file being uploaded.
     *
     */
    public static final class FileInfo {

        /**
         * The name of the file being uploaded.
         */
        @SerializedName("name")
        private final String name;
        /**
         * The type of the file being uploaded.
         */
        @SerializedName("type")
        private final String type;

        /**
         * Default constructor.
         *
         * @param name Name of the file.
         * @param type Type of the file.
         */
        private FileInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
