/*
 * Runs the content area of the chat window: it starts in a loading state, waits on the event bus
 * for both the settings and the session before showing content, and on any error other than an
 * ApiException it shows a failed state whose retry reconnects. Header, helpdesk and chat are child
 * fragments found by tag. Helpdesk and chat share one container and are switched by hide/show
 * transactions, whose follow-up updates run on commit. Media, feedback and channel panels are
 * added or removed as child fragments; a placeholder is shown after a theme motion delay once its
 * fragment is added, or hidden once its removal commits. Bus events arrive only between onResume
 * and onPause, and it also starts push notifications once settings arrive and asks for the
 * notification permission on request.
 */
package im.crisp.client.internal.tasks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.dialog.FeedbackDialog;
import im.crisp.client.internal.errors.ApiException;
import im.crisp.client.internal.feedback.Feedback;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.util.FragmentAccess;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.ClientInfo;
import im.crisp.client.internal.theme.ThemeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>A Fragment hosting the header, chat and helpdesk content of the Crisp SDK window.</p>
 */
public final class ContentFragment extends Fragment {

    /**
     * Tags let later methods find the child fragments that initFragments added, including after
     * the child fragment manager restores them.
     */
    private static final String TAG_HEADER = "im.crisp.client.header";

    private static final String TAG_CHAT = "im.crisp.client.chat";

    private static final String TAG_HELPDESK = "im.crisp.client.helpdesk";

    /**
     * Tag of the gallery dialog; showGalleryDialog looks it up so that at most one gallery is open
     * at a time.
     */
    private static final String TAG_GALLERY = "im.crisp.client.gallery";

    /**
     * View references are bound in onCreateView; exactly one of the loading, loaded and failed
     * containers is visible at a time.
     */
    private ViewGroup loadingContainer;
    private View closeButton;
    private ViewGroup loadedContainer;
    private ViewGroup failedContainer;
    private View retryButton;
    private View cancelButton;
    private FrameLayout channelsPlaceholder;
    private FrameLayout mediaPlaceholder;
    private FrameLayout feedbackPlaceholder;

    /**
     * UI_MODE_TYPE_UNDEFINED marks that no theme mode has been recorded yet. Because the field
     * lives on the fragment rather than the view, a later onCreateView on the same instance
     * compares against the first recorded mode.
     */
    private int savedUiMode = Configuration.UI_MODE_TYPE_UNDEFINED;

