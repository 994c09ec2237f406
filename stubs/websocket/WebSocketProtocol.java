package websocket;

import okio.Buffer;

/** Stand-in for OkHttp 4's WebSocketProtocol.toggleMask; OkHttp 3's is not public. */
public final class WebSocketProtocol {
    private WebSocketProtocol() {
    }

    /**
     * XORs the bytes from the cursor's position to the end of its buffer with the 4-byte key,
     * the key's first byte on the first of them (RFC 6455, section 5.3). Masking twice unmasks.
     */
    public static void toggleMask(Buffer.UnsafeCursor cursor, byte[] key) {
        int keyIndex = 0;
        do {
            for (int i = cursor.start; i < cursor.end; i++, keyIndex++) {
                cursor.data[i] ^= key[keyIndex % key.length];
            }
        } while (cursor.next() != -1);
    }
}
