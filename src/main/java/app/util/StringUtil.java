package app.util;

/**
 * Text checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        // Whitespace counts as content, so " " is not empty.
        return text == null || text.length() == 0;
    }
}
