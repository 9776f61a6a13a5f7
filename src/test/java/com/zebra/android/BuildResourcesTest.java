package com.zebra.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zebra.paoyou.R;

@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {
    @Test
    public void appResourcesAreLoadedFromTheAaptApk() {
        assertEquals("Paoyou", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
