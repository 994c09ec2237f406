/*
 * Holds chat demo data: Gson fills the session state from "state" and a message list from
 * "message". loadScenario replaces that list with one of three built-in demo conversations picked
 * by Routing.Mode, and getMessages hands out a copy made by ChatMessage.copyList, or an empty list
 * while no list is set. Each builder assigns a fresh list, so a later loadScenario call discards
 * whatever was loaded or deserialized before.
 */
package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;
import im.crisp.client.internal.content.CarouselMessage;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.z.Routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field data representation for chat scenario data.
 */
public final class ChatScenario {

    /**
     * Filled only by deserialization; nothing in this class assigns it.
     */
    @SerializedName("state")
    private SessionStatus state;

    /**
     * Stays null until Gson fills it or loadScenario builds a demo list; getMessages treats null
     * as empty.
     */
    @SerializedName("message")
    private List<ChatMessage> messages;

    /**
     * Builds three messages in order: a visitor request, an automated sample picker, then an
     * operator reply attributed to the given operator.
     */
    private void addPickerMessages(final Operator operator) {
        messages = new ArrayList<>(3);
        ChatMessage demoVisitorMessage = ChatMessage.createChatMessage(new TextMessage(
                "Hi, the current plan is not working for me. I'd like to get a refund."
        ));
        demoVisitorMessage.setUnread(false);
        demoVisitorMessage.setDelivering(false);
        // Delivered and read-mark flags are set only on visitor messages built with the
        // one-argument createChatMessage.
        demoVisitorMessage.setDelivered(true);
        demoVisitorMessage.setFirstMessageStreak(true);
        demoVisitorMessage.setLastMessageStreak(true);
        demoVisitorMessage.setDisplayReadMark(true);
        messages.add(demoVisitorMessage);

        ChatMessage pickerMessage = ChatMessage.createAutomatedMessage(PickerMessage.createSamplePicker(), true);
        pickerMessage.setUnread(false);
        pickerMessage.setDelivering(false);
        // First and last streak flags are both true, so each message forms its own one-message
        // streak.
        pickerMessage.setFirstMessageStreak(true);
        pickerMessage.setLastMessageStreak(true);
        messages.add(pickerMessage);

        ChatMessage demoOperatorMessage = ChatMessage.createChatMessage(new TextMessage("May I help you?"), true, operator);
        demoOperatorMessage.setUnread(false);
        demoOperatorMessage.setDelivering(false);
        demoOperatorMessage.setFirstMessageStreak(true);
        demoOperatorMessage.setLastMessageStreak(true);
        messages.add(demoOperatorMessage);
    }

    /**
     * Builds an automated question, a visitor reply, then an automated sample carousel, each its
     * own streak.
     */
    private void addCarouselMessages() {
        messages = new ArrayList<>(3);
        ChatMessage demoOperatorMessage = ChatMessage.createAutomatedMessage(new TextMessage(
                "Hey, do you want to see 3 examples of customers already using this feature?"
        ), true);
        demoOperatorMessage.setUnread(false);
        demoOperatorMessage.setDelivering(false);
        demoOperatorMessage.setFirstMessageStreak(true);
        demoOperatorMessage.setLastMessageStreak(true);
        messages.add(demoOperatorMessage);

        ChatMessage demoVisitorMessage = ChatMessage.createChatMessage(new TextMessage("Yes, please!"));
        demoVisitorMessage.setUnread(false);
        demoVisitorMessage.setDelivering(false);
        demoVisitorMessage.setFirstMessageStreak(true);
        demoVisitorMessage.setLastMessageStreak(true);
        messages.add(demoVisitorMessage);

        ChatMessage carouselMessage = ChatMessage.createAutomatedMessage(CarouselMessage.createSample(), true);
        carouselMessage.setUnread(false);
        carouselMessage.setDelivering(false);
        carouselMessage.setFirstMessageStreak(true);
        carouselMessage.setLastMessageStreak(true);
        messages.add(carouselMessage);
    }

    /**
     * Builds two consecutive visitor messages that render as one streak.
     */
    private void addDefaultMessages() {
        messages = new ArrayList<>(2);
        ChatMessage demoVisitorMessage1 = ChatMessage.createChatMessage(new TextMessage("Oh, hello! I need help"));
        demoVisitorMessage1.setUnread(false);
        demoVisitorMessage1.setDelivering(false);
        demoVisitorMessage1.setDelivered(true);
        demoVisitorMessage1.setFirstMessageStreak(true);
        // The streak opens here and stays open (last is false), so the next visitor message joins
        // it.
        demoVisitorMessage1.setLastMessageStreak(false);
        demoVisitorMessage1.setDisplayReadMark(false);
        messages.add(demoVisitorMessage1);

        ChatMessage demoVisitorMessage2 = ChatMessage.createChatMessage(new TextMessage("I am having some trouble setting up the product."));
        demoVisitorMessage2.setUnread(false);
        demoVisitorMessage2.setDelivering(false);
        demoVisitorMessage2.setDelivered(true);
        demoVisitorMessage2.setFirstMessageStreak(false);
        demoVisitorMessage2.setLastMessageStreak(true);
        // Only the streak's last message shows the read mark.
        demoVisitorMessage2.setDisplayReadMark(true);
        messages.add(demoVisitorMessage2);
    }

    /**
     * Returns current session status.
     *
     * @return Session status as a {@link SessionStatus}.
     */
    public SessionStatus getState() {
        return state;
    }

    /**
     * Loading a scenario of messages: default, picker or carousel.
     *
     * @param scenario Scenario value of {@link Routing.Mode}.
     * @param operator Operator to be used for demonstration.
     */
    public void loadScenario(final Routing.Mode scenario, final Operator operator) {
        // A null scenario makes this switch throw NullPointerException before any branch runs.
        switch (scenario) {
            case DEFAULT: {
                addDefaultMessages();
                return;
            }
            case PICKER: {
                addPickerMessages(operator);
                return;
            }
            case CAROUSEL: {
                addCarouselMessages();
                return;
            }
            // Any other mode leaves the current message list untouched.
            default: {
                return;
            }
        }
    }

    /**
     * Returns current chat scenario in a form of messages copy.
     *
     * @return List of {@link ChatMessage} chat messages.
     */
    public List<ChatMessage> getMessages() {
        // Copying keeps callers from changing the stored demo list.
        if (messages != null) {
            return ChatMessage.copyList(messages);
        } else {
            return Collections.emptyList();
        }
    }
}
