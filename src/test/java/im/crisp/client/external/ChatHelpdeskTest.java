/*
 * Drives ChatActivity under Robolectric against SERVER to check the helpdesk list, search and
 * article pages, the rating flow, the contact channels and the handling of notifications. setUp
 * resets the fixtures, then initialises and configures the SDK for SERVER's website. Each test
 * opens one or more chat boxes through open, which records every controller so that tearDown can
 * take all of them down in order. Every wait goes through await, which hands the condition and a
 * supplier of the screen's texts to Fixtures.awaitScreen. Views are found by id, by their exact
 * shown text through the recursive find, or by text inside a RecyclerView row. What reached the
 * server is read back from SERVER.session().
 */
package im.crisp.client.external;

import static im.crisp.client.Fixtures.SERVER;
import static im.crisp.client.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Fixtures;
import im.crisp.client.R;
import im.crisp.client.internal.dialog.FeedbackDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat box's helpdesk, feedback, channels and notifications, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatHelpdeskTest {

    /**
     * The most recently opened chat box; after a second open, every helper reads only the new
     * activity.
     */
    private ChatActivity activity;
    /**
     * Every controller built by open, in opening order: opened.get(0) is the first box, and
     * tearDown walks the whole list.
     */
    private final List<org.robolectric.android.controller.ActivityController<ChatActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The reset comes before init and configure, so each test starts from the fixtures' state
        // and not from what the previous test left behind.
        Fixtures.reset();
        Crisp.init(context());
        Crisp.configure(context(), SERVER.websiteId());
    }

    private void open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the test touches it.
        opened.add(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        activity = opened.get(opened.size() - 1).get();
        // The wait also ends when the activity finishes by itself, which the notification test
        // needs when a box is opened for a session that no longer exists.
        await(() -> activity.isFinishing() || shown(R.id.crisp_sdk_content_loaded));
    }

    /** The chat boxes leave the screen: the SDK sees the box closed. */
    @org.junit.After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<ChatActivity> controller : opened) {
            // Pause, stop and destroy walk each activity back down its lifecycle, including boxes
            // that were finished earlier in the test.
            controller.pause().stop().destroy();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fixtures.awaitScreen receives the texts supplier along with the condition.
        Fixtures.awaitScreen(condition, this::texts);
    }

    private boolean shown(int id) {
        // Checks visibility through Fixtures.shown, always against the current activity.
        return Fixtures.shown(activity, id);
    }

    private List<String> texts() {
        return Fixtures.texts(activity);
    }

    private FeedbackDialog dialog() {
        // Only the activity's top-level fragments are scanned, and the first FeedbackDialog wins;
        // null means none is attached yet, and the callers poll for that.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedbackDialog) return (FeedbackDialog) fragment;
        }
        return null;
    }

    /** The shown view whose text is that text. */
    private static View find(View view, String text) {
        // isShown is false for a view under a hidden parent, so a hidden view prunes its whole
        // subtree.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The loop condition also checks for ViewGroup, so a plain view skips the loop; the search
        // is depth-first, and the first match in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void tap(String text) throws InterruptedException {
        // The view is looked up again after the wait, and performClick runs its click listener
        // directly without touch events.
        await(() -> find(activity.getWindow().getDecorView(), text) != null);
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** The number of articles in the helpdesk's list, shown or scrolled away. */
    private int results() {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
        // -1 separates a list that is not inflated or has no adapter from an empty list (0);
        // getItemCount counts every item, including rows that are not bound.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The shown row of the list that holds the text. */
    private View row(int list, String text) {
        // Only rows currently laid out as children are checked, so a row scrolled out of view is
        // not found; the failure message lists the screen's texts.
        RecyclerView rows = activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Fixtures.texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts());
    }

    private String page(String article) {
        // Builds the expected article address from the settings URL: the scheme becomes https, and
        // "/client/website/" is replaced, so article "a-servers" gives the path segment
        // "/helpdesk/en/article/a-servers/reader/compact".
        return SERVER.settingsUrl().replace("http:", "https:").replace("/client/website/", "/helpdesk/en/article/" + article + "/reader/compact");
    }

    @Test
    public void helpdeskSearchAskedBeforeTheBoxOpensListsArticlesSuggestsAndFindsNone() throws Exception {
        // The search is requested before any box exists, and the box that opens next is expected
        // to show the helpdesk list right away.
        Crisp.searchHelpdesk(context());
        open(new Intent());
        // With no query, all four articles are listed.
        await(() -> results() == 4 && texts().contains("Choosing a server"));
        EditText search = activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);
        // The partial query "choos" narrows the list to one article and puts the completed
        // lowercase title into the suggest field's hint.
        search.setText("choos");
        TextView suggest = activity.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        await(() -> "choosing a server".equals(String.valueOf(suggest.getHint())) && results() == 1);
        assertTrue(texts().contains("Choosing a server"));
        search.setText("zzz");
        // The box leaves the screen and comes back before the search has run.
        opened.get(0).pause().resume();
        // The typed query survives the pause and resume, and the search for "zzz" then shows the
        // no-results view.
        assertEquals("zzz", search.getText().toString());
        await(() -> shown(R.id.crisp_sdk_helpdesk_noresults));
    }

    @Test
    public void articleOpensFromTheListAndByIdAndBackReturnsToTheList() throws Exception {
        open(new Intent());
        // The header switch takes the box from the chat to the helpdesk.
        activity.findViewById(R.id.crisp_sdk_header_switch).performClick();
        await(() -> texts().contains("Choosing a server"));
        row(R.id.crisp_sdk_helpdesk_results, "Choosing a server").performClick();
        await(() -> shown(R.id.crisp_sdk_helpdesk_detail_web));
        WebView web = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // The WebView must have loaded the compact reader page for the article id "a-servers".
        assertEquals(page("a-servers"), shadowOf(web).getLastLoadedUrl());
        assertTrue(texts().contains("vpn"));
        // Back leaves the article and returns to the results list instead of closing the box.
        activity.getOnBackPressedDispatcher().onBackPressed();
        await(() -> shown(R.id.crisp_sdk_helpdesk_results) && !shown(R.id.crisp_sdk_helpdesk_detail_web));

        // The arguments here are the article id, locale, title and category, and the detail page
        // shows both the title and the category text.
        Crisp.openHelpdeskArticle(activity, "a-billing", "en", "Plans and renewal", "account");
        await(() -> shown(R.id.crisp_sdk_helpdesk_detail_web) && texts().contains("Plans and renewal") && texts().contains("account"));
        assertEquals(page("a-billing"), shadowOf((WebView) activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web)).getLastLoadedUrl());
        // The open button starts a view intent for the same page with the "/reader/compact" suffix
        // removed.
        activity.findViewById(R.id.crisp_sdk_helpdesk_detail_open).performClick();
        // This local opened hides the field of the same name; getNextStartedActivity returns the
        // next intent that Robolectric recorded on the application.
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page("a-billing").replace("/reader/compact", ""), opened.getDataString());
    }

    @Test
    public void ratingAskedByTheOperatorIsSentFromTheAskRowAndFromTheDialog() throws Exception {
        open(new Intent());
        // SERVER.feedback() makes the operator side ask for a rating, which puts a tappable "Rate"
        // row into the chat.
        SERVER.feedback();
        tap("Rate");
        await(() -> shown(R.id.crisp_sdk_feedback_submit));
        // Star choices are labelled by count, so "4★" is four stars.
        tap("4★");
        ((EditText) activity.findViewById(R.id.crisp_sdk_feedback_comment)).setText("quick answer");
        activity.findViewById(R.id.crisp_sdk_feedback_submit).performClick();
        await(() -> texts().contains("Thank you, your rating was sent.") && !shown(R.id.crisp_sdk_feedback_submit));
        // The server keeps the rating as JSON holding exactly the star count and the comment.
        assertEquals("{\"stars\":4,\"comment\":\"quick answer\"}", SERVER.session().get("feedback").toString());

        // After a sent rating, the feedback button brings the inline form back.
        activity.findViewById(R.id.crisp_sdk_feedback_button).performClick();
        await(() -> shown(R.id.crisp_sdk_feedback_submit));
        // With the form shown, this click is expected to bring up the FeedbackDialog checked next.
        activity.findViewById(R.id.crisp_sdk_fab_debug).performClick();
        // The test waits for isResumed so that requireView has a view to return.
        await(() -> dialog() != null && dialog().isResumed());
        FeedbackDialog dialog = dialog();
        // The star is searched for in the dialog's own view, not in the activity window.
        find(dialog.requireView(), "5★").performClick();
        dialog.requireView().findViewById(R.id.crisp_sdk_feedback_submit).performClick();
        // The test passes once the server holds 5 stars and the dialog is no longer added.
        await(() -> SERVER.session().get("feedback").getAsJsonObject().get("stars").getAsInt() == 5 && !dialog.isAdded());
    }

    @Test
    public void channelsOfTheSettingsShowWithTheHelpdeskAndATapOpensTheChannelLink() throws Exception {
        open(new Intent());
        // The channels area is hidden while the chat view is showing.
        assertTrue(!shown(R.id.crisp_sdk_fragment_channels_placeholder));
        activity.findViewById(R.id.crisp_sdk_header_switch).performClick();
        // The three channels from the settings appear only once the helpdesk is shown.
        await(() -> shown(R.id.crisp_sdk_fragment_channels_placeholder) && ((ViewGroup) activity.findViewById(R.id.crisp_sdk_channels)).getChildCount() == 3);
        ViewGroup channels = activity.findViewById(R.id.crisp_sdk_channels);
        List<String> labels = new ArrayList<>();
        // Each channel button is identified by its content description, read in layout order.
        for (int i = 0; i < channels.getChildCount(); i++) labels.add(channels.getChildAt(i).getContentDescription().toString());
        assertEquals(List.of("Contact us on Email", "Contact us on Phone", "Contact us on Telegram"), labels);
        // Tapping the third channel starts a view intent for that channel's link.
        channels.getChildAt(2).performClick();
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://telegram.me/lumi_support", opened.getDataString());
        // Once the link has been opened, the channels area is expected to disappear again.
        await(() -> !shown(R.id.crisp_sdk_fragment_channels_placeholder));
    }

    @Test
    public void notificationIntentsSwitchToTheirSessionOrFinishAndThePushTokenIsSent() throws Exception {
        // The permission is granted first, so that enabling notifications can lead to the push
        // token being sent.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Crisp.enableNotifications(context(), true);
        open(new Intent());
        // The token from FirebaseMessaging is compared with the one the server received.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken();
        await(() -> SERVER.session().has("push_token"));
        assertEquals(token, SERVER.session().get("push_token").getAsString());
        String session = Crisp.getSessionIdentifier(context());
        // The first box is finished so that the next open builds a new one.
        activity.finish();

        // After switching to another website, a notification intent for SERVER's website and the
        // known session must bring that session back.
        Crisp.configure(context(), "another-website");
        open(notification(SERVER.websiteId(), session));
        assertTrue(!activity.isFinishing() && shown(R.id.crisp_sdk_content_loaded));
        assertEquals(session, Crisp.getSessionIdentifier(context()));
        // For an unknown session id, the box finishes instead of loading, and open's wait accepts
        // that.
        open(notification(SERVER.websiteId(), "session_gone"));
        assertTrue(activity.isFinishing());

        List<Map<String, String>> received = new ArrayList<>();
        // Only onNotificationReceived records anything; the other events are ignored here.
        EventsCallback callback = new EventsCallback() {
            public void onSessionLoaded(String sessionId) {}
            public void onChatOpened() {}
            public void onChatClosed() {}
            public void onMessageReceived(im.crisp.client.external.data.message.Message message) {}
            public void onMessageSent(im.crisp.client.external.data.message.Message message) {}
            public void onNotificationReceived(Map<String, String> data) {
                received.add(data);
            }
        };
        Crisp.addCallback(callback);
        Crisp.receiveNotification(Map.of("session_id", session));
        Crisp.removeCallback(callback);
        // The map is already in the list right after receiveNotification returns, so the callback
        // ran during that call.
        assertEquals(List.of(Map.of("session_id", session)), received);
    }

    @Test
    public void notificationQuestionAfterTheFirstMessagePromptsThroughThePermissionManager() throws Exception {
        // Unlike the previous test, no permission is granted here, so the prompt path runs.
        Crisp.enableNotifications(context(), true);
        open(new Intent());
        EditText input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        // The compose field is enabled only once the box is ready to send.
        await(input::isEnabled);
        input.setText("hello");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // "OK" accepts the question about notifications that appears after the first message.
        tap("OK");
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The positive button of the rationale dialog leads to the system permission request that
        // Robolectric records.
        rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(android.Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not answer a permission request by itself, so the test grants the
        // permission and then calls onRequestPermissionsResult.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        await(() -> !texts().toString().contains("Get notified when we reply?"));
        // The answer is kept in SiteConfig as REPLIED.
        assertEquals(im.crisp.client.external.notification.CrispNotificationClient.PermissionStatus.REPLIED,
                im.crisp.client.internal.cache.SiteConfig.getInstance(context()).getPermissionStatus());
    }

    /**
     * Carries the website and session extras under the keys that CrispNotificationClient defines,
     * as in a chat box opened from a notification.
     */
    private static Intent notification(String website, String session) {
        return new Intent().putExtra(im.crisp.client.external.notification.CrispNotificationClient.EXTRA_WEBSITE, website)
                .putExtra(im.crisp.client.external.notification.CrispNotificationClient.EXTRA_SESSION, session);
    }
}
