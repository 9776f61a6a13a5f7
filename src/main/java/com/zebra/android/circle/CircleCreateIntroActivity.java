/*
 * Dialog-style editor for a circle's intro text. It prefills from the EXTRA_TEXT extra, caps input
 * at 50 characters with an emoji filter, and on the right title button returns the trimmed text
 * under the same key with RESULT_OK. An empty or whitespace-only entry shows a toast and keeps the
 * dialog open.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.util.InputFilters;
import app.util.ToastUtil;

import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

public class CircleCreateIntroActivity extends DialogActivityBase implements TopTitleView.OnTopTitleViewClickListener {
    /**
     * Used both for the incoming text and for the result, so callers read and write through the
     * same constant.
     */
    public static final String EXTRA_TEXT_KEY = "EXTRA_TEXT";

    private EditText introEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_create_intro);
        initViews();
        // Runs after initViews because it needs the edit field and its filters already in place.
        showInitialText();
    }

    public void showInitialText() {
        if (getIntent().hasExtra(EXTRA_TEXT_KEY)) {
            introEditText.setText(getIntent().getStringExtra(EXTRA_TEXT_KEY));
            // Places the cursor at the end of the prefilled text. Text over 50 characters is cut
            // by the length filter, so the length read here comes from the shown text.
            introEditText.setSelection(introEditText.getText().length());
        }
    }

    private void initViews() {
        final TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
        titleView.setTopTitleViewClickListener(this);
        introEditText = (EditText) findView(R.id.et_text);
        // Filters run in array order, so emoji are removed before the 50-character cap applies.
        InputFilter filters[] = {new InputFilters.EmojiInputFilter(), new InputFilter.LengthFilter(50)};
        introEditText.setFilters(filters);
    }

    private boolean validateIntro() {
        boolean isValid = true;
        // The text is trimmed before the check, so an entry of "   " counts as empty.
        final String intro = introEditText.getText().toString().trim();
        if (TextUtils.isEmpty(intro)) {
            ToastUtil.show(self, R.string.circle_intro_empty);
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int index) {
        // Index 0 closes without a result, so the caller gets RESULT_CANCELED and keeps its
        // previous intro.
        if (index == 0) {
            finish();
        } else if (index == 1) {
            if (validateIntro()) {
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_TEXT_KEY, introEditText.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
