package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

/**
 * Base of the internal message contents, each the counterpart of one external {@link Content}.
 */
public abstract class MessageContent {

    /**
     * The internal counterpart of an external content, or null when it cannot be converted.
     */
    public static MessageContent fromExternal(Content content) {
        if (content instanceof TextContent) {
            return TextMessage.fromExternal((TextContent) content);
        } else if (content instanceof FileContent) {
            return FileMessage.fromExternal((FileContent) content);
        } else if (content instanceof AnimationContent) {
            return AnimationMessage.fromExternal((AnimationContent) content);
        } else if (content instanceof AudioContent) {
            return AudioMessage.fromExternal((AudioContent) content);
        } else if (content instanceof PickerContent) {
            return PickerMessage.fromExternal((PickerContent) content);
        } else if (content instanceof FieldContent) {
            return FieldMessage.fromExternal((FieldContent) content);
        } else if (content instanceof CarouselContent) {
            return CarouselMessage.fromExternal((CarouselContent) content);
        }
        return null;
    }

    /**
     * Each subclass builds its external counterpart here. toExternal only forwards to it.
     */
    public abstract Content toContent();

    public Content toExternal() {
        return toContent();
    }

    /**
     * Whether the content lacks a value it requires.
     */
    public boolean isInvalid() {
        return false;
    }

    /**
     * Whether the content can be shown and opened.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Takes over the local state of the content this one replaces; nothing by default.
     */
    public void mergeFrom(MessageContent other) {
    }

    /**
     * Goes through mergeFrom, so overriding mergeFrom is enough.
     */
    public void merge(MessageContent other) {
        mergeFrom(other);
    }
}
