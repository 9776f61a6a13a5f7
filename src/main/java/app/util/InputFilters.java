/*
 * Removes emoji-like code points from text as it is typed into a field. The filter returns null
 * when nothing has to go, which makes the field accept the input unchanged; otherwise it returns
 * the input rebuilt without them.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters for text fields.
 */
public final class InputFilters {

    private InputFilters() {
    }

    /** Drops emoji and other symbols outside the Basic Multilingual Plane, and dingbats, as typed. */
    public static class EmojiInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; ) {
                int cp = Character.codePointAt(source, i);
                int len = Character.charCount(cp);
                // 0x2600–0x27BF spans miscellaneous symbols and dingbats, 0xFE0F is the emoji
                // variation selector and 0x200D the zero-width joiner, so sequence glue goes too.
                boolean emoji = cp > 0xFFFF || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F || cp == 0x200D;
                if (emoji && kept == null) {
                    // On the first dropped code point, everything before it is copied; later kept
                    // code points are appended after it.
                    kept = new StringBuilder(source.subSequence(start, i));
                } else if (!emoji && kept != null) {
                    kept.append(source, i, i + len);
                }
                i += len;
            }
            return kept;
        }
    }
}
