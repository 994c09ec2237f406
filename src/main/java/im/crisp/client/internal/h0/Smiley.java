/*
 * Turns emoticons typed in message text into inline smiley bitmaps, and maps each smiley to its
 * Gson name and a canonical emoticon. getSmileySpans runs one regex per smiley, in getList order,
 * over the message. It puts an ImageSpan over each emoticon found. Each bitmap comes from a
 * drawable named after the smiley key, scaled from dp, and it is drawn large only when the match
 * is the whole text. getSmiledString applies those spans to the message, while toText goes the
 * other way. NONE has no regex and an empty text.
 */
package im.crisp.client.internal.h0;

import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import im.crisp.client.internal.l0.DensityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Smiley {

    @SerializedName("angry")
    ANGRY("angry"),

    @SerializedName("blushing")
    BLUSHING("blushing"),

    @SerializedName("confused")
    CONFUSED("confused"),

    @SerializedName("cool")
    COOL("cool"),

    @SerializedName("crying")
    CRYING("crying"),

    @SerializedName("embarrased")
    EMBARRASED("embarrased"),

    @SerializedName("heart")
    HEART("heart"),

    @SerializedName("laughing")
    LAUGHING("laughing"),

    @SerializedName("sad")
    SAD("sad"),

    @SerializedName("sick")
    SICK("sick"),

    /**
     * The key, used in the drawable name, drops the hyphen of the serialized name, giving
     * crisp_smiley_bigsmile.
     */
    @SerializedName("big-smile")
    BIG_SMILE("bigsmile"),

    @SerializedName("small-smile")
    SMALL_SMILE("smallsmile"),

    @SerializedName("surprised")
    SURPRISED("surprised"),

    @SerializedName("thumbs-up")
    THUMBS_UP("thumbsup"),

    @SerializedName("tongue")
    TONGUE("tongue"),

    @SerializedName("winking")
    WINKING("winking"),

    @SerializedName("none")
    NONE("none");

    /**
     * Every pattern has three groups: start of text, whitespace or "(" before, the emoticon in
     * group 2, then end of text, whitespace or ")" after. Most faces accept "=" or ":" as eyes and
     * an optional "-" nose, so ":@", "=@" and ":-@" all match.
     */
    private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");
    private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");
    private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");
    /**
     * Both a straight and a curly apostrophe count as the tear.
     */
    private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|’)(?:-)?\\()($|\\s|\\))");
    private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");
    private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");
    private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|’)D)($|\\s|\\))");
    /**
     * Matches ":(" and also ":|".
     */
    private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");
    private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");
    private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");
    private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");
    private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\[\\+1\\])($|\\s|\\))");
    private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");
    private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    /**
     * ImageSpan.ALIGN_CENTER exists only from API 29 (Q); earlier versions fall back to bottom
     * alignment.
     */
    private static final int ALIGN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ImageSpan.ALIGN_CENTER : ImageSpan.ALIGN_BOTTOM;

    /**
     * Suffix of the drawable resource name crisp_smiley_<key>.
     */
    private final String key;

    /**
     * Sizes are in dp; getDrawable converts them to pixels with DensityUtils.dpToPx.
     */
    public enum SmileySize {
        SMALL(16),
        LARGE(32);

        private final int size;

        SmileySize(int size) {
            this.size = size;
        }

        public static int getSize(SmileySize smileySize) {
            return smileySize.size;
        }
    }

    Smiley(String key) {
        this.key = key;
    }

    /**
     * Returns null when no drawable exists for the key (resource id 0) or when decoding fails.
     * Otherwise the bitmap is scaled to a square of the size in pixels, without filtering.
     */
    private Bitmap getDrawable(Context context, SmileySize size) {
        int resId = getDrawableResId(context);
        if (resId == 0) return null;
        int sizePx = DensityUtils.dpToPx(context, SmileySize.getSize(size));
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, false);
        }
        return null;
    }

    public final int getDrawableResId(Context context) {
        return DensityUtils.getDrawableResId(context, "crisp_smiley_" + key);
    }

    /**
     * All smileys except NONE, which has no regex. The order is the order in which getSmileySpans
     * applies the patterns and lists the spans.
     */
    public static List<Smiley> getList() {
        return Arrays.asList(SMALL_SMILE, BIG_SMILE, BLUSHING, CONFUSED, COOL, CRYING, EMBARRASED, HEART, LAUGHING, SAD, ANGRY, SICK, THUMBS_UP, SURPRISED, TONGUE, WINKING);
    }

    /**
     * NONE yields null; getSmileySpans never asks for it because it iterates getList.
     */
    private Pattern getRegex() {
        switch (this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case SURPRISED:
                return REGEX_SURPRISED;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case TONGUE:
                return REGEX_TONGUE;
            case WINKING:
                return REGEX_WINKING;
            default:
                return null;
        }
    }

    /**
     * Each emoticon here matches its own pattern, using ":" eyes and no nose. NONE gives an empty
     * string.
     */
    public final String toText() {
        switch (this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case SURPRISED:
                return ":o";
            case THUMBS_UP:
                return "[+1]";
            case TONGUE:
                return ":P";
            case WINKING:
                return ";)";
            default:
                return "";
        }
    }

    /**
     * Passing message.length() as textSize makes a smiley drawn large only when its match spans
     * the whole message. For example, ":)" gives a 2-character match against length 2, so LARGE.
     * "hi :)" gives the 3-character match " :)" against length 5, so SMALL.
     */
    public static SpannableStringBuilder getSmiledString(Context context, String message) {
        SpannableStringBuilder textWithSmileys = new SpannableStringBuilder(message);
        List<SmileySpan> smileySpans = getSmileySpans(context, message, message.length());
        for (SmileySpan smileySpan : smileySpans) {
            textWithSmileys.setSpan(smileySpan.getImageSpan(), smileySpan.getStart(), smileySpan.getEnd(), smileySpan.getFlags());
        }
        return textWithSmileys;
    }

    /**
     * textSize is a character count compared with the length of the whole match, boundary groups
     * included, not a font size.
     */
    public static List<SmileySpan> getSmileySpans(Context context, String message, int textSize) {
        List<SmileySpan> smileySpans = new ArrayList<>();
        for (Smiley smiley : Smiley.getList()) {
            Pattern pattern = smiley.getRegex();
            Matcher matcher = pattern.matcher(message);
            // Reset for each smiley. It is decoded lazily at the first match, sized from that
            // match, and reused for later matches of the same smiley.
            Bitmap bitmap = null;
            while (matcher.find()) {
                int matchSize = matcher.group().length();
                // Group 2 bounds keep the surrounding space or parenthesis out of the span.
                int start = matcher.start(2);
                int end = matcher.end(2);
                if (bitmap == null) {
                    // A smiley that makes up the whole text is drawn large
                    bitmap = smiley.getDrawable(context, matchSize == textSize ? SmileySize.LARGE : SmileySize.SMALL);
                }
                // Without a drawable no span is added, and bitmap stays null, so the next match
                // retries the lookup.
                if (bitmap != null) {
                    smileySpans.add(new SmileySpan(new ImageSpan(context, bitmap, ALIGN), start, end));
                }
            }
        }
        return smileySpans;
    }
}
