package com.zebra.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I2: an expression code in a chat line is shown as its picture; a code with no picture stays text. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionUtilTest {

    @Test
    public void expressionCodesBecomePicturesAndUnknownCodesStayText() {
        Context context = RuntimeEnvironment.getApplication();
        // [099] has no picture, so only two of the three codes become pictures.
        SpannableString line = ExpressionUtil.toSpannable(context, "hi [002] and [045] [099]");
        ImageSpan[] pictures = line.getSpans(0, line.length(), ImageSpan.class);
        assertEquals(2, pictures.length);
        assertEquals("[002]", line.subSequence(line.getSpanStart(pictures[0]), line.getSpanEnd(pictures[0])).toString());
        assertEquals("[045]", line.subSequence(line.getSpanStart(pictures[1]), line.getSpanEnd(pictures[1])).toString());
        // [201] counts as a code here, yet it is not drawn in a longer line. The check after it
        // searches all 11 characters of "hello [201]".
        assertTrue(ExpressionUtil.containsNumericCode("see [201]"));
        // A small face in a longer line stays text (only big faces are drawn there).
        assertEquals(0, ExpressionUtil.toSpannable(context, "hello [201]").getSpans(0, 11, ImageSpan.class).length);
    }
}
