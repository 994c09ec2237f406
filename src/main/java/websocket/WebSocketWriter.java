/*
 * Encodes WebSocket frames into a BufferedSink, masking each payload with a fresh random four-byte
 * key. Control frames are built straight in the sink's buffer and flushed. Message frames are
 * assembled in a separate buffer, optionally compressed with a lazily created MessageDeflater,
 * masked, then moved into the sink buffer and emitted. The buffers, mask key and cursor are reused
 * across calls, so one writer handles one frame at a time.
 */
package websocket;

import static websocket.WebSocketProtocol.toggleMask;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.DeflaterSink;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

public final class WebSocketWriter implements Closeable {
    /**
     * The sink's own buffer, so bytes written here reach the sink on the next flush or emit.
     */
    public final Buffer sinkBuffer;
    public final BufferedSink sink;
    public final boolean isClient;
    public final Random random;

    /**
     * Holds one message payload and is fully drained into the sink buffer by the end of
     * writeMessageFrame, so each call starts with it empty.
     */
    public final Buffer messageBuffer;
    public final byte[] maskKey;
    public final Buffer.UnsafeCursor maskCursor;

    public MessageDeflater messageDeflater;
    public final boolean noContextTakeover;
    public final long minimumDeflateSize;
    /**
     * Checked by both write methods; close does not set it.
     */
    public boolean closed;

    public WebSocketWriter(BufferedSink sink, Random random, boolean isClient, boolean noContextTakeover,
            long minimumDeflateSize) {
        this.sink = sink;
        this.random = random;
        this.isClient = isClient;
        this.noContextTakeover = noContextTakeover;
        this.minimumDeflateSize = minimumDeflateSize;
        this.messageBuffer = new Buffer();
        this.sinkBuffer = sink.getBuffer();
        this.maskKey = new byte[4];
        this.maskCursor = new Buffer.UnsafeCursor();
    }

    public final void writeControlFrame(int opcode, ByteString data) throws IOException {
        if (this.closed) {
            throw new IOException("closed");
        }
        long length = data.size();
        if (length > 125) {
            throw new IllegalArgumentException("Payload size must be less than or equal to 125");
        }
        Buffer buffer = this.sinkBuffer;
        // OR-ing 128 sets the FIN bit; the second byte sets the mask bit and stores the length,
        // which fits in seven bits after the 125 check.
        buffer.writeByte(opcode | 128);
        buffer.writeByte(128 | (int) length);
        byte[] maskKey = this.maskKey;
        this.random.nextBytes(maskKey);
        buffer.write(maskKey, 0, maskKey.length);
        if (length > 0) {
            // The payload is masked in place in the sink buffer, starting just after the header
            // and key written above.
            long payloadStart = buffer.size();
            buffer.write(data);
            Buffer.UnsafeCursor unsafeCursor = this.maskCursor;
            buffer.readAndWriteUnsafe(unsafeCursor);
            unsafeCursor.seek(payloadStart);
            toggleMask(unsafeCursor, maskKey);
            unsafeCursor.close();
        }
        // Flushing pushes the control frame all the way out instead of only emitting it.
        this.sink.flush();
    }

    @Override
    public final void close() {
        MessageDeflater messageDeflater = this.messageDeflater;
        if (messageDeflater != null) {
            messageDeflater.close();
        }
    }

