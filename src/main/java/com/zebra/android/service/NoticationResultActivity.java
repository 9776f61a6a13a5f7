/*
 * Activity that only runs the base creation step, setting no layout or other state.
 */
package com.zebra.android.service;

import android.app.Activity;
import android.os.Bundle;

public class NoticationResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
