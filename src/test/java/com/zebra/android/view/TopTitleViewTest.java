/*
 * Builds the title bar directly from attribute sets, as a layout would, and checks what each child
 * view shows. Title and right text land in their TextViews, and showLine false hides the divider.
 * A right drawable hides the right text in favour of the right image, and the divider shows when
 * showLine is not set.
 */
package com.zebra.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zebra.paoyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The title bar as layouts declare it: its attributes are read at the indexes it expects. */
@RunWith(RobolectricTestRunner.class)
public class TopTitleViewTest {

    @Test
    public void titleAndRightTextComeFromTheAttributesAndARightPictureReplacesTheTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet texts = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ttv_titleText, "Events")
                .addAttribute(R.attr.ttv_rightText, "Save")
                .addAttribute(R.attr.ttv_showLine, "false")
                .build();
        // The two-argument constructor is the one layout inflation uses.
        TopTitleView bar = new TopTitleView(activity, texts);
        assertEquals("Events", ((TextView) bar.findViewById(R.id.tv_titlebar_title)).getText().toString());
        TextView right = (TextView) bar.findViewById(R.id.tv_titlebar_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Save", right.getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.vw_titlebar_line).getVisibility());

        AttributeSet picture = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ttv_rightText, "Save")
                .addAttribute(R.attr.ttv_rightDrawable, "@drawable/icon_m_setting")
                .build();
        // rightText is given too, so this shows the drawable winning over it.
        bar = new TopTitleView(activity, picture);
        assertEquals(View.GONE, bar.findViewById(R.id.tv_titlebar_right).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iv_titlebar_right).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.vw_titlebar_line).getVisibility());
    }
}
