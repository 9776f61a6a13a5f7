/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rich-text edit field. Colours and sizes are ForegroundColorSpan and AbsoluteSizeSpan (px);
 * its HTML is text with &lt;br&gt; for line breaks and &lt;span style="color:#RRGGBB;font-size:Npx;"&gt;
 * around styled runs, which it also reads back (with &lt;font color&gt;, &lt;p&gt; and &lt;div&gt;; other tags are dropped).
 */
public class RTEditText extends EditText {
    private static final Pattern TOKEN = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|&(#?[a-zA-Z0-9]+);|[^<&]+|[<&]");
    private static final Pattern COLOR = Pattern.compile("color\\s*[:=]\\s*\"?#([0-9a-fA-F]{6})");
    private static final Pattern SIZE = Pattern.compile("font-size\\s*:\\s*(\\d+)px");

    boolean richText;

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Turns rich-text editing on or off and sets the content: HTML when on, plain text when off. */
    public void a(boolean richText, String content) {
        this.richText = richText;
        setText(richText ? fromHtml(content) : content);
    }

    /** The text in the given format. */
    public String a(EditorMode format) {
        return toHtml(getText());
    }

    /** Applies an effect to the selection; at a bare cursor, to the text typed there next. */
    public void a(StyleType effect, int value) {
        if (effect == StyleType.FONT_COLOR) {
            applySpan(new ForegroundColorSpan(value), ForegroundColorSpan.class);
        } else {
            applySpan(new AbsoluteSizeSpan(value), AbsoluteSizeSpan.class);
        }
    }

    private void applySpan(CharacterStyle span, Class<? extends CharacterStyle> kind) {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        // The same effect already on the range gives way; its parts outside the range stay.
        for (CharacterStyle old : text.getSpans(start, end, kind)) {
            int oldStart = text.getSpanStart(old), oldEnd = text.getSpanEnd(old);
            text.removeSpan(old);
            if (oldStart < start) text.setSpan(copy(old), oldStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (oldEnd > end) text.setSpan(copy(old), end, oldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setSpan(span, start, end, start == end ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    private static CharacterStyle copy(CharacterStyle span) {
        if (span instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        AbsoluteSizeSpan size = (AbsoluteSizeSpan) span;
        return new AbsoluteSizeSpan(size.getSize(), size.getDip());
    }

    static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0, next; i < text.length(); i = next) {
            next = text.nextSpanTransition(i, text.length(), CharacterStyle.class);
            ForegroundColorSpan color = covering(text, i, next, ForegroundColorSpan.class);
            AbsoluteSizeSpan size = covering(text, i, next, AbsoluteSizeSpan.class);
            String style = (color == null ? "" : String.format("color:#%06X;", color.getForegroundColor() & 0xFFFFFF))
                    + (size == null ? "" : "font-size:" + size.getSize() + "px;");
            if (!style.isEmpty()) out.append("<span style=\"").append(style).append("\">");
            for (int j = i; j < next; j++) {
                char c = text.charAt(j);
                out.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '\n' ? "<br>" : String.valueOf(c));
            }
            if (!style.isEmpty()) out.append("</span>");
        }
        return out.toString();
    }

    /** The last span of the kind that covers all of start..end. */
    private static <T> T covering(Spanned text, int start, int end, Class<T> kind) {
        T found = null;
        for (T span : text.getSpans(start, end, kind)) {
            if (text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) found = span;
        }
        return found;
    }

    static SpannableStringBuilder fromHtml(String html) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TOKEN.matcher(html == null ? "" : html);
        while (m.find()) {
            String tag = m.group(2) == null ? null : m.group(2).toLowerCase();
            boolean closing = m.group(1) != null && !m.group(1).isEmpty();
            if (tag == null) {
                out.append(m.group(4) == null ? m.group() : entity(m.group(4)));
            } else if (tag.equals("br") || (closing && (tag.equals("p") || tag.equals("div")))) {
                out.append('\n');
            } else if ((tag.equals("span") || tag.equals("font")) && !closing) {
                open.push(new Object[]{out.length(), m.group(3)});
            } else if ((tag.equals("span") || tag.equals("font")) && !open.isEmpty()) {
                Object[] opened = open.pop();
                int start = (Integer) opened[0];
                if (start == out.length()) continue;
                Matcher color = COLOR.matcher((String) opened[1]);
                if (color.find()) out.setSpan(new ForegroundColorSpan(0xFF000000 | Integer.parseInt(color.group(1), 16)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                Matcher size = SIZE.matcher((String) opened[1]);
                if (size.find()) out.setSpan(new AbsoluteSizeSpan(Integer.parseInt(size.group(1))), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
        }
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
        } catch (IllegalArgumentException e) {
            // not a character reference: kept as written below
        }
        return "&" + name + ";";
    }
}
