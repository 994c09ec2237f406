/*
 * Checks that SocketClient.parse picks the inbound event type from the event name and reads the
 * JSON payload into it. A name it does not recognise gives null rather than an exception.
 */
package im.crisp.client.internal.bus;

import static im.crisp.client.Fixtures.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.inbound.MessageSentEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    @Test
    public void inboundEventsAreReadByName() {
        MessageSentEvent sent = (MessageSentEvent) SocketClient.parse("message:sent", message(9, "text", "\"hi\""));
        assertEquals("message:sent", sent.getName());
        assertEquals(9, sent.getMessage().getFingerprint());
        SettingsEvent settings = (SettingsEvent) SocketClient.parse("settings", "{\"settings\": {}, \"plugins\": {}}");
        // assertSame, not assertEquals: an empty settings object must resolve to the shared
        // DEFAULT instance itself, not to an equal copy.
        assertSame(Settings.DEFAULT, settings.settings);
        assertEquals("session:request:feedback", SocketClient.parse("session:request:feedback", "{}").getName());
        assertNull(SocketClient.parse("unknown:event", "{}"));
    }
}
