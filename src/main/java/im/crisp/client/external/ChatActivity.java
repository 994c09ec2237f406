/*
 * Hosts the chat box in a bottom sheet and decides which session it shows. onCreate checks that a
 * website id is set, applies the theme and layout, attaches an insets handler to the overlay, then
 * calls resumeSession. A notification intent for a session other than the current one goes to
 * showChatbox, which drops any shown content fragment, reconfigures Crisp for the intent's website
 * and resumes again; if that session is not stored, the activity finishes. Any other intent
 * resumes the stored session and adds a ContentFragment when a view is wanted. Pause and resume
 * are forwarded to Crisp and ChatPresence.
 */
package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.errors.CrispException;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.tasks.ContentFragment;
import im.crisp.client.internal.theme.ThemeUtils;
import im.crisp.client.internal.util.MainThreadRunner;
import im.crisp.client.internal.ui.WindowInsetsHandler;

import text.StringUtils;

public final class ChatActivity extends AppCompatActivity {

    private BottomSheetBehavior<FrameLayout> bottomSheet;

    private void resumeSession(final Intent intent, final boolean initializeView) {
        // Session and website ids go into the log only at debug level; otherwise an empty label is
        // passed.
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Any other intent, including a Crisp intent for the current session, falls through to
        // resuming the stored session below.
        if (CrispNotificationClient.isCrispIntent(intent) && !CrispNotificationClient.isCurrentSession(this, intent)) {
            String intentWebsite = CrispNotificationClient.getWebsite(intent);
            String intentSession = CrispNotificationClient.getSessionId(intent);
            String label = null;
            // label stays null unless the intent carries both a website and a session id.
            if (intentWebsite != null && intentSession != null) {
                label = intentSession + " (website: " + intentWebsite + ") ";
            }
            if (CrispNotificationClient.isSessionExist(this, intent)) {
                StringUtils.appendAndLog(new StringBuilder("Session "), isDebug ? label : "", "exists, switching website and opening chatbox...", Logger.Level.INFO, "Crisp");
                showChatbox(intent);
            } else {
                StringUtils.appendAndLog(new StringBuilder("Session "), isDebug ? label : "", "not found, abort chatbox opening...", Logger.Level.WARN, "Crisp");
                finish();
            }
            // Returning skips the resume below; on the switch path resumeSession runs again from
            // configureAndOpen once the website is reconfigured.
            return;
        }
        final SiteConfig config = SiteConfig.getInstance(this);
        final String website = config.getWebsiteId();
        // sessionEvent is null when no website is configured or no session is stored for it, and
        // the debug label is then null too.
        final SessionJoinedEvent sessionEvent = website == null ? null : config.getSessionFor(website);
        String resumeLabel = (isDebug && website != null && sessionEvent != null) ? (sessionEvent.getSessionId() + " (website: " + website + ")") : null;
        StringUtils.appendAndLog(new StringBuilder("Resuming session "), isDebug ? resumeLabel : "", "...", Logger.Level.INFO, "Crisp");
        im.crisp.client.internal.bus.ChatboxState.setOpened(true);
        // On recreation the fragment manager restores the earlier fragment, so onCreate passes
        // false when a saved state exists; adding another would stack a second ContentFragment.
        if (initializeView) showChatFragment();
    }

    private void expandBottomSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * runOnCommit defers the reopen until the old fragment's removal is applied, so the fragment
     * added by resumeSession never sits beside it. The reopen calls resumeSession with the same
     * intent, which reaches showChatFragment only if isCurrentSession now holds for it.
     */
    private void showChatbox(Intent intent) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment existingFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        if (existingFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(existingFragment);
            transaction.runOnCommit(() -> openFromIntent(intent));
            transaction.commit();
        } else {
            configureAndOpen(intent);
        }
    }

    /**
     * The sheet starts hidden and is expanded on a posted task, so it slides up. Because
     * skipCollapsed is set, dragging down goes straight to hidden, which finishes the activity
     * with no exit animation.
     */
    public void setupBottomSheet() {
        final FrameLayout sheet = findViewById(R.id.crisp_sdk_bottomsheet);
        bottomSheet = BottomSheetBehavior.from(sheet);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        MainThreadRunner.postDelayed(() -> expandBottomSheet(), 0L);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before any layout work; when no website id is configured it logs an error and calls
        // finish().
        ensureConfigured();
        Crisp.onChatActivityCreate(this);
        // The theme must be set before super.onCreate and setContentView so inflated views use it.
        setTheme(ThemeUtils.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crisp_sdk_activity_chat);
        final Window window = getWindow();
        View overlay = findViewById(R.id.crisp_sdk_overlay);
        // One handler serves as both insets listener and insets animation callback on the overlay.
        final WindowInsetsHandler listener = new WindowInsetsHandler(window);
        ViewCompat.setOnApplyWindowInsetsListener(overlay, listener);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, listener);
        // A null saved state marks the first creation, the only case here that adds the content
        // fragment.
        resumeSession(getIntent(), savedInstanceState == null);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The view already exists, so only the session-switch path replaces the fragment.
        resumeSession(intent, false);
    }

    @Override
    public void onPause() {
        // Crisp and presence are told of leaving before super.onPause; onPostResume reports
        // entering after the super call.
        Crisp.onChatActivityPause(this);
        im.crisp.client.internal.lifecycle.ChatPresence.onLeave(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        im.crisp.client.internal.lifecycle.ChatPresence.onEnter(getApplicationContext());
        Crisp.onChatActivityResume(this);
    }

    private void openFromIntent(final Intent intent) { configureAndOpen(intent); }

    private void showChatFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, new ContentFragment(), null);
        transaction.commit();
    }

    private void ensureConfigured() {
        final String website = SiteConfig.getInstance(getApplicationContext()).getWebsiteId();
        if (website == null) {
            Crisp.logError("Crisp", new CrispException("Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!"));
            finish();
        }
    }

    /**
     * Configures Crisp with the intent's website, then resumes with initializeView true so a fresh
     * ContentFragment is added.
     */
    private void configureAndOpen(Intent intent) {
        Crisp.configure(this, CrispNotificationClient.getWebsite(intent));
        resumeSession(intent, true);
    }

}
