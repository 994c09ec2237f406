/*
 * Holds a form field message: an id, prompt text, an explanation, an optional value and a required
 * flag, mapped to serialized names. It converts from and to the public FieldContent and reports
 * itself invalid while a required field has no value. It also carries a transient excerpt, which
 * mergeFrom copies from another field message.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

import com.google.gson.annotations.SerializedName;

public final class FieldMessage extends MessageContent {

    @SerializedName("explain")
    private String explain;

    @SerializedName("id")
    private String fieldId;

    @SerializedName("required")
    private boolean required;

    @SerializedName("text")
    private String text;

    @SerializedName("value")
    private String value;

    /**
     * Because the field is transient, Gson neither writes nor reads it despite the serialized
     * name. It is set only through setExcerpt or mergeFrom.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    public static FieldMessage fromExternal(FieldContent fieldContent) {
        FieldMessage fieldMessage = new FieldMessage();
        fieldMessage.fieldId = fieldContent.getId();
        fieldMessage.text = fieldContent.getText();
        fieldMessage.explain = fieldContent.getExplain();
        fieldMessage.value = fieldContent.getValue();
        fieldMessage.required = fieldContent.isRequired();
        return fieldMessage;
    }

    @Override
    public boolean isInvalid() {
        // For example, required true with a null value gives true, while an empty string counts as
        // a value.
        return this.required && this.value == null;
    }

    @Override
    public Content toContent() {
        return new FieldContent
                .Builder(this.fieldId, this.text, this.explain)
                .setValue(this.value)
                .setRequired(this.required)
                .build();
    }

    public String getExcerpt() {
        String result = this.excerpt;
        return result != null ? result : "";
    }

    public String getExplain() {
        return this.explain;
    }

    public String getText() {
        return this.text;
    }

    public String getValue() {
        return this.value;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public void mergeFrom(MessageContent other) {
        // Messages of any other type are ignored. Only the excerpt is copied, and all other fields
        // keep their own values.
        if (other instanceof FieldMessage) {
            this.excerpt = ((FieldMessage) other).excerpt;
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

}
