package websocket;

import a3.e_2;

import androidx.datastore.preferences.protobuf.i1_2;

import websocket.a_2;

import dd.g_2;
import dd.j_2;
import dd.k_2;
import dd.m_2;
import dd.n_2;
import dd.w_2;

import java.io.Closeable;
import java.util.Random;
import java.util.zip.Deflater;

/**
 * Frames WebSocket messages into the sink's buffer as a header, a fresh random 4-byte mask key,
 * then the payload XORed with that key. Message payloads at or above minimumDeflateSize may be
 * compressed first.
 */
public final class WebSocketWriter implements Closeable {
    public final j_2 sinkBuffer;
    public final k_2 sink;
    public final boolean isClient;
    public final Random random;

    public final j_2 messageBuffer;
    public final byte[] maskKey;
    public final g_2 maskCursor;

    public a_2 messageDeflater;
    public final boolean noContextTakeover;
    public final long minimumDeflateSize;
    public boolean closed;

    public WebSocketWriter(k_2 sink, Random random, boolean isClient, boolean noContextTakeover,
            long minimumDeflateSize) {
        sink.getClass();
        this.sink = sink;
        this.random = random;
        this.isClient = isClient;
        this.noContextTakeover = noContextTakeover;
        this.minimumDeflateSize = minimumDeflateSize;
        this.messageBuffer = new j_2();
        this.sinkBuffer = sink.b();
        this.maskKey = new byte[4];
        this.maskCursor = new g_2();
    }

    /**
     * Control frames always carry FIN and go out whole. Payloads over 125 bytes are rejected
     * because the length must fit the 7-bit field.
     */
    public final void writeControlFrame(int opcode, m_2 data) {
        if (this.closed) {
            e_2.q("closed");
            return;
        }
        long length = data.c();
        if (length > 125) {
            e_2.l("Payload size must be less than or equal to 125");
            return;
        }
        j_2 buffer = this.sinkBuffer;
        // OR with 128 sets the FIN bit; e.g. opcode 9 becomes 137.
        buffer.O(opcode | 128);
        // 128 sets the mask bit, and the length fits the low 7 bits because it is at most 125.
        buffer.O(128 | (int) length);
        byte[] maskKey = this.maskKey;
        maskKey.getClass();
        // A new key is drawn for every frame, overwriting the shared array each call.
        this.random.nextBytes(maskKey);
        buffer.write(maskKey, 0, maskKey.length);
        if (length > 0) {
            // Start of the payload in the sink buffer, so masking leaves the header and key
            // already written untouched.
            long write_pre = buffer.b;
            buffer.M(data);
            g_2 unsafeCursor = this.maskCursor;
            unsafeCursor.getClass();
            buffer.F(unsafeCursor);
            unsafeCursor.d(write_pre);
            i1_2.G(unsafeCursor, maskKey);
            unsafeCursor.close();
        }
        this.sink.flush();
    }

    @Override
    public final void close() {
        a_2 messageDeflater = this.messageDeflater;
        if (messageDeflater != null) {
            messageDeflater.close();
        }
    }

