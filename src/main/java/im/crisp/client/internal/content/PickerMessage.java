/*
 * Models a picker message: prompt text, a list of choices, a field id and a required flag,
 * serialized by Gson under the annotated names. Factory methods build the built-in pickers
 * (contact method, game, notification, rating and a sample) from site settings, localized strings
 * or fixed values. fromExternal and toContent convert to and from the public PickerContent,
 * including each choice's optional frame or link action. Selection state lives on each ChatItem;
 * selectChoice and selectChoiceByValue mark matching choices selected and clear the rest, and
 * isInvalid and isChoiceSelected read that state. A transient excerpt is carried across instances
 * by mergeFrom.
 */
package im.crisp.client.internal.content;

import android.content.Context;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.PickerContent.Choice;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.data.UserContact;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ThemeUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class PickerMessage extends MessageContent {

    /**
     * Fixed choice values used by createNotificationPicker, independent of the localized labels.
     */
    public static final String CHOICE_OK = "ok";
    public static final String CHOICE_NO_THANKS = "nothanks";
    /**
     * Icon strings that the factory methods attach to some of their choices.
     */
    private static final String EMAIL_ICON = "\uD83D\uDCE8";
    private static final String GAME_ICON = "\uD83D\uDD79";
    private static final String LEAVE_MESSAGE_TEXT = "Just in case you leave or we reply later:\nhow do you want us to get back to you?";
    private static final String PHONE_ICON = "\u260E\uFE0F";
    private static final String STAR_ICON = "\u2B50";

    @SerializedName("choices")
    private List<ChatItem> choices;

    /**
     * Serialized as id; the constructor generates a value when none is given.
     */
    @SerializedName("id")
    private String fieldId;

    @SerializedName("required")
    private boolean required;

    @SerializedName("text")
    private String text;

    /**
     * Transient, so Gson skips it despite the serialized name. It is set only through setExcerpt
     * or mergeFrom.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    private PickerMessage(String id, String text, List<ChatItem> choices, boolean required) {
        // Any null id, including one passed through fromExternal, is replaced by field_ followed
        // by a random UUID, so each such picker gets a distinct id.
        this.fieldId = id == null ? "field_" + UUID.randomUUID() : id;
        this.text = text;
        this.choices = choices;
        this.required = required;
    }

    private PickerMessage(String text, List<ChatItem> choices, boolean required) {
        this(null, text, choices, required);
    }

    /**
     * Returns null when no settings are available or contact picking is disabled. Otherwise it
     * adds one choice per configured option, in configured order, and pre-selects the choice whose
     * type equals author. Options other than EMAIL and PHONE fall through the switch and are
     * skipped.
     */
    public static PickerMessage createContactPicker(UserContact.Type author) {
        SettingsEvent settingsEvent = SiteConfig.getInstance().getSettings();
        if (settingsEvent != null && settingsEvent.settings.isContactPickEnabled()) {
            List<ChatItem> choices = new ArrayList<>(settingsEvent.settings.getContactOptions().size());
            for (UserContact.Type c : settingsEvent.settings.getContactOptions()) {
                switch (c) {
                    case EMAIL:
                        choices.add(new ChatItem(
                                c.getValue(),
                                c.getLabel(),
                                EMAIL_ICON,
                                author == UserContact.Type.EMAIL
                        ));
                        break;
                    case PHONE:
                        choices.add(new ChatItem(
                                c.getValue(),
                                c.getLabel(),
                                PHONE_ICON,
                                author == UserContact.Type.PHONE
                        ));
                        break;
                }
            }
            // The required flag comes from the site settings, whereas the other factories pass
            // false.
            return new PickerMessage(LEAVE_MESSAGE_TEXT,
                    choices,
                    settingsEvent.settings.isContactPickRequired()
            );
        }
        return null;
    }

    /**
     * Builds two choices whose values come from the game state pick values. Only the play choice
     * has an icon, and neither starts selected.
     */
    public static PickerMessage createGamePicker(Context context) {
        String text =
                ThemeUtils.LocalizedStrings.getGameMainText(context)
                        + "\n"
                        + ThemeUtils.LocalizedStrings.getGameAskText(context);

        List<ChatItem> choices = Arrays.asList(
                new ChatItem(
                        SessionStatus.Options.GameState.getPickValue(SessionStatus.Options.GameState.POSSIBLE),
                        ThemeUtils.LocalizedStrings.getGamePlayLabel(context),
                        GAME_ICON,
                        false
                ),
                new ChatItem(
                        SessionStatus.Options.GameState.getPickValue(SessionStatus.Options.GameState.ALREADY_PLAYED_OR_DECLINED),
                        ThemeUtils.LocalizedStrings.getGameDeclineLabel(context),
                        null,
                        false
                )
        );

        return new PickerMessage(text, choices, false);
    }

    /**
     * Text and labels come from Android string resources, while the choice values are the fixed
     * CHOICE_OK and CHOICE_NO_THANKS constants.
     */
    public static PickerMessage createNotificationPicker(Context context) {
        String text =
                context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main)
                        + "\n"
                        + context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask);

        List<ChatItem> choices = Arrays.asList(
                new ChatItem(
                        CHOICE_OK,
                        context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok),
                        null,
                        false
                ),
                new ChatItem(
                        CHOICE_NO_THANKS,
                        context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks),
                        null,
                        false
                )
        );
        return new PickerMessage(text, choices, false);
    }

    /**
     * Demo picker with Sales pre-selected. The null id makes the constructor generate one.
     */
    public static PickerMessage createSamplePicker() {
        return new PickerMessage(
                null,
                "Hi, what are you looking for?",
                Arrays.asList(
                        new ChatItem("sales", "Sales", null, true),
                        new ChatItem("accounting", "Accounting", null, false),
                        new ChatItem("support", "Support", null, false)
                ),
                false
        );
    }

    /**
     * getChoices must be non-null, because ChatItem.fromExternalList sizes its result from it.
     */
    public static PickerMessage fromExternal(PickerContent pickerContent) {
        return new PickerMessage(pickerContent.getId(),
                pickerContent.getText(),
                ChatItem.fromExternalList(pickerContent.getChoices()),
                pickerContent.isRequired()
        );
    }

    /**
     * Same shape as the game picker: the rate choice carries the star icon, the ignore choice has
     * none, and neither starts selected.
     */
    public static PickerMessage createRatingPicker(Context context) {
        String text =
                ThemeUtils.LocalizedStrings.getRatingMainText(context)
                        + "\n"
                        + ThemeUtils.LocalizedStrings.getRatingAskText(context);

        List<ChatItem> choices = Arrays.asList(
                new ChatItem(
                        SessionStatus.Options.FeedbackState.getPickValue(SessionStatus.Options.FeedbackState.RATE),
                        ThemeUtils.LocalizedStrings.getRatingRateLabel(context),
                        STAR_ICON,
                        false
                ),
                new ChatItem(
                        SessionStatus.Options.FeedbackState.getPickValue(SessionStatus.Options.FeedbackState.IGNORE),
                        ThemeUtils.LocalizedStrings.getRatingIgnoreLabel(context),
                        null,
                        false
                )
        );
        return new PickerMessage(text, choices, false);
    }

    public String getExcerpt() {
        String result = this.excerpt;
        return result != null ? result : "";
    }

    public String getText() {
        return this.text;
    }

    public List<ChatItem> getChoices() {
        return this.choices;
    }

    /**
     * Sets each choice's flag to whether it equals selectedChoice. Equality is by value, so a
     * separate ChatItem with the same value selects the match, and passing null clears every
     * choice.
     */
    public void selectChoice(ChatItem selectedChoice) {
        for (ChatItem choice : choices) {
            ChatItem.setChoiceSelected(choice, choice.equals(selectedChoice));
        }
    }

    @Override
    public Content toContent() {
        // Each choice's selected flag and action are carried over through toExternalChoices.
        return new PickerContent
                .Builder(this.fieldId, this.text, ChatItem.toExternalChoices(this.choices))
                .setRequired(this.required)
                .build();
    }

    /**
     * One option in a picker. The value, label, icon and action are fixed after construction,
     * while the selected flag can change.
     */
    public static final class ChatItem {
        @SerializedName("action")
        private final ChoiceAction action;

        @SerializedName("icon")
        private final String icon;

        @SerializedName("label")
        private final String label;

        @SerializedName("value")
        private final String value;

        @SerializedName("selected")
        private boolean selected;

        private ChatItem(String value, String label, String icon, boolean selected, ChoiceAction action) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.icon = icon;
            this.action = action;
        }

        /**
         * Converts each public choice in order, keeping its selected flag. An action whose type
         * cannot be mapped becomes null.
         */
        public static List<ChatItem> fromExternalList(List<PickerContent.Choice> choices) {
            List<ChatItem> targets = new ArrayList<>(choices.size());
            for (PickerContent.Choice choice : choices) {
                targets.add(new ChatItem(
                        choice.getValue(),
                        choice.getLabel(),
                        choice.getIcon(),
                        choice.isSelected(),
                        ChoiceAction.fromExternal(choice.getAction())
                ));
            }
            return targets;
        }

        private static List<PickerContent.Choice> buildChoices(List<ChatItem> choices) {
            List<PickerContent.Choice> targets = new ArrayList<>(choices.size());
            for (ChatItem target : choices) {
                targets.add(target.toExternal());
            }
            return targets;
        }

        /**
         * Raw-typed entry point, so every element must be a ChatItem or buildChoices throws
         * ClassCastException.
         */
        public static List toExternalChoices(List choices) {
            return buildChoices(choices);
        }

        public String getValue() {
            return this.value;
        }

        public boolean isSelected() {
            return this.selected;
        }

        @Override
        public boolean equals(Object obj) {
            // Two items are equal when they are the same object or share the same value; label,
            // icon and selected state are ignored. If this item's value is null, comparing it with
            // a different ChatItem throws NullPointerException.
            return super.equals(obj) || ((obj instanceof ChatItem) && this.value.equals(((ChatItem) obj).getValue()));
        }

        public PickerContent.Choice toExternal() {
            // A missing action, or one whose type cannot be converted, reaches the builder as
            // null.
            final ChoiceAction choiceAction = this.action;
            PickerContent.Choice.Action action = null;
            if (choiceAction != null) {
                action = choiceAction.toExternal();
            }
            return new PickerContent.Choice
                    .Builder(value, this.label)
                    .setIcon(this.icon)
                    .setAction(action)
                    .setSelected(this.selected)
                    .build();
        }

        public String getLabel() {
            return this.label;
        }

        private ChatItem(String value, String label, String icon, boolean selected) {
            this(value, label, icon, selected, null);
        }

        /**
         * Ignores its int argument and builds an item without an action.
         */
        public ChatItem(String value, String label, String icon, boolean selected, int unused) {
            this(value, label, icon, selected);
        }

        public String getIcon() {
            // Treats an empty icon string the same as null, so callers only need a null check.
            String icon = this.icon;
            if (icon == null || icon.isEmpty()) {
                return null;
            }
            return this.icon;
        }

        /**
         * Static route to the private setter, used by the selection methods.
         */
        public static void setChoiceSelected(ChatItem choiceMessage, boolean selected) {
            choiceMessage.setSelected(selected);
        }

        public ChoiceAction getAction() {
            return this.action;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Optional action on a choice: a target string plus a type that is either frame or link.
         */
        public static final class ChoiceAction {
            @SerializedName("target")
            private String target;

            @SerializedName("type")
            private ActionType type;

            public enum ActionType {

                /**
                 * Gson reads and writes these constants as frame and link.
                 */
                @SerializedName("frame")
                FRAME,

                @SerializedName("link")
                LINK;

                public static Choice.Action.Type toExternalType(ActionType actionType) {
                    return actionType.toExternal();

                }

                /**
                 * Maps the public type by constant. Any unmatched constant is logged and yields
                 * null.
                 */
                public static ActionType fromExternal(Choice.Action.Type actionType) {
                    try {
                        switch (actionType) {
                            case FRAME:
                                return ActionType.FRAME;
                            case LINK:
                                return ActionType.LINK;
                        }
                        throw new EnumConstantNotPresentException(Choice.Action.Type.class, actionType.name());
                    } catch (EnumConstantNotPresentException e) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of frame or link in Action. Received " + e.constantName() + " instead.");
                        return null;
                    }
                }

                private Choice.Action.Type toExternal() {
                    try {
                        // Maps by declaration order, where ordinal 0 is FRAME and 1 is LINK, so
                        // reordering or inserting constants changes the mapping.
                        int ordinal = ordinal();
                        if (ordinal == 0) {
                            return Choice.Action.Type.FRAME;
                        }
                        if (ordinal == 1) {
                            return Choice.Action.Type.LINK;
                        }
                        throw new EnumConstantNotPresentException(
                                ChatMessage.MessageAuthor.class, name()
                        );
                    } catch (EnumConstantNotPresentException e) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of frame or link in Action. Received " + e.constantName() + " instead.");
                        return null;
                    }
                }
            }

            /**
             * Returns null both for a missing action and for a type that cannot be mapped, so a
             * non-null result always has a type.
             */
            public static ChoiceAction fromExternal(Choice.Action action) {
                if (action == null) {
                    return null;
                }
                ChoiceAction choiceAction = new ChoiceAction();
                choiceAction.type = ActionType.fromExternal(action.getType());
                choiceAction.target = action.getTarget();
                if (choiceAction.type != null) {
                    return choiceAction;
                }
                return null;
            }

            public ActionType getType() {
                return this.type;
            }

            public Choice.Action toExternal() {
                // Instances from fromExternal always have a type; a null type would throw inside
                // toExternalType.
                Choice.Action.Type type = ActionType.toExternalType(this.type);
                if (type != null) {
                    return new Choice.Action(
                            type,
                            target
                    );
                }
                return null;
            }

            public String getTarget() {
                return this.target;
            }
        }

    }

    /**
     * A required picker stays invalid until at least one choice is selected, and an optional
     * picker is never invalid. For example, a required picker whose choices are all unselected, or
     * which has no choices, gives true.
     */
    @Override
    public boolean isInvalid() {
        if (required) {
            for (ChatItem choice : choices) {
                if (choice.isSelected()) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * True only when a choice equal to chatItem (same value) is itself selected. The argument's
     * own selected flag is not consulted.
     */
    public boolean isChoiceSelected(ChatItem chatItem) {
        for (ChatItem choice : choices) {
            if (choice.equals(chatItem) && choice.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects each choice whose value equals the contact type's value and clears all others. Every
     * choice needs a non-null value, or the comparison throws.
     */
    public void selectChoiceByValue(UserContact.Type chatMessageStatus) {
        for (ChatItem choice : choices) {
            ChatItem.setChoiceSelected(choice, choice.getValue().equals(chatMessageStatus.getValue()));
        }
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public void mergeFrom(MessageContent other) {
        // Messages of any other type are ignored, and only the excerpt is copied.
        if (other instanceof PickerMessage) {
            this.excerpt = ((PickerMessage) other).excerpt;
        }
    }

}
