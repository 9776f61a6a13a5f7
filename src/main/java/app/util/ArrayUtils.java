package app.util;

import java.util.List;

/**
 * Joins lists of text and compares text values for the request builders.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The items joined with commas, for example [1, 2] gives "1,2"; null gives null. */
    public static String join(List<?> items) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Null elements come out as "null"; an empty list gives "".
            sb.append(i > 0 ? "," : "").append(items.get(i));
        }
        return sb.toString();
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for text that is not null and not blank. */
    public static boolean isValid(String text) {
        // Whitespace-only text, e.g. "  ", is not valid.
        return text != null && text.trim().length() > 0;
    }
}
