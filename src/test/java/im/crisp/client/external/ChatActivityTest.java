/*
 * Checks the chat screen as an app would use it. Each test resets the SDK, calls Crisp.init,
 * usually waits in configure for a session from the local chat server, then opens ChatActivity and
 * watches the visible screen. Waits go through Fixtures.awaitScreen, which advances the looper
 * clock and reports the screen's texts on timeout. Outcomes are read both from views and from the
 * server's recorded session, such as its sync messages and compose state.
 */
package im.crisp.client.external;

import static im.crisp.client.Fixtures.SERVER;
import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Fixtures;
import im.crisp.client.R;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.viewholders.ChatMessageAdapter;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat box as an app opens it: configure, then ChatActivity, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Crisp.init(context());
    }

    /**
     * A session stored in SiteConfig shows that the join with the server finished.
     */
    private void configure() throws InterruptedException {
        Crisp.configure(context(), SERVER.websiteId());
        await(() -> SiteConfig.getInstance(context()).getSession() != null);
    }

    /**
     * setup takes the activity through its start-up lifecycle to a resumed, visible state.
     */
    private ChatActivity open() throws InterruptedException {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        Fixtures.awaitScreen(condition, this::texts);
    }

    private boolean shown(int id) {
        return Fixtures.shown(activity, id);
    }

    private List<String> texts() {
        return Fixtures.texts(activity);
    }

    private EditText input() {
        return activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
    }

    /**
     * Clicks only an enabled button, so a tap with nothing to send does nothing and tests can
     * check that no message went out.
     */
    private void tapSend() {
        View send = activity.findViewById(R.id.crisp_sdk_send);
        if (send.isEnabled()) send.performClick();
    }

    /**
     * Counts the messages from the user in the server's session sync list.
     */
    private static int userMessages() {
        int count = 0;
        for (com.google.gson.JsonElement message : SERVER.session().getAsJsonObject("sync").getAsJsonArray("messages")) {
            if ("user".equals(message.getAsJsonObject().get("from").getAsString())) count++;
        }
        return count;
    }

    /**
     * Lumi Support is the website name coming from the server and Ann the operator; the close
     * button finishes the activity.
     */
    @Test
    public void opensLoadedWithWebsiteNameAndOperators() throws Exception {
        configure();
        open();
        await(() -> shown(R.id.crisp_sdk_content_loaded));
        assertFalse(shown(R.id.crisp_sdk_content_loading));
        await(() -> texts().contains("Lumi Support") && texts().contains("Ann"));
        activity.findViewById(R.id.crisp_sdk_header_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * With no active network the screen shows the failure view. The saved network is restored
     * before retry so the retry can load, and the cancel button still finishes the activity
     * afterwards.
     */
    @Test
    public void withoutNetworkFailsAndRetryLoads() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Crisp.configure(context(), SERVER.websiteId());
        open();
        await(() -> shown(R.id.crisp_sdk_content_failed));
        assertFalse(shown(R.id.crisp_sdk_content_loaded));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.crisp_sdk_error_button_retry).performClick();
        await(() -> shown(R.id.crisp_sdk_content_loaded));
        activity.findViewById(R.id.crisp_sdk_error_button_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The first tap on an empty input sends nothing. After hello appears, the input clears and the
     * server holds one user message. A further tap on the cleared input, with 500 ms on the looper
     * clock, must leave that count at one.
     */
    @Test
    public void sendsTypedTextAndNotAnEmptyInput() throws Exception {
        configure();
        open();
        await(() -> shown(R.id.crisp_sdk_content_loaded) && input().isEnabled());
        tapSend();
        input().setText("hello");
        tapSend();
        await(() -> texts().contains("hello"));
        await(() -> input().length() == 0);
        await(() -> userMessages() == 1);
        tapSend();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, userMessages());
    }

    /**
     * null until the server has a session with compose state, so the waits below can poll it
     * safely.
     */
    private static String compose(String key) {
        com.google.gson.JsonObject session = SERVER.session();
        return session != null && session.has("compose") ? session.getAsJsonObject("compose").get(key).getAsString() : null;
    }

    /**
     * Typed text reaches the server as compose start with the text as excerpt, and clearing the
     * input sends compose stop.
     */
    @Test
    public void typedTextReachesTheServerAsComposeStartAndAnEmptyInputAsStop() throws Exception {
        configure();
        open();
        await(() -> shown(R.id.crisp_sdk_content_loaded) && input().isEnabled());
        input().setText("Frankfurt, I think");
        await(() -> "start".equals(compose("type")));
        assertEquals("Frankfurt, I think", compose("excerpt"));
        input().setText("");
        await(() -> "stop".equals(compose("type")));
    }

    /**
     * The stored earlier message carries the fixture's fixed timestamp, which falls on a different
     * day from the messages sent during the test, so two date rows are expected. After the user
     * sends, the server's typing event shows the typing dots and its read event shows the Read
     * mark. Its message appears right after the operator name Ann in screen order.
     */
    @Test
    public void showsOperatorTextTypingReadMarkAndDays() throws Exception {
        configure();
        ChatMessage earlier = GsonProvider.getDefaultGson().fromJson(Fixtures.message(1, "text", "\"last year\""), ChatMessage.class);
        SiteConfig.getInstance(context()).addMessage(earlier);
        open();
        await(() -> shown(R.id.crisp_sdk_content_loaded) && input().isEnabled());
        input().setText("anyone there?");
        tapSend();
        await(() -> input().length() == 0);
        SERVER.typing();
        await(() -> activity.findViewById(R.id.crisp_sdk_compose_dot_1) != null && shown(R.id.crisp_sdk_compose_dot_1));
        SERVER.read();
        await(() -> texts().contains("Read"));
        SERVER.say("hi");
        await(() -> texts().contains("hi"));
        List<String> texts = texts();
        assertEquals("Ann", texts.get(texts.indexOf("hi") - 1));
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        int days = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == ChatMessageAdapter.MessageViewType.DATE.ordinal()) days++;
        }
        assertEquals(2, days);
    }

    /**
     * A draft saved in the session fills the input when the chat opens, and because the input
     * isn't empty the send button starts enabled.
     */
    @Test
    public void reopensWithTheDraftOfTheSession() throws Exception {
        configure();
        SessionJoinedEvent session = SiteConfig.getInstance(context()).getSession();
        session.getSessionData().setDraftMessage("see you");
        SiteConfig.getInstance(context()).saveSession(session);
        open();
        await(() -> shown(R.id.crisp_sdk_content_loaded));
        assertEquals("see you", input().getText().toString());
        assertTrue(activity.findViewById(R.id.crisp_sdk_send).isEnabled());
    }
}
