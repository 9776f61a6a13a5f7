/*
 * Hides the status bar for subclass screens and lets callers dismiss the loading dialog through
 * dismissProgressDialog.
 */
package com.zebra.android.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.zebra.android.ui.base.DialogActivityBase;

/**
 * Full-screen activity with the loading dialog of DialogActivityBase.
 */
public abstract class FullScreenDialogBaseActivity extends DialogActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so it is already in place for whatever the base
        // class does on creation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    public void dismissProgressDialog() {
        hideLoading();
    }
}
