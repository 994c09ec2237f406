/*
 * Shows each kind of message that SERVER's operator side can send inside ChatActivity, and checks
 * what a visitor's taps lead to: started intents, messages stored on the server, uploads and local
 * state. setUp configures the SDK, waits for a session and then opens one activity, waiting for
 * its loaded content. send pushes an operator message and waits until the message list's adapter
 * grows. Lookups use views, which walks the activity window and the window of every dialog
 * fragment, nested ones included, and collects the shown views of a class that pass a test.
 * Outgoing results are read from the last message in the server's sync list, or from intents that
 * Robolectric recorded.
 */
package im.crisp.client.external;

import static im.crisp.client.Fixtures.SERVER;
import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import console.MediaCommands;
import console.PickedFiles;

import im.crisp.client.Fixtures;
import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.utils.ClientInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each kind of message in the chat box, sent by the operator side of the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RichMessagesTest {

    /**
     * The one chat box each test works in.
     */
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Crisp.init(context());
        Crisp.configure(context(), SERVER.websiteId());
        // The test waits for the session before building the activity, so the box opens on a
        // session that already exists.
        await(() -> SiteConfig.getInstance().getSession() != null);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The loaded content view being shown means the chat is ready.
        await(() -> shown(activity.findViewById(R.id.crisp_sdk_content_loaded)));
    }

    private void send(String type, String content) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        // The count is taken before sending, so the wait picks up the new row even when the list
        // already holds rows.
        int before = list.getAdapter().getItemCount();
        SERVER.send(type, JsonParser.parseString(content));
        await(() -> list.getAdapter().getItemCount() > before);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms of real time and advances the main looper by 20 ms; the wait
        // gives up once waited passes 10 000, which is after 501 rounds.
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 10_000) {
                throw new AssertionError("timed out");
            }
            // The real sleep gives other threads time to run between checks.
            Thread.sleep(10);
            // idleFor moves Robolectric's main looper clock forward and runs the tasks that fall
            // due, so delayed main-thread work happens within the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The shown views of a class that match, in all windows' fragments of the activity. */
    private <T extends View> List<T> views(Class<T> type, Predicate<T> test) {
        // The activity window is searched first, then the dialogs, so activity matches come first
        // in the list.
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, test, found);
        for (Fragment dialog : fragments(activity.getSupportFragmentManager(), new ArrayList<>())) {
            // Only fragments that hold a Dialog add their own window to the search.
            if (dialog instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) dialog).getDialog() != null) {
                collect(((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView(), type, test, found);
            }
        }
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> test, List<T> found) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // A matching parent is added before its children, giving pre-order.
        if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, test, found);
            }
        }
    }

    private static List<Fragment> fragments(FragmentManager manager, List<Fragment> all) {
        for (Fragment fragment : manager.getFragments()) {
            all.add(fragment);
            // Child managers are visited only for fragments that are added, recursively, so nested
            // fragments at any depth are listed.
            if (fragment.isAdded()) fragments(fragment.getChildFragmentManager(), all);
        }
        return all;
    }

    private TextView text(String text) throws InterruptedException {
        // The test waits until a view with that exact text is shown, then returns the first match.
        await(() -> !views(TextView.class, v -> v.getText().toString().equals(text)).isEmpty());
        return views(TextView.class, v -> v.getText().toString().equals(text)).get(0);
    }

    private Intent nextStarted() {
        // Each call consumes the next recorded intent in order.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** The last message stored by the server. */
    private static JsonObject lastMessage() {
        com.google.gson.JsonArray messages = SERVER.session().getAsJsonObject("sync").getAsJsonArray("messages");
        // With no messages, an object whose type is "none" is returned, so get("type") still works
        // on an empty list.
        return messages.isEmpty() ? JsonParser.parseString("{\"type\": \"none\"}").getAsJsonObject() : messages.get(messages.size() - 1).getAsJsonObject();
    }

    @Test
    public void markdownTextRendersWithTheLinksPreviewAndATappedLinkOpens() throws Exception {
        // A local HTTP server on an ephemeral port (0) serves a page with a title and an og:image
        // for the link preview.
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><head><title>The guide</title><meta property=\"og:image\" content=\"/guide.png\"></head><p>Start here</p></html>".getBytes(StandardCharsets.UTF_8);
        site.createContext("/guide", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        // The port is read after start, since port 0 lets the system choose one.
        String guide = "http://127.0.0.1:" + site.getAddress().getPort() + "/guide";
        send("text", "\"**Hello** read [the guide](" + guide + ")\"");
        site.stop(0);
        text("The guide");
        // Markdown markers are removed in the shown text: "**Hello** read [the guide](…)" renders
        // as "Hello read the guide".
        TextView row = text("Hello read the guide");
        Spanned spanned = (Spanned) row.getText();
        // Markwon marks characters 0 to 5, "Hello", with one StrongEmphasisSpan.
        assertEquals(1, spanned.getSpans(0, 5, io.noties.markwon.core.spans.StrongEmphasisSpan.class).length);
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clicking the only link starts a view intent for the guide's URL.
        links[0].onClick(row);
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(guide, opened.getDataString());
    }

    @Test
    public void imageOpensTheGalleryWhichZoomsDownloadsAndCloses() throws Exception {
        send("file", "{\"name\": \"map.png\", \"type\": \"image/png\", \"url\": \"http://127.0.0.1:9/map.png\"}");
        await(() -> !views(View.class, v -> v.getId() == R.id.crisp_sdk_image_message).isEmpty());
        // The click goes to the image's parent, the view that opens the gallery.
        View image = views(View.class, v -> v.getId() == R.id.crisp_sdk_image_message).get(0);
        ((View) image.getParent()).performClick();
        // Running the main looper's pending work lets the gallery appear.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !views(ViewPager.class, v -> true).isEmpty());
        ViewPager pager = views(ViewPager.class, v -> true).get(0);
        View page = pager.getChildAt(0);
        // MediaCommands.pinch zooms the first page past scale 1, and the zoom button sets it back
        // to exactly 1.
        MediaCommands.pinch(page);
        assertTrue(page.getScaleX() > 1f);
        View zoom = views(View.class, v -> v.getId() == R.id.crisp_sdk_gallery_zoom).get(0);
        zoom.performClick();
        assertEquals(1f, page.getScaleX(), 0f);
        // The download button queues exactly one DownloadManager request, as counted by the
        // shadow.
        views(View.class, v -> v.getId() == R.id.crisp_sdk_gallery_download).get(0).performClick();
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        views(View.class, v -> v.getId() == R.id.crisp_sdk_gallery_close).get(0).performClick();
        // Closing the gallery removes its ViewPager from every searched window.
        await(() -> views(ViewPager.class, v -> true).isEmpty());
    }

    @Test
    public void fileRowOpensTheFile() throws Exception {
        // The click on the file name's parent opens the file's URL.
        send("file", "{\"name\": \"invoice.pdf\", \"type\": \"application/pdf\", \"url\": \"http://127.0.0.1:9/invoice.pdf\"}");
        ((View) text("invoice.pdf").getParent()).performClick();
        assertEquals("http://127.0.0.1:9/invoice.pdf", nextStarted().getDataString());
    }

    @Test
    public void audioPlaysChangesSpeedAndPauses() throws Exception {
        String url = "http://127.0.0.1:9/voice.mp3";
        // ShadowMediaPlayer is told that this URL lasts 65 000 ms, so the row shows 1:05 (65 s is
        // 1 min 5 s).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(65_000, 0));
        send("audio", "{\"url\": \"" + url + "\", \"type\": \"audio/mpeg\", \"duration\": 65}");
        text("1:05");
        MaterialButton play = views(MaterialButton.class, v -> v.getId() == R.id.crisp_sdk_audio_control_state).get(0);
        play.performClick();
        // Each tap on the speed label moves it on: 1× to 1.5× to 2×.
        TextView speed = text("1×");
        speed.performClick();
        assertEquals("1.5×", speed.getText().toString());
        speed.performClick();
        assertEquals("2×", speed.getText().toString());
        // A second tap on play pauses, leaving the button unchecked.
        play.performClick();
        assertFalse(play.isChecked());
    }

    @Test
    public void pickerChoiceIsSentAndShownChosen() throws Exception {
        send("picker", "{\"id\": \"p1\", \"text\": \"Did it help?\", \"choices\": [{\"value\": \"yes\", \"label\": \"Yes\", \"selected\": false}, {\"value\": \"no\", \"label\": \"No\", \"selected\": false}]}");
        MaterialButton yes = (MaterialButton) text("Yes");
        yes.performClick();
        // The test waits until the server's last message has its first choice, "yes", marked
        // selected.
        await(() -> lastMessage().getAsJsonObject("content").getAsJsonArray("choices").get(0).getAsJsonObject().get("selected").getAsBoolean());
        // Afterwards the other choice is disabled and the chosen one stays enabled.
        await(() -> !text0("No").isEnabled());
        assertTrue(text0("Yes").isEnabled());
    }

    /**
     * This lookup does not wait: with no match, it returns a new unattached TextView, which is
     * enabled, so the wait for "No" keeps polling until the real button is disabled.
     */
    private TextView text0(String text) {
        List<TextView> found = views(TextView.class, v -> v.getText().toString().equals(text));
        return found.isEmpty() ? new TextView(context()) : found.get(0);
    }

    @Test
    public void fieldRefusesAnEmptyValueAndSendsATypedOne() throws Exception {
        send("field", "{\"id\": \"email\", \"text\": \"Your email?\", \"explain\": \"Email\", \"required\": true}");
        text("Your email?");
        EditText input = views(EditText.class, v -> v.getId() == R.id.crisp_sdk_message_field_input).get(0);
        View submit = views(View.class, v -> v.getId() == R.id.crisp_sdk_message_field_submit).get(0);
        // Submitting an empty required field sets an error on the input.
        submit.performClick();
        assertNotNull(input.getError());
        input.setText("vera@lumi.example");
        submit.performClick();
        // The typed value arrives as content.value of the last message stored on the server.
        await(() -> lastMessage().getAsJsonObject("content").has("value"));
        assertEquals("vera@lumi.example", lastMessage().getAsJsonObject("content").get("value").getAsString());
    }

    @Test
    public void carouselShowsCardsWhoseActionsOpen() throws Exception {
        // One card with a single action linking to a URL.
        send("carousel", "{\"text\": \"Our plans\", \"targets\": [{\"title\": \"Pro\", \"description\": \"All servers\", \"image\": \"http://127.0.0.1:9/pro.png\", \"actions\": [{\"label\": \"Buy\", \"url\": \"https://lumi.example/pro\"}]}]}");
        text("Pro");
        text("All servers");
        text("Buy").performClick();
        assertEquals("https://lumi.example/pro", nextStarted().getDataString());
    }

    @Test
    public void gameInviteAfterTheIdleDelayStartsTheGameWhenPlayed() throws Exception {
        // The visitor's first message is what leads CrispBus to set its idleTask, which the test
        // polls for.
        EditText input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("hello");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // idleTask is a private field of CrispBus, so it is read through reflection.
        java.lang.reflect.Field idle = CrispBus.class.getDeclaredField("idleTask");
        idle.setAccessible(true);
        await(() -> {
            try {
                // A non-null task means the idle delay has been scheduled.
                return idle.get(CrispBus.getInstance()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The 60 s idle delay is over.
        ((java.util.TimerTask) idle.get(CrispBus.getInstance())).run();
        // The play label is read from the SDK's string resource, so the test does not depend on a
        // locale.
        String play = context().getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_play);
        TextView button = text(play);
        // A draft is typed first; starting the game empties the input and marks the game done in
        // SiteConfig.
        input.setText("draft");
        button.performClick();
        await(() -> views(TextView.class, v -> v.getText().toString().equals(play)).isEmpty());
        // The draft is gone from the input once the game has started.
        assertEquals(0, input.length());
        assertTrue(SiteConfig.getInstance().isGameDone());
    }

    /** Attachment button, then the dialog's choice; returns the intent started for a result. */
    private ShadowActivity.IntentForResult attach(int choice) throws InterruptedException {
        // Taps the attachment button, then the chosen option in the dialog that opens.
        activity.findViewById(R.id.crisp_sdk_attachment_button).performClick();
        await(() -> !views(View.class, v -> v.getId() == choice).isEmpty());
        views(View.class, v -> v.getId() == choice).get(0).performClick();
        // Running the main looper's pending work lets the start-for-result happen before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static File pickedFile(String text) throws Exception {
        // A real temporary .txt file, so the upload can read its bytes.
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String url) throws Exception {
        // Downloads the uploaded file from its URL and decodes it as UTF-8.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aPickedFileIsUploadedAndSentAsAFileMessage() throws Exception {
        ShadowActivity.IntentForResult picker = attach(R.id.crisp_sdk_button_attachment_file);
        // The file choice asks for any type of content.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        File file = pickedFile("hello");
        // PickedFiles.pick(file) gives the URI that comes back as the picker's result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.pick(file)));
        // The upload ends as a file message whose name is the temp file's name, whose type is
        // text/plain and whose URL serves the same bytes.
        await(() -> "file".equals(lastMessage().get("type").getAsString()));
        JsonObject content = lastMessage().getAsJsonObject("content");
        assertEquals(file.getName(), content.get("name").getAsString());
        assertEquals("text/plain", content.get("type").getAsString());
        assertEquals("hello", read(content.get("url").getAsString()));
    }

    @Test
    public void aFileThatCannotBeReadShowsTheSnackbar() throws Exception {
        ShadowActivity.IntentForResult picker = attach(R.id.crisp_sdk_button_attachment_photo);
        assertEquals("image/*", picker.intent.getType());
        File file = pickedFile("gone");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.pick(file)));
        // The file is deleted right after the result is delivered, and the test expects the read
        // to fail.
        assertTrue(file.delete());
        text(context().getString(R.string.crisp_sdk_attachment_snackbar_error_access));
        // Nothing reached the server, so lastMessage gives its "none" placeholder.
        assertEquals("none", lastMessage().get("type").getAsString());
    }

    @Test
    public void aCameraPictureGoesThroughTheFileProvider() throws Exception {
        // The camera permission is granted first, so the camera choice goes straight to the
        // capture intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = attach(R.id.crisp_sdk_button_attachment_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT must use the authority from ClientInfo, the SDK's file provider.
        assertEquals(ClientInfo.getAuthority(context()), output.getAuthority());
        // The test writes the bytes that a camera app would write to that URI.
        try (java.io.OutputStream out = context().getContentResolver().openOutputStream(output)) {
            out.write("jpeg".getBytes(StandardCharsets.UTF_8));
        }
        // A capture result carries no data; the picture is read from the output URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> "file".equals(lastMessage().get("type").getAsString()));
        JsonObject content = lastMessage().getAsJsonObject("content");
        // The picture is sent as image/jpeg and its URL serves the written bytes.
        assertEquals("image/jpeg", content.get("type").getAsString());
        assertEquals("jpeg", read(content.get("url").getAsString()));
    }

    @Test
    public void aSmileyGoesIntoTheInputAndAGifIsSent() throws Exception {
        // The smiley button opens the media panel.
        activity.findViewById(R.id.crisp_sdk_smiley_button).performClick();
        await(() -> !views(View.class, v -> v.getId() == R.id.crisp_sdk_smiley_img).isEmpty());
        views(View.class, v -> v.getId() == R.id.crisp_sdk_smiley_img).get(0).performClick();
        // A tapped smiley is inserted into the compose field.
        await(() -> ((EditText) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).length() > 0);
        // The GIF tab loads its list from the server.
        activity.findViewById(R.id.crisp_sdk_media_tab_gifs).performClick();
        // Ten blank cells until the server's three GIFs are listed.
        await(() -> views(View.class, v -> v.getId() == R.id.crisp_sdk_gif_img).size() == 3);
        ((View) views(View.class, v -> v.getId() == R.id.crisp_sdk_gif_img).get(1).getParent()).performClick();
        // The second GIF's cell is sent as an animation message with that GIF's URL.
        await(() -> "animation".equals(lastMessage().get("type").getAsString()));
        assertEquals("https://media.lumi.example/gif/wave.gif", lastMessage().getAsJsonObject("content").get("url").getAsString());
    }
}
