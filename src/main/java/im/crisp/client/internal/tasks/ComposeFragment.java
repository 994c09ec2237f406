/*
 * Runs the chat's bottom compose bar: the text field, send, smiley, attachment, feedback and
 * branding controls. Settings and session events from CrispBus restyle the bar and enable or
 * disable its inputs; a sent text is held as pendingMessage until the bus reports it sent, and
 * only then is the field cleared. An attachment goes from the dialog to the content picker or
 * camera, becomes a BucketUrlUploadGenerateEvent sent on the bus, and is uploaded once the bus
 * returns a matching signed URL. The pending upload that SiteConfig holds is the shared state
 * between these steps. Upload results arrive through onSuccess or onError and end by clearing it.
 */
package im.crisp.client.internal.tasks;

import android.Manifest;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.g.GetContentContract;
import im.crisp.client.internal.h0.Smiley;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.g.ImageCaptureIntent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.dialog.AttachmentDialogFragment;
import im.crisp.client.internal.helper.BundleUtils;
import im.crisp.client.internal.utils.ClientInfo;
import im.crisp.client.internal.utils.LabelFormatter;
import im.crisp.client.internal.helper.SendStateWatcher;
import im.crisp.client.internal.theme.ThemeUtils;
import im.crisp.client.internal.helper.TintUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.e.Feature;
import im.crisp.client.internal.network.AttachmentUploadTask;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.util.LinkOpener;
import im.crisp.client.internal.util.MainThreadRunner;
import im.crisp.client.internal.util.FragmentAccess;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.util.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * Fragment containing the bottom compose zone of the chat.
 */
public final class ComposeFragment extends Fragment implements AttachmentUploadTask.UploadListener {

    /**
     * Languages the branding link accepts; the first entry, "en", is the fallback when no device
     * language matches.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "fr", "de", "es", "fi", "nl", "pt", "tr", "pl", "ru", "zh");

    /**
     * Keys for showErrorSnackbar. ACCESS_ERROR has no case of its own there and falls to the
     * default branch, which shows the access message.
     */
    private static final int CANCELLED_ERROR = 0;
    private static final int LAUNCH_ERROR = 1;
    private static final int ACCESS_ERROR = 2;
    private static final int PERMISSION_ERROR = 3;
    private static final int NO_DATA_ERROR = 4;
    private static final int UPLOAD_ERROR = 5;
    private static final int MESSAGE_ERROR = 6;

    private LinearLayout rootView;
    private View divider;
    private TextInputLayout inputLayout;
    private TextInputEditText inputField;
    private MaterialButton sendButton;
    private MaterialCheckBox smileyButton;
    private LinearLayout attachmentLayout;
    private Button attachmentButton;
    private LinearLayout attachmentProgress;
    private CircularProgressIndicator attachmentProgressIndicator;
    private TextView attachmentProgressText;
    private MaterialCheckBox feedbackButton;
    private Button brandingButton;
    /**
     * Last text message handed to the bus. The input keeps its text until onMessageSent reports a
     * message with the same fingerprint.
     */
    private ChatMessage pendingMessage;
    /**
     * Non-null while an upload runs; startUpload refuses to start another while it is set.
     */
    private AttachmentUploadTask uploadTask;
    /**
     * One flag shared by the feedback and smiley checkboxes: set just before a programmatic
     * setChecked, then consumed by the next call of either change listener, which then skips its
     * bus toggle.
     */
    private boolean suppressCheckListener;
    /**
     * Assigned in onCreateView, so it is registered again each time the view is created, with the
     * saved capture URI when there is one.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * Created on the first setupInputListeners call and reused afterwards, so only one text
     * watcher is ever added to the field.
     */
    private SendStateWatcher watcher;

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed. Picked content goes to uploadPickedAttachment.
     */
    private final ActivityResultLauncher<Integer>
            getContentLauncher = registerForActivityResult(new GetContentContract(), this::uploadPickedAttachment);

    /**
     * A single instance is kept so every dialog opening registers the same callback.
     */
    private final FragmentResultListener fragmentResultListener = this::onAttachmentResult;

