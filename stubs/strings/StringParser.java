package strings;

/**
 * Stand-in for the string parser of a library merged into the plug-in's message handler, which no
 * file or registry here names: it reads the text as a decimal whole number and throws
 * NumberFormatException for any other text.
 */
public final class StringParser {

    private StringParser() {
    }

    public static Object parse(String text) {
        return Long.valueOf(text);
    }
}