    /**
     * One listener per fragment, so the same object is added in onResume and removed in onPause,
     * and its loaded flags outlive a pause.
     */
    private final CrispBus.CrispBusListener eventListener = new ContentFragmentListener(this);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered for the fragment's whole attached life, so permission requests made from
        // requestNotificationPermission can be routed back here; onDetach undoes it.
        PermissionManager.getInstance().register(this);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_content, container, false);
        loadingContainer = view.findViewById(R.id.crisp_sdk_content_loading);
        closeButton = view.findViewById(R.id.crisp_sdk_skeleton_close_button);
        loadedContainer = view.findViewById(R.id.crisp_sdk_content_loaded);
        failedContainer = view.findViewById(R.id.crisp_sdk_content_failed);
        retryButton = view.findViewById(R.id.crisp_sdk_error_button_retry);
        cancelButton = view.findViewById(R.id.crisp_sdk_error_button_cancel);
        channelsPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        mediaPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);

        /*
         * Debug tools stay hidden
         */
        FloatingActionButton fabDebug = view.findViewById(R.id.crisp_sdk_fab_debug);
        // The debug button stays hidden but keeps a listener that opens the feedback dialog if it
        // is ever made visible.
        fabDebug.setVisibility(View.GONE);
        fabDebug.setOnClickListener(new ClickAction(this, 2));

        // After recreation the child fragment manager restores the header, helpdesk and chat
        // fragments itself; adding them again would create duplicates under the same tags.
        if (savedInstanceState == null) initFragments();
        handleThemeChange();
        bindClickListeners();
        // Every new view starts in the loading state; only the bus listener moves it to loaded,
        // once both settings and session have arrived.
        showLoadingContent();
        return view;
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Removing the listener while paused means no bus callback touches the views or commits
        // transactions when the fragment is not in the foreground.
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A main-thread listener is needed because the callbacks change view visibility and run
        // fragment transactions.
        CrispBus.getInstance().addMainThreadListener(eventListener);
    }

    public void showHelpdesk(boolean isNewFragment) {
        showHelpdeskFragment(isNewFragment, null);
    }

    public void showChat(boolean isNewFragment) {
        showHelpdeskOrChat(isNewFragment, null, null);
    }

    public void showChatWithMessage(@Nullable String headerName, @Nullable String message) {
        showHelpdeskOrChat(false, headerName, message);
    }

    /**
     * The fixed message with a null header name sends updateFragments into its message-only
     * branch, which resets the input and shows the default header; the text itself only selects
     * that branch.
     */
    public void showGame() {
        showHelpdeskOrChat(false, null, "https://game.crisp.chat/");
    }

    public void showHelpdeskArticle(Helpdesk.HelpdeskArticle article) {
        showHelpdeskFragment(false, article);
    }

    /**
     * Clearing the retry listener leaves it attached only while the failed state is showing.
     */
    private void showLoadingContent() {
        loadingContainer.setVisibility(View.VISIBLE);
        loadedContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);
        retryButton.setOnClickListener(null);
    }

    private void showLoadedContent() {
        loadedContainer.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);
        retryButton.setOnClickListener(null);
    }

    /**
     * The retry button gets a new listener for each error, carrying the action to run on retry; in
     * the bus listener that action reconnects.
     */
    private void showErrorState(Runnable runnable) {
        retryButton.setOnClickListener(new RetryClick(this, runnable, 1));
        failedContainer.setVisibility(View.VISIBLE);
        loadedContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Runs the retry action, then returns to the loading state; the bus listener cleared both
     * loaded flags on the error, so content shows again only after fresh settings and session
     * events.
     */
    private void runAndShowContent(Runnable runnable, View view) {
        runnable.run();
        showLoadingContent();
    }

    private void bindClickListeners() {
        closeButton.setOnClickListener(new ClickAction(this, 0));
        cancelButton.setOnClickListener(new ClickAction(this, 1));
    }

    /**
     * All three children go in one transaction. The helpdesk is added and hidden before the chat
     * is added to the same container, so the chat is what first shows.
     */
    private void initFragments() {
        if (!FragmentAccess.hasAccess(this)) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.crisp_sdk_fragment_header_placeholder, new HeaderFragment(), TAG_HEADER);
        HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, helpdeskFragment, TAG_HELPDESK);
        transaction.hide(helpdeskFragment);
        ChatFragment chatFragment = new ChatFragment();
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, chatFragment, TAG_CHAT);
        transaction.commit();
    }

    /**
     * Hides the helpdesk and shows the chat in one transaction. The header and chat updates are
     * queued with runOnCommit so that they run after the show has taken effect. If the chat
     * fragment is missing, only the hide is committed.
     */
    private void showHelpdeskOrChat(boolean isNewFragment, @Nullable String headerName, @Nullable String message) {
        if (!FragmentAccess.hasAccess(this)) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // Committing after the state is saved throws IllegalStateException, so the switch is
        // dropped instead.
        if (fragmentManager.isStateSaved()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment helpdeskFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        if (helpdeskFragment != null && !helpdeskFragment.isHidden()) {
            transaction.hide(helpdeskFragment);
        }
        Fragment chatFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        if (chatFragment instanceof ChatFragment) {
            if (!chatFragment.isVisible()) {
                transaction.show(chatFragment);
            }
            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            if (headerFragment instanceof HeaderFragment) {
                transaction.runOnCommit(() -> updateFragments(
                        isNewFragment,
                        (ChatFragment) chatFragment,
                        (HeaderFragment) headerFragment,
                        headerName,
                        message
                ));
            }
        }
        // The channels panel is then removed in a separate transaction by
        // removeChannelsPlaceholder, which has its own state-saved check.
        transaction.commit();
        // The contact channels go with the helpdesk page.
        removeChannelsPlaceholder();
    }

    /**
     * isNewFragment takes precedence: headerName and message are ignored when it is set. Static, so the
     * queued work refers only to the fragments passed in.
     */
    private static void updateFragments(
            boolean isNewFragment,
            Fragment fragment,
            Fragment headerFragment,
            @Nullable String headerName,
            @Nullable String message
    ) {
        // Example: showChat(true) opens the input and sets the CHAT page; showChatWithMessage with
        // a name and message sets both; showChat(false) derives the header from whether the chat
        // is empty or has a draft.
        if (isNewFragment) {
            ((ChatFragment) fragment).showChatInput();
            ((HeaderFragment) headerFragment).setPage(HeaderFragment.Page.CHAT);
            return;
        }

        if (headerName != null && message != null) {
            // Both headerName and message are provided
            ((ChatFragment) fragment).setMessage(message);
            ((HeaderFragment) headerFragment).setName(headerName);
        } else if (message != null) {
            // Only message is provided
            ((ChatFragment) fragment).resetInput();
            ((HeaderFragment) headerFragment).showDefault();
        } else {
            // Restore the header from the chat fragment's state
            if (((ChatFragment) fragment).isEmpty()) {
                ((HeaderFragment) headerFragment).showEmpty();
            } else if (((ChatFragment) fragment).hasDraft()) {
                ((HeaderFragment) headerFragment).showDefault();
            } else {
                ((HeaderFragment) headerFragment).setPage(HeaderFragment.Page.CHAT);
            }
        }
    }

    /**
     * Mirrors showHelpdeskOrChat: hides the chat, shows the helpdesk and queues a HelpdeskUpdate
     * to run once the transaction commits. The header fragment may be null here;
     * updateHelpdeskFragment checks its type before using it.
     */
    private void showHelpdeskFragment(
            boolean isNewFragment,
            Helpdesk.HelpdeskArticle article
    ) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment chatFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        if (chatFragment != null && !chatFragment.isHidden()) {
            transaction.hide(chatFragment);
        }
        Fragment helpdeskFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        if (helpdeskFragment instanceof HelpdeskFragment) {
            if (!helpdeskFragment.isVisible()) {
                transaction.show(helpdeskFragment);
            }
            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            transaction.runOnCommit(new HelpdeskUpdate(
                    isNewFragment,
                    (HelpdeskFragment) helpdeskFragment,
                    article,
                    headerFragment
            ));
        }
        transaction.commit();
        // The channels the helpdesk can be contacted on show under it.
        SettingsEvent settings = SiteConfig.getInstance().getSettings();
        // Channels come from the cached site settings; when there are no settings or no channels,
        // no panel is added.
        if (settings != null && settings.channels != null) addChannelsFragment(settings.channels.getChannels());
    }

    private static void updateHelpdeskFragment(
            boolean isNewFragment,
            Fragment helpdeskFragment,
            Helpdesk.HelpdeskArticle article,
            Fragment headerFragment
    ) {
        // A new request resets the helpdesk to its home; otherwise a given article is opened; with
        // neither, the helpdesk keeps its current page. The header switches to HELPDESK in all
        // three cases when it is present.
        if (isNewFragment) {
            ((HelpdeskFragment) helpdeskFragment).showHome();
        } else if (article != null) {
            ((HelpdeskFragment) helpdeskFragment).showArticle(article);
        }
        if (headerFragment instanceof HeaderFragment)
            ((HeaderFragment) headerFragment).setPage(HeaderFragment.Page.HELPDESK);
    }

    /**
     * Both the close and cancel buttons end here; when the fragment is no longer attached,
     * getActivity returns null and nothing happens.
     */
    private void closeActivity() {
        Activity activity = getActivity();
        if (activity != null) activity.finish();
    }

    private void showMediaPlaceholder() {
        mediaPlaceholder.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the theme's motion duration, falling back to 200 ms when the attribute is missing.
     * Example: with no such attribute, the media placeholder becomes visible 200 ms after the
     * media fragment's add commits.
     */
    private void showMediaDelayed() {
        TypedArray ta = mediaPlaceholder.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[]{
                        com.cyvonor.app.R.attr.motionDurationShort4
                });
        int duration = ta.getInt(0, 200);
        // A TypedArray must be recycled once read; the duration is copied out first.
        ta.recycle();
        mediaPlaceholder.postDelayed(new ContentAction(this, 4), duration);
    }

    private void hideMediaPlaceholder() {
        mediaPlaceholder.setVisibility(View.GONE);
    }

    private void showFeedbackPlaceholder() {
        feedbackPlaceholder.setVisibility(View.VISIBLE);
    }

    private void showFeedbackDelayed() {
        TypedArray ta = feedbackPlaceholder.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[]{
                        com.cyvonor.app.R.attr.motionDurationShort4
                });
        int duration = ta.getInt(0, 200);
        ta.recycle();
        feedbackPlaceholder.postDelayed(new ContentAction(this, 7), duration);
    }

    private void hideFeedbackPlaceholder() {
        feedbackPlaceholder.setVisibility(View.GONE);
    }

    private void showChannelsPlaceholder() {
        channelsPlaceholder.setVisibility(View.VISIBLE);
    }

    private void showChannelsDelayed() {
        TypedArray ta = channelsPlaceholder.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[]{
                        com.cyvonor.app.R.attr.motionDurationShort3
                });
        // The channels panel uses the shorter duration attribute, with a 150 ms fallback.
        int duration = ta.getInt(0, 150);
        ta.recycle();
        channelsPlaceholder.postDelayed(new ContentAction(this, 6), duration);
    }

    private void hideChannelsPlaceholder() {
        channelsPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Adds the media fragment and, on commit, starts the delayed reveal of its placeholder (action
     * 2, then action 4). If a media fragment already exists, its placeholder is simply shown
     * again.
     */
    private void addMediaFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment mediaFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        if (mediaFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_media_placeholder, new MediaFragment(), null);
            transaction.runOnCommit(new ContentAction(this, 2));
            transaction.commit();
        } else {
            mediaPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Presence is checked by container id, since the panel fragments are added without tags.
     */
    private boolean hasMediaFragment() {
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) != null;
    }

    /**
     * Removes the media fragment and hides the placeholder only once the removal commits (action
     * 0). With no fragment, it hides the placeholder at once.
     */
    private void removeMediaPlaceholder() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment mediaFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        if (mediaFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mediaFragment);
            transaction.runOnCommit(new ContentAction(this, 0));
            transaction.commit();
        } else {
            mediaPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * A second open request while a gallery dialog is still registered under its tag is ignored.
     */
    private void showGalleryDialog(FileMessage file) {
        if (FragmentAccess.hasAccess(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.isStateSaved()) return;
            Fragment galleryFragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
            if (galleryFragment == null) {
                GalleryDialogFragment dialog = GalleryDialogFragment.newInstance(file);
                dialog.show(fragmentManager, TAG_GALLERY);
            }
        }
    }

    private void dismissGalleryDialog() {
        if (FragmentAccess.hasAccess(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.isStateSaved()) return;
            Fragment galleryFragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
            // The type check also covers the case where nothing is found under the tag.
            if (galleryFragment instanceof GalleryDialogFragment) {
                ((GalleryDialogFragment) galleryFragment).dismiss();
            }
        }
    }

    /**
     * An existing channels fragment is kept with the list it was created with; only its
     * placeholder is shown again. A new one reveals its placeholder after the delay (action 8,
     * then action 6).
     */
    private void addChannelsFragment(List<ContactChannels.ContactChannel> channels) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment channelsFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        if (channelsFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_channels_placeholder, new ChannelsFragment(channels), null);
            transaction.runOnCommit(new ContentAction(this, 8));
            transaction.commit();
        } else {
            channelsPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    private void removeChannelsPlaceholder() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment channelsFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        if (channelsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(channelsFragment);
            transaction.runOnCommit(new ContentAction(this, 3));
            transaction.commit();
        } else {
            channelsPlaceholder.setVisibility(View.GONE);
        }
    }

    private boolean hasFeedbackFragment() {
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) != null;
    }

    /**
     * Same add-then-reveal sequence as the media panel, through actions 1 and 7.
     */
    private void addFeedbackFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment feedbackFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (feedbackFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_feedback_placeholder, new FeedbackFragment(), null);
            transaction.runOnCommit(new ContentAction(this, 1));
            transaction.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the feedback placeholder only after the removal commits (action 5), or at once when no
     * feedback fragment exists.
     */
    private void removeFeedbackPlaceholder() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment feedbackFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (feedbackFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(feedbackFragment);
            transaction.runOnCommit(new ContentAction(this, 5));
            transaction.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.GONE);
        }
    }

    private void showFeedbackDialog(View ignored) {
        if (FragmentAccess.hasAccess(this)) {
            FeedbackDialog dialog = FeedbackDialog.newInstance();
            // The dialog is shown on the parent fragment manager, not among this fragment's
            // children.
            dialog.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Each call flips the media panel between present and absent, based on whether a fragment sits
     * in its container.
     */
    private void toggleMedia() {
        if (hasMediaFragment()) {
            removeMediaPlaceholder();
        } else {
            addMediaFragment();
        }
    }

    private void toggleFeedback() {
        if (hasFeedbackFragment()) {
            removeFeedbackPlaceholder();
        } else {
            addFeedbackFragment();
        }
    }

    /**
     * Runs only when Firebase is configured. A cached token is sent through the bus; otherwise a
     * token is fetched and TokenTask passes it to sendPushToken. Messaging is set up from the
     * settings only when they are cached.
     */
    private void initNotifications() {
        if (CrispNotificationClient.isFirebaseConfigured()) {
            Context context = requireContext();
            SiteConfig siteConfig = SiteConfig.getInstance(context);
            SettingsEvent settings = siteConfig.getSettings();
            if (settings != null) {
                CrispNotificationClient.initFirebaseMessaging(
                        context,
                        settings.getWebsiteId(),
                        settings.getWebsite()
                );
            }
            String pushToken = siteConfig.getNotificationToken();
            if (pushToken != null) {
                CrispBus.getInstance().sendFcmToken(context, pushToken);
            } else {
                CrispNotificationClient.fetchToken(
                        new TokenTask(0, context)
                );
            }
        }
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = requireContext();
            PermissionManager.getInstance()
                    .requestPermissions(
                            this,
                            new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS
                            },
                            context.getString(
                                    R.string.crisp_sdk_permission_notification_title,
                                    ClientInfo.getName(context)
                            ),
                            context.getString(R.string.crisp_sdk_permission_notification_why),
                            ThemeUtils.Theme.getThemeColor().getRegular(context),
                            context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok),
                            context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks),
                            PermissionManager.Reason.LAUNCH_PERMISSION,
                            new PermissionCallback(this, 1)
                    );
        }
    }

    private void onCloseClicked(View ignored) {
        closeActivity();
    }

    private void onCancelClicked(View ignored) {
        closeActivity();
    }

    private void onSettingsLoaded(Map<?, ?> data) {
        // The notification permission prompt is refreshed before the check that this fragment is
        // added, so that happens even when notifications are not initialised.
        CrispBus.getInstance().refreshNotificationPermission();
        // Notifications need a Context from requireContext, which throws when the fragment is not
        // attached.
        if (!FragmentAccess.hasAccess(this)) return;
        initNotifications();
    }

    /**
     * Static, so the token callback holds only a Context and not the fragment.
     */
    private static void sendPushToken(Context context, String pushToken) {
        // Null tokens are not sent
        if (pushToken != null) {
            CrispNotificationClient.sendTokenToCrisp(context, pushToken);
        }
    }

    /**
     * Only acts when hosted in ChatActivity. The first call records the theme mode and sets up the
     * bottom sheet. Later calls on the same instance recreate the activity when the current mode
     * differs from the recorded one.
     */
    private void handleThemeChange() {
        if (requireActivity() instanceof ChatActivity) {
            if (savedUiMode == Configuration.UI_MODE_TYPE_UNDEFINED) {
                savedUiMode = ThemeUtils.getThemeMode(requireActivity());
                ((ChatActivity) requireActivity()).setupBottomSheet();
            } else {
                // Recreate activity on theme change
                if (ThemeUtils.getThemeMode(requireActivity()) != savedUiMode)
                    requireActivity().recreate();
            }
        }
    }

    /**
     * The content shows once both the settings and the session are in; an error shows the failed
     * state, whose retry connects again.
     */
    private static final class ContentFragmentListener extends CrispBusAdapter {

        /**
         * The flags record which of the two required events has arrived since creation or since
         * the last error; each has to be true for content to show.
         */
        private final ContentFragment fragment;
        private boolean hasSettings;
        private boolean hasSession;

        ContentFragmentListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSettingsEvent(@NonNull SettingsEvent settings) {
            // Events that arrive after the view is gone are dropped; every callback below makes
            // the same check before touching views or transactions.
            if (fragment.getView() == null) return;
            hasSettings = true;
            fragment.onSettingsLoaded(Collections.emptyMap());
            showWhenLoaded();
        }

        @Override
        public void onSessionJoinedEvent(@NonNull SessionJoinedEvent session) {
            if (fragment.getView() == null) return;
            hasSession = true;
            showWhenLoaded();
        }

        /**
         * Example: session first, so hasSession is true and nothing shows; settings next, so both
         * are true and content shows. Any later settings or session event runs this again and
         * re-selects the chat unless the helpdesk is showing.
         */
        private void showWhenLoaded() {
            if (hasSettings && hasSession) {
                fragment.showLoadedContent();
                // The helpdesk asked for while loading stays on screen.
                fragment.getChildFragmentManager().executePendingTransactions();
                Fragment helpdesk = fragment.getChildFragmentManager().findFragmentByTag(TAG_HELPDESK);
                if (helpdesk == null || helpdesk.isHidden()) fragment.showChat(false);
            }
        }

        /**
         * A request the server refused (an API error) leaves the content as it is.
         */
        @Override
        public void onError(@NonNull Throwable error) {
            // Only errors that are not ApiException reset both flags and replace the content with
            // the failed state.
            if (fragment.getView() == null || error instanceof ApiException) return;
            hasSettings = false;
            hasSession = false;
            fragment.showErrorState(() -> CrispBus.getInstance().connect());
        }

        @Override
        public void onMediaPanelToggled(boolean toggle) {
            // Asking for a rating clears the toggle (false): that leaves the media panel alone.
            if (fragment.getView() != null && toggle) fragment.toggleMedia();
        }

        @Override
        public void onFeedbackPanelToggled(boolean toggle) {
            // Unlike the media toggle, the boolean is not inspected: every event flips the
            // feedback panel.
            if (fragment.getView() != null) fragment.toggleFeedback();
        }

        @Override
        public void onContactChannels(@NonNull List<ContactChannels.ContactChannel> channels) {
            if (fragment.getView() != null) fragment.addChannelsFragment(channels);
        }

        @Override
        public void onOpenGallery(@NonNull FileMessage data) {
            if (fragment.getView() != null) fragment.showGalleryDialog(data);
        }

        @Override
        public void onCloseGallery() {
            if (fragment.getView() != null) fragment.dismissGalleryDialog();
        }

        @Override
        public void onHelpdeskRequested() {
            if (fragment.getView() != null) fragment.showHelpdesk(true);
        }

        @Override
        public void onArticle(@NonNull HelpdeskArticleSearchedEvent.Article article) {
            // Only articles of the helpdesk type can be opened; other article kinds are ignored.
            if (fragment.getView() != null && article instanceof Helpdesk.HelpdeskArticle) {
                fragment.showHelpdeskArticle((Helpdesk.HelpdeskArticle) article);
            }
        }

        @Override
        public void onFeedback(@NonNull Feedback feedback) {
            // The feedback panel is removed only when one is present.
            if (fragment.getView() != null && fragment.hasFeedbackFragment()) fragment.removeFeedbackPlaceholder();
        }

        @Override
        public void onPlayGame() {
            if (fragment.getView() != null) fragment.showGame();
        }

        @Override
        public void onNotificationPermission() {
            if (fragment.getView() != null) fragment.requestNotificationPermission();
        }

        @Override
        public void onChannelOpened() {
            if (fragment.getView() != null) fragment.removeChannelsPlaceholder();
        }
    }

    /**
     * The close (0), cancel (1) and debug feedback (2) buttons.
     */
    private static final class ClickAction implements View.OnClickListener {

        private final ContentFragment fragment;
        private final int kind;

        ClickAction(ContentFragment fragment, int kind) {
            this.fragment = fragment;
            this.kind = kind;
        }

        @Override
        public void onClick(View view) {
            // The kind picks the target: 0 closes, 1 cancels, and any other value, including the
            // debug button's 2, opens the feedback dialog.
            switch (kind) {
                case 0:
                    fragment.onCloseClicked(view);
                    break;
                case 1:
                    fragment.onCancelClicked(view);
                    break;
                default:
                    fragment.showFeedbackDialog(view);
            }
        }
    }

    /**
     * Holds the action passed to showErrorState and hands it to runAndShowContent on click.
     */
    private static final class RetryClick implements View.OnClickListener {

        private final ContentFragment fragment;
        private final Runnable runnable;

        RetryClick(ContentFragment fragment, Runnable runnable, int kind) {
            this.fragment = fragment;
            this.runnable = runnable;
        }

        @Override
        public void onClick(View view) {
            fragment.runAndShowContent(runnable, view);
        }
    }

    /**
     * The steps of showing and hiding the media, feedback and channels panels.
     */
    private static final class ContentAction implements Runnable {

        private final ContentFragment fragment;
        private final int kind;

        ContentAction(ContentFragment fragment, int kind) {
            this.fragment = fragment;
            this.kind = kind;
        }

        /**
         * Add and remove transactions queue the even/odd step that comes after the commit: adds
         * lead to a delayed reveal (2, 1, 8), which then posts the final show (4, 7, 6); removes
         * lead to hides (0, 5, 3).
         */
        @Override
        public void run() {
            switch (kind) {
                case 0: fragment.hideMediaPlaceholder(); break;
                case 1: fragment.showFeedbackDelayed(); break;
                case 2: fragment.showMediaDelayed(); break;
                case 3: fragment.hideChannelsPlaceholder(); break;
                case 4: fragment.showMediaPlaceholder(); break;
                case 5: fragment.hideFeedbackPlaceholder(); break;
                case 6: fragment.showChannelsPlaceholder(); break;
                case 7: fragment.showFeedbackPlaceholder(); break;
                default: fragment.showChannelsDelayed();
            }
        }
    }

    /**
     * Captures the arguments so that updateHelpdeskFragment can run as the transaction's commit
     * callback, after the helpdesk has been shown.
     */
    private static final class HelpdeskUpdate implements Runnable {

        private final boolean isNewFragment;
        private final HelpdeskFragment helpdeskFragment;
        private final Helpdesk.HelpdeskArticle article;
        private final Fragment headerFragment;

        HelpdeskUpdate(boolean isNewFragment, HelpdeskFragment helpdeskFragment, Helpdesk.HelpdeskArticle article, Fragment headerFragment) {
            this.isNewFragment = isNewFragment;
            this.helpdeskFragment = helpdeskFragment;
            this.article = article;
            this.headerFragment = headerFragment;
        }

        @Override
        public void run() {
            updateHelpdeskFragment(isNewFragment, helpdeskFragment, article, headerFragment);
        }
    }

    /**
     * Receives the token fetched by initNotifications and passes it to sendPushToken, which drops
     * a null token.
     */
    private static final class TokenTask implements CrispNotificationClient.TokenCallback {

        private final Context context;

        TokenTask(int kind, Context context) {
            this.context = context;
        }

        @Override
        public void onToken(String token) {
            sendPushToken(context, token);
        }
    }

    /**
     * The visitor answered the notification permission request.
     */
    private static final class PermissionCallback implements PermissionManager.Callback {

        PermissionCallback(ContentFragment fragment, int kind) {
        }

        @Override
        public void onResult(@NonNull Map<String, Boolean> result) {
            // The result map is not inspected: a grant and a denial are reported to the bus the
            // same way.
            CrispBus.getInstance().notificationPermissionReplied();
        }
    }
}