    /**
     * Bus callbacks, added as a main-thread listener in onResume and removed in onPause; events
     * that arrive while paused are not seen here.
     */
    private final CrispBus.CrispBusListener chatListener = new CrispBusAdapter() {

        @Override
        public void onUrlGenerated(@NonNull BucketUrlUploadGeneratedEvent event) {
            // startUpload drops the event unless its id matches the pending upload in SiteConfig.
            startUpload(event);
        }

        @Override
        public void onSmileySelected(@NonNull Smiley smiley) {
            if (inputField != null) {
                // getSelectionStart returns -1 when the field has no cursor, so Math.max turns
                // that into 0 and the smiley goes at the start of the text.
                inputField.getText().insert(Math.max(0, inputField.getSelectionStart()), smiley.toText());
            }
        }

        @Override
        public void onMessageSent(ChatMessage message) {
            // Only the message this fragment sent clears the field; other sent messages, such as
            // the file message from onSuccess, leave the typed text in place.
            if (pendingMessage != null && pendingMessage.getFingerprint() == message.getFingerprint()) {
                inputField.getText().clear();
                pendingMessage = null;
            }
        }

        @Override
        public void onSettingsEvent(SettingsEvent settings) {
            applyTheme(settings);
            setupInputListeners(settings);
            applyFeedbackState(settings, SiteConfig.getInstance().getSession());
            // With no pending upload left in SiteConfig, the progress row is swapped back for the
            // attachment button.
            if (SiteConfig.getInstance().getUpload() == null) {
                hideAttachmentProgress();
            }
        }

        @Override
        public void onSessionJoinedEvent(SessionJoinedEvent sessionEvent) {
            // A session event carries no settings, so the last stored settings are paired with the
            // new session.
            SettingsEvent settings = SiteConfig.getInstance().getSettings();
            applyFeedbackState(settings, sessionEvent);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Paired with unregister in onDetach, so the manager knows this fragment for as long as it
        // is attached.
        PermissionManager.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        rootView = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = rootView.findViewById(R.id.crisp_sdk_divider);
        inputLayout = rootView.findViewById(R.id.crisp_sdk_compose_input_layout);
        inputField = rootView.findViewById(R.id.crisp_sdk_compose_input_edittext);
        inputField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        sendButton = rootView.findViewById(R.id.crisp_sdk_send);
        smileyButton = rootView.findViewById(R.id.crisp_sdk_smiley_button);
        attachmentLayout = rootView.findViewById(R.id.crisp_sdk_attachment);
        attachmentButton = rootView.findViewById(R.id.crisp_sdk_attachment_button);
        attachmentProgress = rootView.findViewById(R.id.crisp_sdk_attachment_progress);
        attachmentProgressIndicator = rootView.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
        attachmentProgressText = rootView.findViewById(R.id.crisp_sdk_attachment_progress_text);
        feedbackButton = rootView.findViewById(R.id.crisp_sdk_feedback_button);
        brandingButton = rootView.findViewById(R.id.crisp_sdk_branding);

        // Null arguments make both methods read the stored settings from SiteConfig, so the bar
        // matches the last known state before any bus event arrives.
        setupInputListeners(null);
        applyTheme(null);

        // A pending upload that outlived the previous view gets its progress row back. A non-null
        // file URL is recorded in startUpload, so in that case done is true and the "processing"
        // text is shown; otherwise the "uploading" text is shown.
        BucketUrlUploadGenerateEvent uploadEvent = SiteConfig.getInstance(requireContext()).getUpload();
        if (uploadEvent != null) {
            setAttachmentLoading(true, uploadEvent.getFileUrl() != null);
        }

        // On a restore, the contract is given the capture URI saved in onSaveInstanceState, so a
        // picture that was being taken is read back from the same URI.
        if (savedInstanceState == null) {
            takePictureLauncher = registerForActivityResult(new ImageCaptureIntent(), this::uploadAttachment);
        } else {
            Uri saved = BundleUtils.getParcelable(savedInstanceState, "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI", Uri.class);
            takePictureLauncher = registerForActivityResult(new ImageCaptureIntent(saved), this::uploadAttachment);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paused fragments miss bus events, which is why onCreateView and applyTheme also read the
        // stored state from SiteConfig.
        CrispBus.getInstance().addMainThreadListener(chatListener);
        PermissionManager.getInstance().resume(this);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The cast holds because takePictureLauncher is always built from an ImageCaptureIntent.
        // The key must match the one read in onCreateView.
        outState.putParcelable("im.crisp.client.intent.AttachmentTakeIntent.STATE_URI", ((ImageCaptureIntent) takePictureLauncher.getContract()).getImageUri());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Stopping cancels a running upload, discards the pending upload in SiteConfig and
        // restores the attachment button. The upload is not resumed when the fragment starts
        // again.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            SiteConfig.getInstance(requireContext()).clearUpload();
            setAttachmentLoading(false, false);
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onSuccess() {
        // The file message is built from the pending upload's name, MIME type and file URL. A null
        // result from createChatMessage shows MESSAGE_ERROR, and a missing pending upload shows
        // UPLOAD_ERROR.
        SiteConfig config = SiteConfig.getInstance();
        BucketUrlUploadGenerateEvent event = config.getUpload();
        if (event != null) {
            FileMessage fileContent = new FileMessage(event.getFileName(), event.getMimeType(), event.getFileUrl());
            ChatMessage message = ChatMessage.createChatMessage(fileContent);
            if (message != null) {
                CrispBus.getInstance().sendChatMessage(message);
            } else {
                showErrorSnackbar(MESSAGE_ERROR);
            }
        } else {
            showErrorSnackbar(UPLOAD_ERROR);
        }
        // The task and the pending upload are cleared in every branch. Hiding the progress row is
        // posted to the main thread, as in onError.
        uploadTask = null;
        config.clearUpload();
        MainThreadRunner.runOnMainThread(this::hideAttachmentProgress);
    }

    @Override
    public void onError(int status) {
        // The upload task may report from a background thread; the snackbar and the state change
        // run on the main thread.
        MainThreadRunner.runOnMainThread(() -> {
            // Status mapping: 404 shows the access message, 499 the cancelled message, and
            // anything else, for example 500, the upload error. startUpload also reports local
            // read failures as 404.
            switch (status) {
                case 404:
                    showErrorSnackbar(ACCESS_ERROR);
                    break;

                case 499:
                    showErrorSnackbar(CANCELLED_ERROR);
                    break;

                default:
                    showErrorSnackbar(UPLOAD_ERROR);
                    break;
            }

            Crisp.log(Logger.Level.DEBUG, "UPLOAD", "FAILURE: " + status);

            // The same cleanup as onSuccess, so the attachment button becomes usable again after
            // any failure.
            uploadTask = null;
            SiteConfig.getInstance().clearUpload();
            resetAttachmentUi();
        });
    }

    private void showErrorSnackbar(int type) {
        // No snackbar is shown when FragmentAccess.hasAccess is false; callers rely on this to
        // skip UI work.
        if (!FragmentAccess.hasAccess(this)) {
            return;
        }

        // The background uses the regular theme color and the text the reverse color.
        Context context = this.requireContext();
        Resources resources = this.getResources();

        @ColorInt int backgroundColor, foregroundColor;
        ThemeUtils.ThemeColor colors = ThemeUtils.ThemeColor.getThemeColor();
        backgroundColor = colors.getRegular(context);
        foregroundColor = colors.getReverse(context);

        String message;
        // Unknown codes also reach the default branch and show the access message.
        switch (type) {
            case CANCELLED_ERROR:
                message = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
                break;

            case PERMISSION_ERROR:
                message = ThemeUtils.LocalizedStrings.permissionError(context);
                break;

            case NO_DATA_ERROR:
                message = ThemeUtils.LocalizedStrings.noDataError(context);
                break;

            case LAUNCH_ERROR:
                message = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
                break;

            case UPLOAD_ERROR:
                message = ThemeUtils.LocalizedStrings.uploadError(context);
                break;

            case MESSAGE_ERROR:
                message = ThemeUtils.LocalizedStrings.invalidMessageError(context);
                break;

            default:
                message = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
        }
        showSnackbar(this.attachmentButton, message, backgroundColor, foregroundColor);
    }

    /**
     * Walks up the view's ancestors. The first CoordinatorLayout wins, and so does the decor
     * content FrameLayout. Otherwise the highest FrameLayout seen is used, because each
     * FrameLayout met overwrites parent on the way up. Example: button, then FrameLayout A, then
     * FrameLayout B, then a LinearLayout root gives B. With neither kind of layout above the view,
     * this throws IllegalArgumentException.
     */
    private static void showSnackbar(View view, CharSequence text, @ColorInt int backgroundColor, @ColorInt int foregroundColor) {
        ViewGroup parent = null;
        View v = view;
        do {
            if (v instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                parent = (CoordinatorLayout) v;
                break;
            } else if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the hierarchy, so use it.
                    parent = (FrameLayout) v;
                    break;
                }

                // It's not the content view but we'll use it as our fallback
                parent = (FrameLayout) v;
            }

            if (v != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent p = v.getParent();
                // The walk stops when the parent is not a View, such as the view hierarchy's root
                // holder.
                v = p instanceof View ? (View) p : null;
            }
        } while (v != null);

        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");

        }
        Snackbar.make(parent, text, Snackbar.LENGTH_LONG)
                .setBackgroundTint(backgroundColor)
                .setTextColor(foregroundColor)
                .show();
    }

