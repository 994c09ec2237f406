/*
 * Exercises the public Crisp calls that go through SERVER: joining a session, queued calls,
 * session data, user details, messages, resets, push tokens and bot scenarios. setUp resets the
 * fixtures, initialises the SDK and registers a single EventsCallback that writes each session
 * load and each sent or received text into events as a short string; tearDown unregisters it. Most
 * tests first call join, which configures the website and waits for the "loaded" event of the
 * current session. The assertions then poll the JSON that SERVER.session() holds, through the
 * await from Fixtures.
 */
package im.crisp.client.external;

import static im.crisp.client.Fixtures.SERVER;
import static im.crisp.client.Fixtures.await;
import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.Fixtures;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.serialization.GsonProvider;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Crisp calls that need the server, against the stand-in (stubs/chatserver). */
@RunWith(RobolectricTestRunner.class)
public class CrispServerTest {

    /**
     * CopyOnWriteArrayList lets the test thread read events while callbacks append to it, whatever
     * thread they run on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final EventsCallback callback = new EventsCallback() {
        public void onSessionLoaded(String sessionId) {
            events.add("loaded " + sessionId);
        }
        public void onChatOpened() {}
        public void onChatClosed() {}
        public void onMessageReceived(Message message) {
            // The content is cast to TextContent, so a message with another kind of content throws
            // inside the callback.
            events.add("received " + ((TextContent) message.getContent()).getText());
        }
        public void onMessageSent(Message message) {
            events.add("sent " + ((TextContent) message.getContent()).getText());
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

    /** Configures the stand-in's website and waits for onSessionLoaded. */
    private String join() throws InterruptedException {
        Crisp.configure(context(), SERVER.websiteId());
        // The session id is read again on every poll, so the wait still matches when the id is
        // only assigned after configure returns.
        await(() -> events.contains("loaded " + Crisp.getSessionIdentifier(context())));
        return Crisp.getSessionIdentifier(context());
    }

    private static JsonObject session() {
        return SERVER.session();
    }

    private static JsonArray messages() {
        // Stored messages sit under sync.messages in the server's session object.
        return session().getAsJsonObject("sync").getAsJsonArray("messages");
    }

    @Test
    public void configureJoinsASessionAndReplaysQueuedCalls() throws Exception {
        // The nickname is set before any session has loaded, so it must be queued and sent later;
        // join calls configure again with the same website.
        Crisp.configure(context(), SERVER.websiteId());
        Crisp.setUserNickname("Vera");
        String sessionId = join();
        assertEquals(sessionId, session().get("session_id").getAsString());
        // The session load must be the first event recorded.
        assertEquals("loaded " + sessionId, events.get(0));
        await(() -> session().has("nickname"));
        assertEquals("Vera", session().get("nickname").getAsString());
    }

    @Test
    public void sessionDataSegmentsEventsAndUserDetailsReachTheServer() throws Exception {
        join();
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionSegment("VIP");
        Crisp.pushSessionEvent(new SessionEvent("Signed up", SessionEvent.Color.BLUE));
        // The email, phone and avatar setters return true for values they accept.
        assertTrue(Crisp.setUserEmail("vera@example.com"));
        assertTrue(Crisp.setUserPhone("+15550123"));
        Crisp.setUserNickname("Vera");
        assertTrue(Crisp.setUserAvatar("https://img.example/vera.png"));
        Crisp.setUserCompany(new Company("Lumi", new URL("https://lumi.example"), null, null, null));
        // The company and the single event are the last changes awaited, and the user details
        // asserted next must already be there.
        await(() -> session().has("company") && session().getAsJsonArray("events").size() == 1);
        assertEquals("vera@example.com", session().get("email").getAsString());
        assertEquals("+15550123", session().get("phone").getAsString());
        assertEquals("Vera", session().get("nickname").getAsString());
        assertEquals("https://img.example/vera.png", session().get("avatar").getAsString());
        assertEquals("Lumi", session().getAsJsonObject("company").get("name").getAsString());
        assertEquals("Signed up", session().getAsJsonArray("events").get(0).getAsJsonObject().get("text").getAsString());
        // Data and segments wait 6 s after the last change.
        assertEquals(0, session().getAsJsonObject("data").size());
        await(() -> session().getAsJsonObject("data").size() == 2 && session().getAsJsonArray("segments").size() == 1);
        // The int value stays a JSON number, so "seats" is 3 and not "3".
        assertEquals("{\"plan\":\"pro\",\"seats\":3}", session().getAsJsonObject("data").toString());
        // The segment "VIP" is stored lowercased as "vip".
        assertEquals("vip", session().getAsJsonArray("segments").get(0).getAsString());
    }

    private static JsonElement storedEmail() {
        // Serialises SiteConfig's session with the default Gson, which leaves out null fields, so
        // a cleared email makes get return null.
        return GsonProvider.getDefaultGson().toJsonTree(SiteConfig.getInstance(context()).getSession()).getAsJsonObject().get("email");
    }

