package websocket;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Sink;

import org.junit.Test;

public class WebSocketWriterTest {

    @Test
    public void writesAMaskedTextFrameAndACloseFrameAsRfc6455Frames() throws Exception {
        Buffer out = new Buffer();
        BufferedSink sink = Okio.buffer((Sink) out);
        // The masking key of the RFC's example (section 5.7), drawn for each frame.
        Random random = new Random() {
            @Override
            public void nextBytes(byte[] bytes) {
                // Every request for random bytes gets the same four-byte key, so each frame is
                // masked identically.
                ByteString.decodeHex("37fa213d").copyInto(0, bytes, 0, 4);
            }
        };
        // The writer masks frames with bytes from this Random, so the fixed key makes the output
        // byte-exact.
        WebSocketWriter writer = new WebSocketWriter(sink, random, false, false, 1024);

        writer.writeMessageFrame(1, ByteString.encodeUtf8("Hello"));
        // RFC 6455, 5.7: a single-frame masked text message containing "Hello".
        assertEquals(ByteString.decodeHex("818537fa213d7f9f4d5158"), out.readByteString());

        writer.writeControlFrame(8, ByteString.decodeHex("03e8"));
        // FIN + close, masked 2-byte payload: status 1000 (normal closure, 7.4.1) XOR 37 fa.
        assertEquals(ByteString.decodeHex("888237fa213d3412"), out.readByteString());
        writer.close();
    }
}