    /**
     * Uses the stored settings when none are given. The toggle flag is true with no settings or
     * with auto-reply enabled. addTextChangedListener adds rather than replaces, so the watcher is
     * added only once and later calls just update its flag. The setOn… listeners below replace any
     * earlier ones, so calling this again is harmless.
     */
    private void setupInputListeners(@Nullable SettingsEvent settingsEvent) {
        if (settingsEvent == null) {
            settingsEvent = SiteConfig.getInstance(this.requireContext()).getSettings();
        }

        boolean toggleInput = settingsEvent == null || settingsEvent.isAutoReplyEnabled();
        if (watcher == null) {
            watcher = new SendStateWatcher(sendButton, toggleInput);
            inputField.addTextChangedListener(watcher);
        } else {
            watcher.setEnabled(toggleInput);
        }

        inputField.setOnKeyListener(this::onInputKey);
        sendButton.setOnClickListener(this::onSendClick);
        smileyButton.setOnCheckedChangeListener(this::onSmileyChecked);
        attachmentButton.setOnClickListener(this::showAttachmentDialog);
        feedbackButton.setOnCheckedChangeListener(this::onFeedbackChecked);
        brandingButton.setOnClickListener(this::onBrandingClicked);
    }

    /**
     * Handles only Enter key-down. When ViewUtils.canSendOnEnter allows it, a bare Enter sends a
     * non-empty text and Shift+Enter inserts a newline. A bare Enter on an empty field, or Enter
     * with other modifiers, returns false and leaves the event to default handling. When sending
     * on Enter is not allowed, Enter always inserts a newline.
     */
    private boolean onInputKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent != null && keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (ViewUtils.canSendOnEnter(view)) {
                if (keyEvent.hasNoModifiers()) {
                    if (Objects.requireNonNull(inputField.getText()).length() > 0) {
                        sendMessage();
                        return true;
                    }
                } else if (keyEvent.isShiftPressed()) {
                    insertNewLine();
                    return true;
                }
            } else {
                insertNewLine();
                return true;
            }
        }
        return false;
    }

    private void insertNewLine() {
        Editable edittext = inputField.getText();
        if (edittext != null) {
            // Replaces the selection with a newline; with a plain cursor, start equals end and
            // this is an insertion.
            edittext.replace(inputField.getSelectionStart(), inputField.getSelectionEnd(), "\n");
        }
    }

    private void onSendClick(View button) {
        sendMessage();
    }

    private void onFeedbackChecked(CompoundButton button, boolean checked) {
        // The first listener call after a programmatic setChecked consumes the flag instead of
        // opening the panel.
        if (suppressCheckListener) {
            suppressCheckListener = false;
        } else {
            CrispBus.getInstance().toggleFeedbackPanel(true);
        }
    }

    private void onSmileyChecked(CompoundButton button, boolean checked) {
        // Same flag as the feedback checkbox, consumed in the same way.
        if (suppressCheckListener) {
            suppressCheckListener = false;
        } else {
            CrispBus.getInstance().toggleMediaPanel(true);
        }
    }

    private void onBrandingClicked(View button) {
        openBrandingUrl();
    }

    /**
     * Enables or disables every input as one unit, using canShowFeedbackButton. The feedback
     * button is shown only when the session has feedback enabled, and a session draft may prefill
     * the field.
     */
    private void applyFeedbackState(@Nullable SettingsEvent settingsEvent, @Nullable SessionJoinedEvent sessionEvent) {
        boolean enableFeedback = canShowFeedbackButton(settingsEvent, sessionEvent);

        setInputsEnabled(enableFeedback);
        prefillInput(sessionEvent);
        feedbackButton.setVisibility(isFeedbackSupported(sessionEvent) ? View.VISIBLE : View.GONE);
    }

    /**
     * Debranded sites hide the branding button; otherwise its text is styled and shown.
     */
    private void applyBranding(@Nullable SettingsEvent settingsEvent) {
        if (isDebranded(settingsEvent)) {
            brandingButton.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder sb;
            String brandText = getString(R.string.crisp_sdk_branding);
            Context context = getContext();

            sb = new SpannableStringBuilder(brandText);
            // The span offsets are fixed positions in the crisp_sdk_branding string: characters
            // 15–21 are bold, and 10–15 are replaced by the icon. Changing that string means
            // changing these offsets; setSpan throws if the string is shorter than 21 characters.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 15, 21, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if (context != null) {
                Drawable drawableIcon = context.getDrawable(R.drawable.crisp_sdk_branding);
                // Bounds must be set for the ImageSpan to draw the icon; here it is drawn at its
                // intrinsic size.
                drawableIcon.setBounds(0, 0, drawableIcon.getIntrinsicWidth(), drawableIcon.getIntrinsicHeight());
                sb.setSpan(new ImageSpan(drawableIcon), 10, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            brandingButton.setText(sb);
            brandingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the shared flag first so the change listener skips its bus toggle for this programmatic
     * change.
     */
    private void setFeedbackChecked(boolean checked) {
        suppressCheckListener = true;
        feedbackButton.setChecked(checked);
    }

    private void setSmileyChecked(boolean checked) {
        suppressCheckListener = true;
        smileyButton.setChecked(checked);
    }

    /**
     * Colors every control from the theme, with null settings replaced by the stored ones. The
     * light shade is used for text selection, and the progress track is the tint at 0.20 alpha.
     * The method ends by applying branding and the feedback state with the stored session.
     */
    private void applyTheme(@Nullable SettingsEvent settingsEvent) {
        Context context = requireContext();
        SiteConfig config = SiteConfig.getInstance();

        if (settingsEvent == null) {
            settingsEvent = config.getSettings();
        }

        @ColorInt int tint, lightTint, contrastTint, checkedTint;
        ThemeUtils.ThemeColor colors = ThemeUtils.ThemeColor.getThemeColor();
        tint = colors.getRegular(context);
        lightTint = colors.getShade100(context);
        contrastTint = colors.getReverse(context);
        checkedTint = context.getResources().getColor(R.color.crisp_sdk_chat_form_feedback_checked);

        TintUtils.applyTint(inputLayout, tint);
        TintUtils.applyTint(inputField, tint);
        inputField.setHighlightColor(lightTint);
        // The hint text depends on whether feedback is allowed under these settings.
        inputField.setHint(ThemeUtils.LocalizedStrings.inputHint(context, isFeedbackAllowed(settingsEvent)));

        sendButton.setBackgroundTintList(ColorUtils.toColorStateList(tint));
        sendButton.setIconTint(ColorUtils.toColorStateList(contrastTint));
        String sendDescription = ThemeUtils.LocalizedStrings.sendDescription(context);
        sendButton.setContentDescription(sendDescription);
        TooltipCompat.setTooltipText(sendButton, sendDescription);

        String smileyDescription = ThemeUtils.LocalizedStrings.smileyDescription(context);
        smileyButton.setButtonTintList(ThemeUtils.ThemeColor.getCheckableIconTint(context, tint));
        smileyButton.setContentDescription(smileyDescription);
        TooltipCompat.setTooltipText(smileyButton, smileyDescription);

        String attachmentDescription = ThemeUtils.LocalizedStrings.attachmentDescription(context);
        attachmentButton.setContentDescription(attachmentDescription);
        TooltipCompat.setTooltipText(attachmentButton, attachmentDescription);
        // The attachment control is shown only when settings exist and file upload is enabled;
        // with null settings it stays hidden.
        attachmentLayout.setVisibility(isAttachmentVisible(settingsEvent) ? View.VISIBLE : View.GONE);

        attachmentProgressIndicator.setIndicatorColor(tint);
        attachmentProgressIndicator.setTrackColor(ColorUtils.withAlpha(tint, 0.20F));
        attachmentProgressText.setTextColor(tint);

        String feedbackDescription = ThemeUtils.LocalizedStrings.feedbackDescription(context);
        feedbackButton.setButtonTintList(ThemeUtils.ThemeColor.getCheckableIconTint(context, checkedTint));
        feedbackButton.setContentDescription(feedbackDescription);
        TooltipCompat.setTooltipText(feedbackButton, feedbackDescription);

        applyBranding(settingsEvent);
        applyFeedbackState(settingsEvent, config.getSession());
    }

    /**
     * The text is run through LabelFormatter before being wrapped. The field is not cleared here:
     * onMessageSent clears it when the matching message is reported sent. When createChatMessage
     * returns null, pendingMessage keeps its previous value and MESSAGE_ERROR is shown.
     */
    private void sendMessage() {
        Editable text = inputField.getText();
        Objects.requireNonNull(text);
        String processedText = LabelFormatter.format(text.toString());
        ChatMessage chatMessage = ChatMessage.createChatMessage(new TextMessage(processedText));
        if (chatMessage != null) {
            pendingMessage = chatMessage;
            CrispBus.getInstance().sendChatMessage(pendingMessage);
        } else {
            showErrorSnackbar(MESSAGE_ERROR);
        }
    }

    /**
     * The draft only fills an empty field. Example: field "" and draft "hi" sets "hi"; field ""
     * and draft "" match, so nothing is set; any typed text is never overwritten.
     */
    private void prefillInput(@Nullable SessionJoinedEvent sessionEvent) {
        String draft = inputField.getText() != null ? inputField.getText().toString() : "";
        String prefill = sessionEvent != null ? sessionEvent.getSessionData().getDraftMessage() : null;
        if (draft.isEmpty() && prefill != null && !prefill.equals(draft)) {
            inputField.setText(prefill);
        }
    }

    /**
     * Does nothing without a context or stored settings. The URL is built from a language, the
     * site domain and the website id. The language is the first device language found in
     * SUPPORTED_LANGUAGES; the loop's language == null condition stops it at the first match.
     * Example: ["it", "de", "fr"] gives "de", and ["it"] falls back to "en".
     */
    private void openBrandingUrl() {
        Context context = getContext();
        SettingsEvent settings = SiteConfig.getInstance().getSettings();
        if (context != null && settings != null) {
            String language = null;
            String website = settings.getDomain();
            String websiteId = settings.getWebsite();

            for (ListIterator<String> iter = ClientInfo.getLanguages(true).listIterator(); language == null && iter.hasNext(); ) {
                String next = iter.next();
                if (SUPPORTED_LANGUAGES.contains(next)) {
                    language = next;
                }
            }

            if (language == null) {
                language = SUPPORTED_LANGUAGES.get(0);
            }

            LinkOpener.open(context, getString(R.string.crisp_sdk_branding_url, language, website, websiteId));
        }
    }

    /**
     * Registers for the dialog result on the parent fragment manager, with this fragment as the
     * lifecycle owner, before the dialog is shown. Registering again for the same key replaces the
     * earlier listener.
     */
    private void showAttachmentDialog(@Nullable View anchor) {
        if (!isAdded()) {
            return;
        }

        FragmentManager fm = getParentFragmentManager();
        FragmentResultListener listener = fragmentResultListener;

        String requestKey = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";

        fm.setFragmentResultListener(requestKey, this, listener);

        AttachmentDialogFragment.newInstance().show(fm, null);
    }

    private void onAttachmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        // Results that match no case are ignored by the empty default branch.
        int result = bundle.getInt("im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA");

        switch (result) {
            // File and photo both launch the content picker, each with its own request value.
            case AttachmentDialogFragment.RESULT_FILE: {
                getContentLauncher.launch(GetContentContract.REQUEST_FILE);
                break;
            }

            case AttachmentDialogFragment.RESULT_PHOTO: {
                getContentLauncher.launch(GetContentContract.REQUEST_PHOTO);
                break;
            }

            // The camera path asks for the CAMERA permission first when the manager says it is
            // needed, using a title that names the app. A grant continues in onPermissionsResult;
            // with no request needed, the capture starts at once.
            case AttachmentDialogFragment.RESULT_CAMERA: {
                if (FragmentAccess.hasAccess(this)) {
                    Context context = requireContext();
                    PermissionManager permissionManager = PermissionManager.getInstance();
                    if (permissionManager.shouldRequestPermission(context, Manifest.permission.CAMERA)) {
                        permissionManager.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, getString(R.string.crisp_sdk_permission_camera_title, ClientInfo.getName(context)), getString(R.string.crisp_sdk_permission_camera_why), ThemeUtils.ThemeColor.getThemeColor().getRegular(context), this::onPermissionsResult);
                    } else {
                        openAttachmentPicker();
                    }
                }
                break;
            }

            default:
        }
    }

    private void onPermissionsResult(@NonNull Map<String, Boolean> result) {
        // A missing entry counts as denial, because Boolean.TRUE.equals(null) is false; a denial
        // does nothing.
        if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
            openAttachmentPicker();
        }
    }

    private void openAttachmentPicker() {
        if (FragmentAccess.hasAccess(this)) {
            // Launches the camera into a newly created URI. A null URI means nothing to write to,
            // so LAUNCH_ERROR is shown instead.
            Uri capturePictureUri = ImageCaptureIntent.createCaptureUri(requireContext());
            if (capturePictureUri != null) {
                takePictureLauncher.launch(capturePictureUri);
            } else {
                showErrorSnackbar(LAUNCH_ERROR);
            }
        }
    }

    /**
     * The server signed an upload address for the pending attachment: the file is put there, and
     * its message points at the address it is read from.
     */
    private void startUpload(BucketUrlUploadGeneratedEvent generated) {
        // Ignores the event when detached, when no upload is pending, when one is already running,
        // or when the ids differ. The opened stream is handed to the task and not closed here. The
        // resource URL is recorded before the task starts, and onSuccess reads it from the pending
        // upload. Any IOException or RuntimeException goes through onError(404), which shows the
        // access message and clears the pending upload.
        Context context = getContext();
        BucketUrlUploadGenerateEvent upload = SiteConfig.getInstance().getUpload();
        if (context == null || upload == null || uploadTask != null || !Objects.equals(upload.getId(), generated.getId())) {
            return;
        }
        try {
            InputStream data = context.getContentResolver().openInputStream(upload.getUri());
            SiteConfig.getInstance().setUploadUrl(upload, generated.getResourceUrl());
            setAttachmentLoading(true, true);
            uploadTask = new AttachmentUploadTask(generated.getSignedUrl(), upload.getMimeType(), data, this);
            uploadTask.start();
        } catch (IOException | RuntimeException e) {
            onError(404);
        }
    }

    /**
     * Picked content is described through the provider by fromUri.
     */
    private void uploadPickedAttachment(@Nullable Uri uri) {
        uploadAttachmentUri(uri, false);
    }

    /**
     * Camera captures are described by fromImageUri.
     */
    private void uploadAttachment(@Nullable Uri uri) {
        uploadAttachmentUri(uri, true);
    }

    private void uploadAttachmentUri(@Nullable Uri uri, boolean fromCamera) {
        // Uri.EMPTY ends silently. A null URI, a failed event build, or a bus refusal all end in
        // the access error.
        if (Uri.EMPTY.equals(uri)) {
            return;
        } else if (uri == null) {
            showAccessError();
            return;
        }

        Context context = getContext();
        if (context != null) {
            // Camera captures (our FileProvider: name and size only) go through fromImageUri, a
            // JPEG; picked content uses fromUri, whose provider gives the MIME type.
            BucketUrlUploadGenerateEvent event = fromCamera
                    ? BucketUrlUploadGenerateEvent.fromImageUri(context, uri)
                    : BucketUrlUploadGenerateEvent.fromUri(context, uri);
            // On success only the "uploading" text is shown; the upload itself starts in
            // startUpload when the bus returns a signed URL.
            if (event != null && CrispBus.getInstance().sendBucketUrlUpload(event)) {
                this.setAttachmentLoading(true, false);
                return;
            }
        }

        showAccessError();
    }

    /**
     * Disabled controls leave the whole bar at 0.25 opacity. watcher.refresh runs after
     * sendButton.setEnabled(true), so whatever state the watcher sets overrides the blanket
     * enable.
     */
    private void setInputsEnabled(boolean enabled) {
        inputField.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        if (enabled && watcher != null) {
            watcher.refresh();
        }
        smileyButton.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);

        float opacity = enabled ? 1.0F : 0.25F;
        rootView.setAlpha(opacity);
    }

    /**
     * shown swaps the attachment button for the progress row, and done picks the processing text
     * over the uploading text. requireContext throws when detached, so the hide paths check
     * FragmentAccess first.
     */
    private void setAttachmentLoading(boolean shown, boolean done) {
        Context context = this.requireContext();
        String progressText = done ? ThemeUtils.LocalizedStrings.processingText(context) : ThemeUtils.LocalizedStrings.uploadingText(context);
        if (shown) {
            attachmentProgressText.setText(progressText);
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgress.setVisibility(View.GONE);
        }
    }

    private void showAccessError() {
        showErrorSnackbar(ACCESS_ERROR);
    }

    private void resetAttachmentUi() {
        // Guarded because this runs from a posted task that may execute after the fragment lost
        // access.
        if (FragmentAccess.hasAccess(this)) {
            setAttachmentLoading(false, false);
        }
    }

    private void hideAttachmentProgress() {
        // Same guard, for the task posted from onSuccess and the settings callback.
        if (FragmentAccess.hasAccess(this)) {
            setAttachmentLoading(false, false);
        }
    }

    /**
     * All three must hold for inputs to be enabled. Example: allowed settings with an
     * auto-assignable session give false, so the bar is disabled.
     */
    private boolean canShowFeedbackButton(@Nullable SettingsEvent settingsEvent, @Nullable SessionJoinedEvent sessionEvent) {
        return isFeedbackAllowed(settingsEvent)
               && !isFeedbackRequired(sessionEvent)
               && !hasPendingUpload();
    }

    private boolean isFeedbackAllowed(@Nullable SettingsEvent settingsEvent) {
        // Feedback is allowed only with settings present, the trial over and the chat enabled.
        return settingsEvent != null && !settingsEvent.isTrialEnabled() && settingsEvent.isChatEnabled();
    }

    private boolean isFeedbackSupported(@Nullable SessionJoinedEvent sessionEvent) {
        return sessionEvent != null && sessionEvent.getSessionData().isFeedbackEnabled();
    }

    private boolean isFeedbackRequired(@Nullable SessionJoinedEvent sessionEvent) {
        return sessionEvent != null && sessionEvent.isAutoAssignable();
    }

    /**
     * Reads the upload shared through SiteConfig, so a pending upload also disables the inputs.
     */
    private boolean hasPendingUpload() {
        return SiteConfig.getInstance().getUpload() != null;
    }

    private boolean isAttachmentVisible(@Nullable SettingsEvent settingsEvent) {
        return settingsEvent != null && settingsEvent.settings.isFileUploadEnabled();
    }

    private boolean isDebranded(@Nullable SettingsEvent settingsEvent) {
        return settingsEvent != null && settingsEvent.hasPlugin(Feature.DEBRANDING);
    }

    /**
     * Controls whether the top divider is visible.
     *
     * @param visible {@code true} if visible, {@code false} otherwise
     */
    public void setDividerVisible(boolean visible) {
        // INVISIBLE keeps the divider's space in the layout, so toggling it does not shift the
        // bar.
        divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
