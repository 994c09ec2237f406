package im.crisp.client.internal.cache;

import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import im.crisp.client.Fixtures;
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

    private static SiteConfig reopen() throws Exception {
        Field instance = SiteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SiteConfig.getInstance(context());
    }

    @Test
    public void aNewInstanceReadsBackWebsiteSettingsSessionAndMessages() throws Exception {
        SiteConfig siteConfig = SiteConfig.getInstance(context());
        siteConfig.setWebsite("Site-A");
        siteConfig.setSettings(gson.fromJson("{\"website\": \"Example\", \"settings\": {}, \"plugins\": {}}", SettingsEvent.class));
        siteConfig.setSession(gson.fromJson(Fixtures.sessionJoined("session_1", ""), SessionJoinedEvent.class));
        assertTrue(siteConfig.addMessage(gson.fromJson(Fixtures.message(42, "text", "\"hello\""), ChatMessage.class)));

        SiteConfig reopened = reopen();
        assertEquals("Site-A", reopened.getWebsite());
        assertEquals("Example", reopened.getSettings().getWebsite());
        assertEquals("session_1", reopened.getSession().getSessionId());
        assertEquals(1, reopened.getMessages().size());
        ChatMessage message = reopened.getMessage(42);
        assertEquals("hello", ((TextMessage) message.getContent()).getText());
        assertEquals("op-1", message.getUser().getUserId());
        assertTrue(message.isFirstMessageStreak());
    }

    @Test
    public void aStoredObjectOfAnotherClassIsRefused() throws Exception {
        SiteConfig.getInstance(context()).setWebsite("site-a");
        DiskCache cache = DiskCache.open(new File(context().getCacheDir().getCanonicalPath() + "/im.crisp.client/cache/data"));
        CacheEditor editor = cache.edit("session_site-a");
        ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream());
        out.writeObject(new Date());
        out.close();
        editor.commit();
        assertNull(reopen().getSession());
    }
}
