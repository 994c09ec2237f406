/*
 * Gives bus listeners a base in which every CrispBusListener callback has an empty body, so a
 * subclass overrides only the events it cares about and the rest are dropped. Only onSettings and
 * onSessionJoined do anything: each passes its content on to a hook of its own that a subclass can
 * override. No state is kept, so one adapter can be registered wherever a listener is wanted.
 */
package im.crisp.client.internal.bus;

import androidx.annotation.NonNull;

import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.MessageAction;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.UserContact;
import im.crisp.client.internal.feedback.Feedback;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.List;

/**
 * A bus listener that ignores every event it does not override. The settings and the joined
 * session also come as onSettingsEvent and onSessionJoinedEvent.
 */
public abstract class CrispBusAdapter implements CrispBus.CrispBusListener {

    /**
     * Called here only from onSettings, once for each settings event the bus delivers.
     */
    public void onSettingsEvent(@NonNull SettingsEvent settings) {
    }

    /**
     * Called here only from onSessionJoined; the session is passed on unchanged.
     */
    public void onSessionJoinedEvent(@NonNull SessionJoinedEvent session) {
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onAvailable() {
    }

    /**
     * A subclass that overrides this without calling super stops onSettingsEvent from running.
     */
    @Override
    public void onSettings(@NonNull SettingsEvent content) {
        onSettingsEvent(content);
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent content) {
        // Same rule as onSettings: overriding this without super cuts off onSessionJoinedEvent.
        onSessionJoinedEvent(content);
    }

    @Override
    public void onSessionUpdated() {
    }

    @Override
    public void onSessionEnded() {
    }

    /**
     * The message callbacks below each take the message the bus passes; an adapter keeps none of
     * them.
     */
    @Override
    public void onMessageAcknowledged(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageUpdated(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageChanged(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageDelivering(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageSent(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage message) {
    }

    @Override
    public void onTyping() {
    }

    @Override
    public void onMediaPanelToggled(boolean toggle) {
    }

    @Override
    public void onMessageRemoved() {
    }

    @Override
    public void onMessagePending(@NonNull ChatMessage message) {
    }

    @Override
    public void onMessageRead() {
    }

    /**
     * Receives the fingerprints of the messages marked read; ignored unless overridden.
     */
    @Override
    public void onMessagesRead(@NonNull List<Long> fingerprints) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUrlGenerated(@NonNull BucketUrlUploadGeneratedEvent event) {
    }

    @Override
    public void onPair(@NonNull String inputValue, @NonNull String key) {
    }

    @Override
    public void onArticle(@NonNull HelpdeskArticleSearchedEvent.Article article) {
    }

    /**
     * The contact channel type arrives as given; nothing is done with it here.
     */
    @Override
    public void onChannel(@NonNull UserContact.Type channel) {
    }

    @Override
    public void onMessageAction(@NonNull MessageAction action) {
    }

    @Override
    public void onOpenGallery(@NonNull FileMessage data) {
    }

    @Override
    public void onDataRefresh() {
    }

    @Override
    public void onContactChannels(@NonNull List<ContactChannels.ContactChannel> channels) {
    }

    /**
     * The boolean tells whether the feedback panel is now shown; ignored here.
     */
    @Override
    public void onFeedbackPanelToggled(boolean toggle) {
    }

    @Override
    public void onFeedback(@NonNull Feedback feedback) {
    }

    @Override
    public void onMediaAnimations(@NonNull MediaAnimationListedEvent mediaAnimations) {
    }

    @Override
    public void onArticleSuggest(@NonNull HelpdeskArticleSuggestedEvent suggestions) {
    }

    @Override
    public void onArticleSearch(@NonNull HelpdeskArticleSearchedEvent articles) {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onActionFailed() {
    }

    @Override
    public void onPlayGame() {
    }

    /**
     * Errors reaching an adapter are dropped unless a subclass overrides this, so a listener that
     * must react to failures has to.
     */
    @Override
    public void onError(@NonNull Throwable error) {
    }

    @Override
    public void onCloseGallery() {
    }
}
