/*
 * A value object pairing an ImageSpan with the start and end offsets it should cover, plus the
 * flags to use when setting it on text.
 */
package im.crisp.client.internal.h0;

import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * A smiley image and the range of text it replaces.
 */
public final class SmileySpan {

    private final ImageSpan imageSpan;
    private final int start;
    private final int end;

    public SmileySpan(ImageSpan imageSpan, int start, int end) {
        this.imageSpan = imageSpan;
        this.start = start;
        this.end = end;
    }

    public ImageSpan getImageSpan() {
        return imageSpan;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Exclusive at both ends, so text inserted right before or after the range is not covered by
     * the image.
     */
    public int getFlags() {
        return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    }
}
