/*
 * Describes a form field message: an id, a label text, an explanation text, an optional value and
 * a required flag. A Builder takes the three mandatory strings in its constructor and the value
 * and flag through chainable setters. build hands the builder to a private constructor that copies
 * all five. Unlike the others, value stays writable after build through setValue, so an entered
 * answer can be stored on the same object.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class FieldContent extends Content {

    // Builder

    public static final class Builder {

        // Private data

        private final String id;

        private final String text;

        private final String explain;

        /**
         * Without setValue the field starts with no value.
         */
        private String value = null;

        /**
         * Without setRequired the field is optional.
         */
        private boolean required = false;

        // Constructor

        public Builder(final String id, final String text, final String explain) {
            this.id = id;
            this.text = text;
            this.explain = explain;
        }

        // Setters

        public Builder setRequired(final boolean required) {
            this.required = required;
            return this;
        }

        public Builder setValue(final String value) {
            this.value = value;
            return this;
        }

        // Builder

        public FieldContent build() {
            return new FieldContent(this);
        }

    }

    // Public data

    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("explain")
    private final String explain;

    @SerializedName("value")
    private String value;

    @SerializedName("required")
    private final boolean required;

    // Internal constructor

    private FieldContent(final FieldContent.Builder builder) {
        // Private, so a FieldContent can only be created through Builder.build.
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;
    }

    // Getters

    public String getExplain() {
        return this.explain;
    }

    public String getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isRequired() {
        return this.required;
    }

    // Setters

    public void setValue(final String value) {
        // Only value can change after construction; id, text, explain and required are final.
        this.value = value;
    }

    // Overridden methods

    @Override
    public String toString() {
        // The closing quote of explain comes from the next literal whether or not the value part
        // is added. For explain "E" and required true, a null value gives explain: "E", required:
        // true}], while value "v" gives explain: "E", value: "v", required: true}].
        return "["
                + Message.Type.FIELD
                + ", {id: \""
                + this.id
                + "\", text: \""
                + this.text
                + "\", explain: \""
                + this.explain
                + (this.value != null ? "\", value: \"" + this.value : "")
                + "\", required: "
                + this.required
                + '}'
                + ']';
    }

}
