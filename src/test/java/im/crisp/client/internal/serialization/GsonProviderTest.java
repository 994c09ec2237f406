/*
 * Checks the Gson from GsonProvider against the chat message JSON the client receives. One test
 * reads a message of each content type and checks the concrete content class, origin and sender.
 * It then requires that writing, reading and writing again gives the same JSON. Another feeds
 * altered fixtures to cover an unknown origin, a missing user id or avatar, an unknown type and
 * mistyped content. The last reads a session:joined event and carries it through Java
 * serialization.
 */
package im.crisp.client.internal.serialization;

import static im.crisp.client.Fixtures.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import im.crisp.client.Fixtures;
import im.crisp.client.internal.content.AnimationMessage;
import im.crisp.client.internal.content.AudioMessage;
import im.crisp.client.internal.content.CarouselMessage;
import im.crisp.client.internal.content.FieldMessage;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonProviderTest {

    private final Gson gson = GsonProvider.getDefaultGson();

    /**
     * Pairs of a message type key and its raw JSON content, fed to Fixtures.message. The order
     * must match CLASSES, since both arrays are read with the same index.
     */
    private static final String[][] CONTENTS = {
            {"text", "\"hello\""},
            {"file", "{\"name\": \"a.png\", \"type\": \"image/png\", \"url\": \"https://files.example/a.png\"}"},
            {"animation", "{\"type\": \"image/gif\", \"url\": \"https://files.example/a.gif\"}"},
            {"audio", "{\"type\": \"audio/mp3\", \"url\": \"https://files.example/a.mp3\", \"duration\": 12}"},
            {"picker", "{\"id\": \"p\", \"text\": \"Pick\", \"required\": true, \"choices\": [{\"value\": \"a\", \"label\": \"A\", \"selected\": true, \"action\": {\"type\": \"link\", \"target\": \"https://a.example\"}}]}"},
            {"field", "{\"id\": \"f\", \"text\": \"Name?\", \"explain\": \"Your name\", \"value\": \"Bob\", \"required\": true}"},
            {"carousel", "{\"text\": \"See\", \"targets\": [{\"title\": \"T\", \"description\": \"D\", \"image\": \"https://img.example/t.png\", \"actions\": [{\"label\": \"Go\", \"url\": \"https://go.example\"}]}]}"},
    };

    private static final Class<?>[] CLASSES = {TextMessage.class, FileMessage.class, AnimationMessage.class,
            AudioMessage.class, PickerMessage.class, FieldMessage.class, CarouselMessage.class};

    @Test
    public void eachMessageTypeIsReadAndWrittenBackTheSame() {
        for (int i = 0; i < CONTENTS.length; i++) {
            // The loop index is also passed as the message fingerprint, so each fixture gets its
            // own.
            ChatMessage read = gson.fromJson(message(i, CONTENTS[i][0], CONTENTS[i][1]), ChatMessage.class);
            // The type key is the assertion message, so a failure names the content type that went
            // wrong.
            assertSame(CONTENTS[i][0], CLASSES[i], read.getContent().getClass());
            assertEquals(CONTENTS[i][0], read.getType().getKey());
            // The bot URN origin is expected to parse as the URN type with its value kept whole.
            assertEquals(ChatMessage.MessageOrigin.OriginType.URN, read.getOrigin().getType());
            assertEquals("urn:crisp.im:bot:0", read.getOrigin().getValue());
            // The sender is compared with equals, with the avatar built as a java.net.URL through
            // urlOf.
            assertEquals(new UserInfo("op-1", "Ann", UserInfo.UserType.PARTICIPANT, urlOf("https://img.example/ann.png")), read.getUser());
            String written = gson.toJson(read);
            // Compares two serializations rather than the input text, since the fixture's key
            // order and spacing need not survive. What must hold is that writing is stable across
            // a read.
            assertEquals(written, gson.toJson(gson.fromJson(written, ChatMessage.class)));
        }
        // A text message's content is written back as a bare JSON string, not as an object.
        assertTrue(gson.toJson(gson.fromJson(message(0, "text", "\"hello\""), ChatMessage.class)).contains("\"content\":\"hello\""));
        PickerMessage picker = (PickerMessage) gson.fromJson(message(4, "picker", CONTENTS[4][1]), ChatMessage.class).getContent();
        // A picker choice keeps its nested action, with the link type read as ActionType.LINK.
        assertEquals(PickerMessage.ChatItem.ChoiceAction.ActionType.LINK, picker.getChoices().get(0).getAction().getType());
    }

    @Test
    public void unknownOriginsUsersAndTypesFallBack() {
        // An origin that is not a recognised URN reads back with the value chat.
        ChatMessage chat = gson.fromJson(message(1, "text", "\"hi\"").replace("urn:crisp.im:bot:0", "somewhere"), ChatMessage.class);
        assertEquals("chat", chat.getOrigin().getValue());
        // Dropping user_id makes the sender equal the default user.
        ChatMessage anonymous = gson.fromJson(message(2, "text", "\"hi\"").replace("\"user_id\": \"op-1\", ", ""), ChatMessage.class);
        assertEquals(UserInfo.createDefault(), anonymous.getUser());
        // A null avatar still leaves the rest of the user readable.
        ChatMessage noAvatar = gson.fromJson(message(5, "text", "\"hi\"").replace("\"https://img.example/ann.png\"", "null"), ChatMessage.class);
        assertEquals("op-1", noAvatar.getUser().getUserId());
        // An unknown type key, and a text message whose content is an object, each deserialize to
        // null instead of throwing.
        assertNull(gson.fromJson(message(3, "video", "{}"), ChatMessage.class));
        assertNull(gson.fromJson(message(4, "text", "{\"text\": \"hi\"}"), ChatMessage.class));
    }

    @Test
    public void sessionJoinedIsReadAndKeptThroughJavaSerialization() throws Exception {
        // The joined session embeds one text message in its history, which the round trip below
        // checks.
        SessionJoinedEvent session = gson.fromJson(Fixtures.sessionJoined("session_1", message(7, "text", "\"hello\"")), SessionJoinedEvent.class);
        assertEquals("session:joined", session.getName());
        assertEquals("op-1", session.getLatestOperator().getUserId());
        assertTrue(session.getStatus().isGamePossible());
        assertEquals(SessionStatus.Options.IdentityState.EMAIL, session.getStatus().getContactRequirement());

        // Writes the event with ObjectOutputStream and reads it back, so the session, its status,
        // its messages and their users must all survive Java serialization.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(session);
        out.close();
        SessionJoinedEvent copy = (SessionJoinedEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("session_1", copy.getSessionId());
        assertEquals(2, copy.getStatus().getUnreadCount());
        assertEquals("hello", ((TextMessage) copy.getMessages().get(0).getContent()).getText());
        assertEquals("op-1", copy.getMessages().get(0).getUser().getUserId());
    }

    /**
     * Turns the checked MalformedURLException into an AssertionError, so a bad literal fails the
     * test instead of needing a throws clause.
     */
    private static java.net.URL urlOf(String url) {
        try {
            return new java.net.URL(url);
        } catch (java.net.MalformedURLException e) {
            throw new AssertionError(e);
        }
    }
}
