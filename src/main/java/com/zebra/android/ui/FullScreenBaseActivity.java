/*
 * Hides the title and status bars for subclass screens before the base activity's creation runs.
 */
package com.zebra.android.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zebra.android.ui.base.ActivityBase;

/**
 * Activity without a title bar or status bar.
 */
public abstract class FullScreenBaseActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, since window features must be requested before any
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
