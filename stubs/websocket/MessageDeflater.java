package websocket;

import java.io.Closeable;
import java.util.zip.Deflater;

import okio.Buffer;
import okio.ByteString;
import okio.DeflaterSink;

/**
 * Stand-in for OkHttp 4's per-message deflater, which the app's OkHttp 3 does not have.
 * WebSocketWriter feeds each message to deflaterSink and takes the compressed bytes from
 * deflatedBytes. The deflater writes raw deflate data (no zlib header), as RFC 7692 asks.
 */
public final class MessageDeflater implements Closeable {
    /** What a sync flush ends with: an empty stored block. RFC 7692 drops its last 4 bytes. */
    public static final ByteString EMPTY_DEFLATE_BLOCK = ByteString.decodeHex("000000ffff");

    /** Compress each message on its own, without the window of the ones before it. */
    public final boolean noContextTakeover;
    public final Buffer deflatedBytes = new Buffer();
    public final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    public final DeflaterSink deflaterSink = new DeflaterSink((okio.Sink) deflatedBytes, deflater);

    public MessageDeflater(boolean noContextTakeover) {
        this.noContextTakeover = noContextTakeover;
    }

    @Override
    public void close() {
        // This only ends the deflater, unlike OkHttp's close, which closes deflaterSink and so
        // deflatedBytes.
        deflater.end();
    }
}
