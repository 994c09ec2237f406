/*
 * Models a picker message: a question text with an id, a list of Choice options and a required
 * flag. Each Choice carries a value, a display label, a selected flag, an optional icon and an
 * optional Action that points at a target either as a frame or as a link. PickerContent and Choice
 * are both built through builders, with mandatory values in the constructor and optional ones in
 * chainable setters. build hands the builder to a private constructor that copies its values. Gson
 * maps the fields and the Action.Type constants to the lowercase names in @SerializedName.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

public final class PickerContent extends Content {

    // Content data

    public static final class Choice {

        // Choice action

        public static final class Action {

            // Action types

            public enum Type {

                // Constants

                @SerializedName("frame")
                FRAME,

                /**
                 * Gson writes and reads these constants as "frame" and "link" rather than as their
                 * Java names.
                 */
                @SerializedName("link")
                LINK

            }

            // Public data

            @SerializedName("type")
            private final Type type;

            @SerializedName("target")
            private final String target;

            // Constructor

            public Action(final Type type, final String target) {
                this.type = type;
                this.target = target;
            }

            // Getters

            public String getTarget() {
                return this.target;
            }

            public Type getType() {
                return this.type;
            }

            // Overridden methods

            @Override
            public String toString() {
                // The enum prints through its default toString, which gives the constant name, not
                // the serialized name, e.g. {type: "FRAME", target: "t"} rather than "frame".
                return '{'
                        + "type: \""
                        + this.type
                        + "\", target: \""
                        + this.target
                        + "\"}";
            }

        }

        // Builder

        public static final class Builder {

            // Private data

            private final String value;

            private final String label;

            /**
             * Defaults for the optional parts: unselected, with no action and no icon unless their
             * setters are called.
             */
            private boolean selected = false;

            private Action action = null;

            private String icon = null;

            // Constructor

            public Builder(final String value, final String label) {
                this.value = value;
                this.label = label;
            }

            // Public methods

            public Choice build() {
                // Each call builds a new Choice from the builder's current values; later setter
                // calls do not affect Choices already built.
                return new Choice(this);
            }

            // Setters

            public Builder setAction(final Action action) {
                this.action = action;
                return this;
            }

            public Builder setIcon(final String icon) {
                this.icon = icon;
                return this;
            }

            public Builder setSelected(final boolean selected) {
                this.selected = selected;
                return this;
            }

        }

        // Public data

        @SerializedName("value")
        private final String value;

        @SerializedName("label")
        private final String label;

        /**
         * This initializer is always overwritten, because the constructor copies builder.selected.
         */
        @SerializedName("selected")
        private boolean selected = false;

        @SerializedName("icon")
        private final String icon;

        @SerializedName("action")
        private final Action action;

        // Internal constructor

        private Choice(final Builder builder) {
            // Private constructor, so a Choice can only come from Builder.build, which carries
            // over the builder's defaults for any setter not called.
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;
        }

        // Getters

        public Action getAction() {
            return this.action;
        }

        public String getIcon() {
            // Treats an empty icon as absent: "" and null both return null, while "x" returns "x".
            // toString checks only for null, so an empty icon still prints as icon: "".
            return this.icon != null && !this.icon.isEmpty() ? this.icon : null;
        }

        public String getLabel() {
            return this.label;
        }

        public String getValue() {
            return this.value;
        }

        // Has selected value

        public boolean isSelected() {
            return this.selected;
        }

        // Overridden methods

        @Override
        public String toString() {
            // The icon and action parts are dropped when null, and the action nests through
            // Action.toString, e.g. {value: "a", label: "A", selected: true, action: {type:
            // "LINK", target: "u"}}.
            return '{'
                    + "value: \""
                    + this.value
                    + "\", label: \""
                    + this.label
                    + "\", selected: "
                    + this.selected
                    + (this.icon != null ? ", icon: \"" + this.icon + "\"" : "")
                    + (this.action != null ? ", action: " + this.action : "")
                    + '}';
        }

    }

    // Builder

    public static final class Builder {

        // Private data

        private final String id;

        private final String text;

        private final List<Choice> choices;

        /**
         * The picker is optional unless setRequired(true) is called before build.
         */
        private boolean required = false;

        // Constructor

        public Builder(final String id, final String text, final List<Choice> choices) {
            this.id = id;
            this.text = text;
            // The choices list is kept as the reference passed in and reaches PickerContent
            // unchanged through build.
            this.choices = choices;
        }

        // Public methods

        public PickerContent build() {
            // Each call makes a new PickerContent, sharing the same choices list reference as the
            // builder.
            return new PickerContent(this);
        }

        // Setters

        public PickerContent.Builder setRequired(final boolean required) {
            this.required = required;
            return this;
        }

    }

    // Public data

    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("choices")
    private final List<Choice> choices;

    @SerializedName("required")
    private final boolean required;

    // Internal constructor

    private PickerContent(final PickerContent.Builder builder) {
        // Private, so a PickerContent can only come from Builder.build.
        this.id = builder.id;
        this.text = builder.text;
        this.choices = builder.choices;
        this.required = builder.required;
    }

    // Getters

    public List<Choice> getChoices() {
        return this.choices;
    }

    public String getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public boolean isRequired() {
        return this.required;
    }

    // Overridden methods

    @Override
    public String toString() {
        // Choices print through List's toString, which nests each Choice string in square
        // brackets, e.g. [<PICKER>, {id: "q", text: "Pick", choices: [{value: "a", label: "A",
        // selected: false}], required: false}].
        return "["
                + Message.Type.PICKER
                + ", {id: \""
                + this.id
                + "\", text: \""
                + this.text
                + "\", choices: "
                + this.choices
                + ", required: "
                + this.required
                + '}'
                + ']';
    }

}