    public final void writeMessageFrame(int opcode, ByteString data) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }

        Buffer payloadBuffer = this.messageBuffer;
        payloadBuffer.write(data);

        int finalOpcode = opcode | 128;

        // Only client messages of at least minimumDeflateSize bytes are compressed; with a minimum
        // of 1024, a 1000-byte message is sent as is.
        if (isClient && data.size() >= this.minimumDeflateSize) {
            MessageDeflater messageDeflater = this.messageDeflater;
            if (messageDeflater == null) {
                messageDeflater = new MessageDeflater(this.noContextTakeover);
                this.messageDeflater = messageDeflater;
            }

            Buffer deflatedData = messageDeflater.deflatedBytes;

            // Leftover deflated bytes would be mixed into this message; the drain at the end of
            // this branch keeps the buffer empty between calls.
            if (deflatedData.size() != 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            DeflaterSink deflaterSink = messageDeflater.deflaterSink;

            // Resetting drops the compression dictionary so each message is compressed
            // independently.
            if (messageDeflater.noContextTakeover) {
                messageDeflater.deflater.reset();
            }

            // Writing drains the uncompressed payload from the message buffer, and the compressed
            // output collects in deflatedBytes.
            deflaterSink.write(payloadBuffer, payloadBuffer.size());
            deflaterSink.flush();

            ByteString trailer = MessageDeflater.EMPTY_DEFLATE_BLOCK;

            long deflatedSize = deflatedData.size();
            byte[] trailerData = trailer.toByteArray();
            long trailerOffset = deflatedSize - trailerData.length;
            int length = trailerData.length;
            boolean trailerPresent = false;

            // Checks whether the deflated data ends with the trailer bytes.
            if (trailerOffset >= 0 && length >= 0 && deflatedData.size() - trailerOffset >= length && trailerData.length >= length) {
                // Compares the tail of deflatedData byte by byte with the trailer; the first
                // mismatch leaves trailerPresent false.
                int index = 0;
                while (true) {
                    if (index >= length) {
                        trailerPresent = true;
                        break;
                    }
                    long offset = index + trailerOffset;
                    byte deflatedByte = deflatedData.getByte(offset);
                    byte trailerByte = trailer.getByte(index);
                    if (deflatedByte != trailerByte) {
                        break;
                    }
                    index++;
                }
            }

            // A matching tail is cut off; otherwise a single zero byte is appended.
            if (trailerPresent) {
                // Drops the last four bytes of the trailer.
                long trailerStartOffset = deflatedData.size() - 4;
                Buffer.UnsafeCursor unsafeCursor = deflatedData.readAndWriteUnsafe();
                try {
                    unsafeCursor.resizeBuffer(trailerStartOffset);
                } catch (Throwable th) {
                    kotlin.io.CloseableKt.closeFinally(unsafeCursor, th);
                    throw th;
                }
                unsafeCursor.close();
            } else {
                deflatedData.writeByte(0);
            }

            // Moving the compressed bytes back into the message buffer empties deflatedBytes for
            // the next message.
            payloadBuffer.write(deflatedData, deflatedData.size());

            // 192 sets FIN plus RSV1, the bit that marks a compressed message.
            finalOpcode = opcode | 192;
        }

        long size = payloadBuffer.size();
        Buffer buffer = this.sinkBuffer;
        buffer.writeByte(finalOpcode);

        // Up to 125 the length sits in the second byte; 254 and 255 are the mask bit with 126 or
        // 127, announcing a 16-bit or 64-bit length, so 300 bytes gives 254 then 0x012C.
        if (size <= 125) {
            buffer.writeByte(128 | (int) size);
        } else if (size <= 65535) {
            buffer.writeByte(254);
            buffer.writeShort((int) size);
        } else {
            buffer.writeByte(255);
            // Big-endian 64-bit length.
            buffer.writeLong(size);
        }

        byte[] maskKey = this.maskKey;
        this.random.nextBytes(maskKey);
        buffer.write(maskKey, 0, maskKey.length);

        // Masking runs from offset 0 because the message buffer holds only this payload.
        if (size > 0) {
            Buffer.UnsafeCursor unsafeCursor = this.maskCursor;
            payloadBuffer.readAndWriteUnsafe(unsafeCursor);
            unsafeCursor.seek(0);
            toggleMask(unsafeCursor, maskKey);
            unsafeCursor.close();
        }
        buffer.write(payloadBuffer, size);
        // Emit hands the frame to the underlying sink without forcing a flush.
        this.sink.emit();
    }
}