    public final void writeMessageFrame(int opcode, m_2 data) {
        if (closed) {
            e_2.q("closed");
            return;
        }

        j_2 payloadBuffer = this.messageBuffer;
        payloadBuffer.M(data);

        int opcodeWithFin = opcode | 128;
        int finalOpcode = opcodeWithFin;

        boolean isClient = this.isClient;
        // The compressor is created on the first qualifying message and reused after that.
        if (isClient && data.a.length >= this.minimumDeflateSize) {
            a_2 messageDeflater = this.messageDeflater;
            if (messageDeflater == null) {
                messageDeflater = new a_2(0, this.noContextTakeover);
                this.messageDeflater = messageDeflater;
            }

            j_2 deflatedData = messageDeflater.c;

            // The compressor's output buffer must be empty before a new message is compressed.
            if (deflatedData.b != 0) {
                e_2.l("Failed requirement.");
                return;
            }

            boolean resetDeflater = messageDeflater.b;
            n_2 deflaterSink = (n_2) messageDeflater.e;

            // With this flag set, each message is compressed without context from earlier ones.
            if (resetDeflater) {
                ((Deflater) messageDeflater.d).reset();
            }

            // The whole payload is fed in and flushed, so all compressed bytes are in deflatedData
            // before its tail is checked.
            deflaterSink.o(payloadBuffer, payloadBuffer.b);
            deflaterSink.flush();

            m_2 trailer = bd.b_2.a;

            long deflatedSize = deflatedData.b;
            byte[] trailerData = trailer.a;
            // Negative when the output is shorter than the trailer, in which case no match is
            // possible.
            long trailerOffset = deflatedSize - trailerData.length;
            int length = trailerData.length;
            boolean trailerPresent = false;

            // Checks whether the deflated data ends with the trailer bytes.
            if (trailerOffset >= 0 && length >= 0 && deflatedData.b - trailerOffset >= length && trailerData.length >= length) {
                int matcher = 0;
                while (true) {
                    if (matcher >= length) {
                        trailerPresent = true;
                        break;
                    }
                    long offset = matcher + trailerOffset;
                    byte deflatedByte = deflatedData.z(offset);
                    byte trailerByte = trailer.a[matcher];
                    if (deflatedByte != trailerByte) {
                        break;
                    }
                    matcher++;
                }
            }

            if (trailerPresent) {
                // Drops the last four bytes of the trailer.
                long trailerStartOffset = deflatedData.b - 4;
                g_2 unsafeCursor = deflatedData.F(dd.b_2.a);
                try {
                    unsafeCursor.a(trailerStartOffset);
                } catch (Throwable th) {
                    com.bumptech.glide.d_2.c(unsafeCursor, th);
                    throw th;
                }
                unsafeCursor.close();
            } else {
                // Without the trailer, a single zero byte is appended instead.
                deflatedData.O(0);
            }

            // The compressed bytes become the payload that is framed below.
            payloadBuffer.o(deflatedData, deflatedData.b);

            // 192 sets FIN plus RSV1, which marks the payload as compressed.
            finalOpcode = opcode | 192;
        }

        long size = payloadBuffer.b;
        j_2 buffer = this.sinkBuffer;
        buffer.O(finalOpcode);

        // Lengths up to 125 fit the second header byte. For example, 300 bytes gives 254 followed
        // by the 16-bit value 0x012C, and 70000 bytes gives 255 followed by 8 length bytes.
        if (size <= 125) {
            buffer.O(128 | (int) size);
        } else if (size <= 65535) {
            buffer.O(254);
            buffer.S((int) size);
        } else {
            buffer.O(255);
            w_2 segment = buffer.L(8);
            byte[] data2 = segment.a;
            int pos = segment.c;

            // Big-endian 64-bit length written straight into the segment's array.
            data2[pos] = (byte) (255 & (size >>> 56));
            data2[pos + 1] = (byte) ((size >>> 48) & 255);
            data2[pos + 2] = (byte) ((size >>> 40) & 255);
            data2[pos + 3] = (byte) ((size >>> 32) & 255);
            data2[pos + 4] = (byte) ((size >>> 24) & 255);
            data2[pos + 5] = (byte) ((size >>> 16) & 255);
            data2[pos + 6] = (byte) ((size >>> 8) & 255);
            data2[pos + 7] = (byte) (size & 255);

            // These bytes bypassed the buffer's write methods, so both the segment limit and the
            // buffer size must be advanced by 8 here.
            segment.c = pos + 8;
            buffer.b += 8;
        }

        byte[] maskKey = this.maskKey;
        maskKey.getClass();
        this.random.nextBytes(maskKey);
        buffer.write(maskKey, 0, maskKey.length);

        // Message payloads are masked in their own buffer from offset 0, before they are moved
        // behind the header.
        if (size > 0) {
            g_2 unsafeCursor = this.maskCursor;
            unsafeCursor.getClass();
            payloadBuffer.F(unsafeCursor);
            unsafeCursor.d(0);
            i1_2.G(unsafeCursor, maskKey);
            unsafeCursor.close();
        }
        // Moves the masked payload in after the header and key.
        buffer.o(payloadBuffer, size);
        this.sink.i();
    }
}