    @Test
    public void anEmailTheServerRefusesIsClearedAgain() throws Exception {
        join();
        // The address is accepted locally and stored at once; it is cleared again only when the
        // server refuses it.
        assertTrue(Crisp.setUserEmail("vera@example.c"));
        assertEquals("vera@example.c", storedEmail().getAsString());
        // Once the server has refused it, the stored email is gone and the server has none either.
        await(() -> storedEmail() == null);
        assertFalse(session().has("email"));
    }

    @Test
    public void messagesAreSentAcknowledgedAndReceived() throws Exception {
        join();
        // The message goes straight to CrispBus and skips the UI; true means it was accepted for
        // sending.
        ChatMessage message = ChatMessage.createChatMessage(new TextMessage("hello"));
        assertTrue(CrispBus.getInstance().sendChatMessage(message));
        await(() -> events.contains("sent hello"));
        assertEquals("hello", messages().get(0).getAsJsonObject().get("content").getAsString());

        // SERVER.say returns the fingerprint of the operator's message, and that fingerprint must
        // later appear in the server's delivered list.
        long fingerprint = SERVER.say("hi");
        await(() -> events.contains("received hi"));
        await(() -> session().getAsJsonArray("delivered").contains(new JsonPrimitive(fingerprint)));
    }

    @Test
    public void aMessageTheServerLeavesUnansweredFails() throws Exception {
        join();
        // The text is a single space, so the "sent" event for it would read "sent " followed by
        // that space.
        ChatMessage message = ChatMessage.createChatMessage(new TextMessage(" "));
        // Sent 30 s ago: the bus's next check, 5 s on, finds it expired.
        message.setSendTimestamp(new Date(System.currentTimeMillis() - 31_000));
        // Accepted now, but the wait below expects the delivery to end in failure.
        assertTrue(CrispBus.getInstance().sendChatMessage(message));
        ChatMessage stored = SiteConfig.getInstance(context()).getMessage(message.getFingerprint());
        // Right after sending, the stored copy is still marked as delivering.
        assertTrue(stored.isDelivering());
        await(() -> !SiteConfig.getInstance(context()).getMessage(message.getFingerprint()).isDelivering());
        assertTrue(SiteConfig.getInstance(context()).getMessage(message.getFingerprint()).isDeliveryFailed());
        // No "sent" event is fired for the failed message, and the server stored nothing.
        assertFalse(events.contains("sent  "));
        assertEquals(0, messages().size());
    }

    @Test
    public void showMessageAddsALocalOperatorMessageAndTellsTheServer() throws Exception {
        join();
        // The "received" event is asserted without a wait, so showMessage fires it before
        // returning.
        Crisp.showMessage(new TextContent("Welcome back"));
        assertTrue(events.contains("received Welcome back"));
        // The server stores the message from the operator and marked as read.
        await(() -> messages().size() == 1 && messages().get(0).getAsJsonObject().get("read").getAsBoolean());
        JsonObject message = messages().get(0).getAsJsonObject();
        assertEquals("operator", message.get("from").getAsString());
        assertEquals("Welcome back", message.get("content").getAsString());
    }

    @Test
    public void resetChatSessionPurgesTheSessionAndJoinsANewOne() throws Exception {
        String first = join();
        // The wait needs both a new "loaded" event and an id different from the first one.
        Crisp.resetChatSession(context());
        await(() -> events.contains("loaded " + Crisp.getSessionIdentifier(context())) && !first.equals(Crisp.getSessionIdentifier(context())));
        // The server's session must now carry the new id.
        assertEquals(Crisp.getSessionIdentifier(context()), session().get("session_id").getAsString());
    }

    @Test
    public void pushTokensAreRegisteredWhenNotificationsAreAllowedAndEnabled() throws Exception {
        // The permission is granted and the website configured before notifications are enabled,
        // because enabling is ignored until a website is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Crisp.configure(context(), SERVER.websiteId());
        Crisp.enableNotifications(context(), true);
        // The token is set before the session loads, and it must reach the server once join
        // completes.
        Crisp.setTokenID(context(), "token-1");
        join();
        await(() -> session().has("push_token"));
        assertEquals("token-1", session().get("push_token").getAsString());
        // Changing the token on a live session updates the token the server holds.
        Crisp.setPushToken(context(), "token-2");
        await(() -> session().get("push_token").getAsString().equals("token-2"));
    }

    @Test
    public void runBotScenarioReachesTheServerAsAPluginAction() throws Exception {
        Crisp.configure(context(), SERVER.websiteId());
        // The scenario is requested before the session loads, and it must reach the server as
        // exactly one action holding its name.
        Crisp.runBotScenario("onboarding");
        join();
        await(() -> session().getAsJsonArray("actions").size() == 1);
        assertEquals("onboarding", session().getAsJsonArray("actions").get(0).getAsString());
    }
}
