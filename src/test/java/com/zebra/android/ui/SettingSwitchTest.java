package com.zebra.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zcw.togglebutton.ToggleButton;
import com.zebra.paoyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** O1: the push switch of the settings screen (on until turned off) is kept when the screen is reopened. */
@RunWith(RobolectricTestRunner.class)
public class SettingSwitchTest {

    @Test
    public void thePushSwitchIsKeptAfterReopening() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each build below is a new SettingActivity, so the switch state has to come from what was
        // stored.
        assertTrue(toggle(settings).c());
        toggle(settings).performClick();
        assertFalse(toggle(settings).c());

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(toggle(settings).c());
        // The row flips it as the switch does.
        settings.findViewById(R.id.it_iv_news_notify).performClick();
        // The row and the switch change the same stored value.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(toggle(settings).c());
    }

    private static ToggleButton toggle(SettingActivity settings) {
        return settings.findViewById(R.id.tb_news_off);
    }
}
