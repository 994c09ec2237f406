/*
 * Tests that SiteConfig writes what it is given to its disk cache and that a newly built instance
 * reads it back. Each test writes through one instance and may then change the cache entries
 * directly with DiskCache and Java serialization. It then clears the singleton by reflection and
 * reads through the next instance. Fixtures.reset runs before every test, so each one starts from
 * the same fixture state.
 */
package im.crisp.client.internal.cache;

import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import im.crisp.client.Fixtures;
import im.crisp.client.external.notification.CrispNotificationClient.PermissionStatus;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import diskcache.DiskCache;
import editor.CacheEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteConfigTest {

    private final Gson gson = GsonProvider.getDefaultGson();

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /**
     * Nulls the private static instance field before asking for an instance again, so the checks
     * run against an object built after the writes rather than the one that made them.
     */
    private static SiteConfig reopen() throws Exception {
        Field instance = SiteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SiteConfig.getInstance(context());
    }

    /**
     * Opens the cache directory under the context's canonical cache path where the tests expect
     * SiteConfig to keep its entries, so entries can be removed or planted directly.
     */
    private static DiskCache cache() throws Exception {
        return DiskCache.open(new File(context().getCacheDir().getCanonicalPath() + "/im.crisp.client/cache/data"));
    }

    /**
     * Writes value with Java serialization under key; closing the ObjectOutputStream flushes every
     * byte before commit is called.
     */
    private static void store(DiskCache cache, String key, Object value) throws Exception {
        CacheEditor editor = cache.edit(key);
        ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream());
        out.writeObject(value);
        out.close();
        editor.commit();
    }

    @Test
    public void aNewInstanceReadsBackWebsiteSettingsSessionAndMessages() throws Exception {
        SiteConfig siteConfig = SiteConfig.getInstance(context());
        siteConfig.setWebsite("Site-A");
        // Before anything sets it, the permission status reads as NONE.
        assertEquals(PermissionStatus.NONE, siteConfig.getPermissionStatus());
        siteConfig.setSettings(gson.fromJson("{\"website\": \"Example\", \"settings\": {}, \"plugins\": {}}", SettingsEvent.class));
        // A long history is past what a UTF string holds.
        String history = Fixtures.message(7, "text", "\"" + new String(new char[70_000]).replace('\0', 'x') + "\"");
        siteConfig.setSession(gson.fromJson(Fixtures.sessionJoined("session_1", history), SessionJoinedEvent.class));
        // Rewrites the fixture's read field to add the automated flag, so the round trip also
        // covers a flag the plain fixture lacks.
        String automated = Fixtures.message(42, "text", "\"hello\"").replace("\"read\": true", "\"read\": true, \"automated\": true");
        assertTrue(siteConfig.addMessage(gson.fromJson(automated, ChatMessage.class)));

        SiteConfig reopened = reopen();
        assertEquals("Site-A", reopened.getWebsite());
        assertEquals("Example", reopened.getSettings().getWebsite());
        assertEquals("session_1", reopened.getSession().getSessionId());
        // Checks the full length rather than mere presence, so any shortening of the text on the
        // way to disk would fail here.
        assertEquals(70_000, ((TextMessage) reopened.getSession().getMessages().get(0).getContent()).getText().length());
        assertEquals(1, reopened.getMessages().size());
        assertFalse(reopened.hasUnsentMessages());
        ChatMessage message = reopened.getMessage(42);
        assertEquals("hello", ((TextMessage) message.getContent()).getText());
        assertEquals("op-1", message.getUser().getUserId());
        assertTrue(message.isFirstMessageStreak());
        assertTrue(message.isAutomated());
    }

    @Test
    public void anOldUnscopedSettingsAndSessionEntryMigrateWithTheSessionsMessages() throws Exception {
        SiteConfig siteConfig = SiteConfig.getInstance(context());
        siteConfig.setWebsite("site-a");
        SessionJoinedEvent session = gson.fromJson(Fixtures.sessionJoined("session_1", ""), SessionJoinedEvent.class);
        siteConfig.setSession(session);
        assertTrue(siteConfig.addMessage(gson.fromJson(Fixtures.message(42, "text", "\"hello\""), ChatMessage.class)));
        DiskCache cache = cache();
        // Recreates the older layout: the website entry and the site-scoped session entry go away.
        // Settings and session are then stored under unscoped keys, leaving the website only
        // inside the settings' websiteID.
        cache.remove("website");
        cache.remove("session_site-a");
        store(cache, "settings", gson.fromJson("{\"websiteID\": \"site-a\", \"settings\": {}, \"plugins\": {}}", SettingsEvent.class));
        store(cache, "session", session);

        SiteConfig migrated = reopen();
        // The website comes back from the old settings entry, and the session's message is carried
        // over with it.
        assertEquals("site-a", migrated.getWebsite());
        assertEquals("session_1", migrated.getSession().getSessionId());
        assertEquals(1, migrated.getMessages().size());
    }

    @Test
    public void aStoredObjectOfAnotherClassIsRefused() throws Exception {
        SiteConfig.getInstance(context()).setWebsite("site-a");
        // Plants a Date where the session for site-a is expected; the reopened config then reports
        // no session instead of failing.
        store(cache(), "session_site-a", new Date());
        assertNull(reopen().getSession());
    }
}
