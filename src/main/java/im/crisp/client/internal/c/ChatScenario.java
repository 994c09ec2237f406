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

    @SerializedName("state")
    private SessionStatus state;

    @SerializedName("message")
    private List<ChatMessage> messages;

    private void addPickerMessages(final Operator operator) {
        // Each loader replaces the whole list, so loading a scenario discards the messages of the
        // previous one.
        messages = new ArrayList<>(3);
        ChatMessage demoVisitorMessage = ChatMessage.createVisitorMessage(new TextMessage(
                "Hi, the current plan is not working for me. I'd like to get a refund."
        ));
        demoVisitorMessage.setUnread(false);
        demoVisitorMessage.setSending(false);
        // The visitor message is shown as delivered and already read, with its status visible.
        demoVisitorMessage.setDelivered(true);
        demoVisitorMessage.setFirstOfGroup(true);
        demoVisitorMessage.setLastOfGroup(true);
        demoVisitorMessage.setShowStatus(true);
        messages.add(demoVisitorMessage);

        ChatMessage pickerMessage = ChatMessage.createAutomatedMessage(PickerMessage.createSamplePicker(), true);
        pickerMessage.setUnread(false);
        pickerMessage.setSending(false);
        // Every message is its own group, being marked as both first and last of group.
        pickerMessage.setFirstOfGroup(true);
        pickerMessage.setLastOfGroup(true);
        messages.add(pickerMessage);

        ChatMessage demoOperatorMessage = ChatMessage.createChatMessage(new TextMessage("May I help you?"), true, operator);
        demoOperatorMessage.setUnread(false);
        demoOperatorMessage.setSending(false);
        demoOperatorMessage.setFirstOfGroup(true);
        demoOperatorMessage.setLastOfGroup(true);
        messages.add(demoOperatorMessage);
    }

    private void addCarouselMessages() {
        messages = new ArrayList<>(3);
        ChatMessage demoOperatorMessage = ChatMessage.createAutomatedMessage(new TextMessage(
                "Hey, do you want to see 3 examples of customers already using this feature?"
        ), true);
        demoOperatorMessage.setUnread(false);
        demoOperatorMessage.setSending(false);
        demoOperatorMessage.setFirstOfGroup(true);
        demoOperatorMessage.setLastOfGroup(true);
        messages.add(demoOperatorMessage);

        ChatMessage demoVisitorMessage = ChatMessage.createVisitorMessage(new TextMessage("Yes, please!"));
        demoVisitorMessage.setUnread(false);
        demoVisitorMessage.setSending(false);
        demoVisitorMessage.setFirstOfGroup(true);
        demoVisitorMessage.setLastOfGroup(true);
        messages.add(demoVisitorMessage);

        ChatMessage carouselMessage = ChatMessage.createAutomatedMessage(CarouselMessage.createSample(), true);
        carouselMessage.setUnread(false);
        carouselMessage.setSending(false);
        carouselMessage.setFirstOfGroup(true);
        carouselMessage.setLastOfGroup(true);
        messages.add(carouselMessage);
    }

    private void addDefaultMessages() {
        // Both visitor messages form one group: the first opens it with no status shown, and the
        // second closes it and shows the status.
        messages = new ArrayList<>(2);
        ChatMessage demoVisitorMessage1 = ChatMessage.createVisitorMessage(new TextMessage("Oh, hello! I need help"));
        demoVisitorMessage1.setUnread(false);
        demoVisitorMessage1.setSending(false);
        demoVisitorMessage1.setDelivered(true);
        demoVisitorMessage1.setFirstOfGroup(true);
        demoVisitorMessage1.setLastOfGroup(false);
        demoVisitorMessage1.setShowStatus(false);
        messages.add(demoVisitorMessage1);

        ChatMessage demoVisitorMessage2 = ChatMessage.createVisitorMessage(new TextMessage("I am having some trouble setting up the product."));
        demoVisitorMessage2.setUnread(false);
        demoVisitorMessage2.setSending(false);
        demoVisitorMessage2.setDelivered(true);
        demoVisitorMessage2.setFirstOfGroup(false);
        demoVisitorMessage2.setLastOfGroup(true);
        demoVisitorMessage2.setShowStatus(true);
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
            // Any other scenario leaves the messages unchanged.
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
        if (messages != null) {
            // Callers get a copy made by copyList, and an empty immutable list when no scenario
            // has been loaded.
            return ChatMessage.copyList(messages);
        } else {
            return Collections.emptyList();
        }
    }
}
