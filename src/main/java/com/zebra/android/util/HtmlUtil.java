package com.zebra.android.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Tells HTML text (as saved by the rich editor) from plain text, and keeps typed text from being
 * taken for HTML.
 */
public class HtmlUtil {

    /**
     * A letter must follow "<" or "</", so text such as "a < b" or "<3" is not taken for a tag.
     */
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>");

    /** True when the text holds at least one HTML tag, e.g. "<p>hi</p>" or "a<br/>b". */
    public static boolean isHtml(String text) {
        return !TextUtils.isEmpty(text) && TAG.matcher(text).find();
    }

    /** Drops the angle brackets from typed or pasted text, so it never reads as HTML. */
    public static class HtmlInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            boolean found = false;
            for (int i = start; i < end && !found; i++) {
                char c = source.charAt(i);
                found = c == '<' || c == '>';
            }
            // Null tells the framework to keep the input as typed, spans included.
            if (!found) {
                return null;
            }
            // Copies only start..end, the part being inserted, with its spans.
            SpannableStringBuilder sb = new SpannableStringBuilder(source, start, end);
            // Walks backwards, so a deletion never shifts the characters still to be checked.
            for (int i = sb.length() - 1; i >= 0; i--) {
                char c = sb.charAt(i);
                if (c == '<' || c == '>') {
                    sb.delete(i, i + 1);
                }
            }
            return sb;
        }
    }
}
