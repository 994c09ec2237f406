package im.crisp.client.external;

import static im.crisp.client.Fixtures.SERVER;
import static im.crisp.client.Fixtures.await;
import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;

import im.crisp.client.Fixtures;
import im.crisp.client.external.data.message.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Crisp calls that need the server, against the stand-in (stubs/chatserver). */
@RunWith(RobolectricTestRunner.class)
public class CrispServerTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final EventsCallback callback = new EventsCallback() {
        public void onSessionLoaded(String sessionId) {
            events.add("loaded " + sessionId);
        }
        public void onChatOpened() {}
        public void onChatClosed() {}
        public void onMessageReceived(Message message) {
            events.add("received " + message.getContent());
        }
        public void onMessageSent(Message message) {
            events.add("sent " + message.getContent());
        }
        public void onNotificationReceived(Map<String, String> data) {}
    };

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Crisp.init(context());
        Crisp.addCallback(callback);
    }

    @After
    public void tearDown() {
        Crisp.removeCallback(callback);
    }

    @Test
    public void configureJoinsASessionAndReplaysQueuedCalls() throws Exception {
        Crisp.configure(context(), SERVER.websiteId());
        Crisp.setUserNickname("Vera");
        await(() -> Crisp.getSessionIdentifier(context()) != null);
        String sessionId = Crisp.getSessionIdentifier(context());
        assertEquals(sessionId, SERVER.session().get("session_id").getAsString());
        assertEquals("loaded " + sessionId, events.get(0));
        await(() -> SERVER.session().has("nickname"));
        assertEquals("Vera", SERVER.session().get("nickname").getAsString());
    }
}
