/*
 * Checks Crisp behaviour that needs no server: what configure stores and clears, the log level
 * filter, callback registration, the rule for enabling notifications, the SDK version string and
 * the validation and queuing done by the session setters. Fixtures.reset runs before each test.
 * Values that Crisp holds before a session loads are read by field name through Fixtures.crisp,
 * and stored state is read through SiteConfig.getInstance.
 */
package im.crisp.client.external;

import static im.crisp.client.Fixtures.context;
import static im.crisp.client.Fixtures.crisp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import im.crisp.client.Fixtures;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.User;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrispTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    @Test
    public void configureStoresTheWebsiteClearsQueuedCallsOnChangeAndIsIgnoredWhileConnected() throws Exception {
        // configure keeps the website id in SiteConfig.
        Crisp.configure(context(), "site-a");
        SiteConfig siteConfig = SiteConfig.getInstance(context());
        assertEquals("site-a", siteConfig.getWebsite());

        // With no session, the email waits in pendingUserEmail.
        Crisp.setUserEmail("visitor@example.com");
        // Configuring the same website again keeps the queued email and stores the push token.
        Crisp.configure(context(), "site-a", "push-token");
        assertEquals("visitor@example.com", crisp("pendingUserEmail"));
        assertEquals("push-token", siteConfig.getNotificationToken());

        // Switching to site-b clears both the queued email and the stored token.
        Crisp.configure(context(), "site-b", true);
        assertEquals("site-b", siteConfig.getWebsite());
        assertNull(crisp("pendingUserEmail"));
        assertNull(siteConfig.getNotificationToken());

        // Once the socket is marked connected, configure for another website leaves site-b in
        // place.
        Crisp.setSocketConnected();
        Crisp.configure(context(), "site-c");
        assertEquals("site-b", siteConfig.getWebsite());
    }

    @Test
    public void aLoggerReceivesMessagesAtOrAboveTheLevel() {
        Crisp.init(context());
        // getAppContext returns the application context, not the context that was passed to init.
        assertSame(context().getApplicationContext(), Crisp.getAppContext());
        final List<String> logged = new ArrayList<>();
        Crisp.addLogger(new Logger() {
            @Override
            public void log(Level level, String tag, String message) {
                logged.add(level + " " + message);
            }

            @Override
            public void log(String tag, Throwable throwable) {
                logged.add("ERROR " + throwable.getMessage());
            }
        });
        // At INFO, the DEBUG line is dropped while INFO and ERROR pass; at ERROR, the WARN line is
        // dropped, and logError arrives through log(tag, throwable) as "ERROR failure".
        Crisp.setLogLevel(Logger.Level.INFO);
        assertEquals(Logger.Level.INFO, Crisp.getLogLevel());
        // Clearing the list means that only the lines logged below count.
        logged.clear();
        Crisp.log(Logger.Level.DEBUG, "test", "hidden");
        Crisp.log(Logger.Level.INFO, "test", "shown");
        Crisp.log(Logger.Level.ERROR, "test", "also shown");
        Crisp.setLogLevel(Logger.Level.ERROR);
        Crisp.log(Logger.Level.WARN, "test", "hidden too");
        Crisp.logError("test", new IllegalStateException("failure"));
        assertEquals(Arrays.asList("INFO shown", "ERROR also shown", "ERROR failure"), logged);
    }

    @Test
    public void callbacksGetMessagesOnceUntilRemovedEvenFromTheirOwnEvent() {
        final List<Message> received = new ArrayList<>();
        EventsCallback callback = new EventsCallback() {
            public void onSessionLoaded(String sessionId) {}
            public void onChatOpened() {}
            public void onChatClosed() {}
            public void onMessageReceived(Message message) {
                received.add(message);
                // The callback removes itself while the event is being dispatched.
                Crisp.removeCallback(this);
            }
            public void onMessageSent(Message message) {}
            public void onNotificationReceived(Map<String, String> data) {}
        };
        Message message = new Message.Builder("site", "session", 1L, Message.From.OPERATOR,
                Message.Origin.fromString("chat"), new TextContent("hello"), 0L, new User.Builder().build()).build();
        // The callback is added twice, yet received holds one message after two deliveries:
        // neither the duplicate add nor the second receiveMessage reached it again.
        Crisp.addCallback(callback);
        Crisp.addCallback(callback);
        Crisp.receiveMessage(message);
        Crisp.receiveMessage(message);
        assertEquals(Arrays.asList(message), received);
    }

    @Test
    public void notificationsCanBeEnabledOnlyOnceAWebsiteIsConfigured() {
        // Before any website is configured, enabling notifications has no effect.
        Crisp.enableNotifications(context(), true);
        assertFalse(SiteConfig.getInstance(context()).isNotificationEnabled());
        Crisp.configure(context(), "site-a");
        Crisp.enableNotifications(context(), true);
        assertTrue(SiteConfig.getInstance(context()).isNotificationEnabled());
    }

    @Test
    public void sdkVersion() {
        // Pins the exact string that getSDKVersion returns.
        assertEquals("2.0.23", Crisp.getSDKVersion());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settersQueueValidValuesUntilTheSessionLoadsAndPurgeClearsThem() throws Exception {
        Crisp.configure(context(), "site-a");
        SiteConfig siteConfig = SiteConfig.getInstance(context());
        // A session is installed straight into SiteConfig from the fixture JSON, with no server
        // involved.
        siteConfig.setSession(GsonProvider.getDefaultGson().fromJson(Fixtures.sessionJoined("session_1", ""), SessionJoinedEvent.class));

        // An invalid email returns false and is not queued.
        assertFalse(Crisp.setUserEmail("not an email"));
        assertNull(crisp("pendingUserEmail"));
        assertTrue(Crisp.setUserEmail("visitor@example.com"));
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionBool("trial", true);
        Crisp.setSessionInt("seats", 3);
        // Three keys are refused and left out of sessionData: one with a dot, an empty one, and
        // one of 52 characters.
        Crisp.setSessionString("plan.tier", "x");
        Crisp.setSessionInt("", 1);
        Crisp.setSessionBool("k123456789012345678901234567890123456789012345678901", true);
        // Segments are trimmed and lowercased, inner spaces become hyphens and blank entries are
        // dropped, so " VIP " gives "vip" and "Beta Users" gives "beta-users".
        Crisp.setSessionSegments(Arrays.asList(" VIP ", "  ", "Beta Users"), false);

        assertEquals("visitor@example.com", crisp("pendingUserEmail"));
        JsonObject data = (JsonObject) crisp("sessionData");
        // The accepted keys keep their insertion order: plan, trial, seats.
        assertEquals("{\"plan\":\"pro\",\"trial\":true,\"seats\":3}", data.toString());
        assertEquals(Arrays.asList("vip", "beta-users"), crisp("pendingSessionSegments"));

        // purgeSession clears the queued email and segments and the stored session; data is the
        // same object read before, now emptied in place.
        Crisp.purgeSession(context());
        assertNull(crisp("pendingUserEmail"));
        assertEquals(0, data.size());
        assertTrue(((List<String>) crisp("pendingSessionSegments")).isEmpty());
        assertNull(siteConfig.getSession());
    }
}
