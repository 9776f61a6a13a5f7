/*
 * Single-field editor for one movement or circle text value, chosen by the int "contant_type"
 * extra. initViews finds the views, attaches a remaining-characters counter for the two theme
 * types, and fills in any "contant_value" passed in. applyEditType then sets the title, hint,
 * input type and length filters for the type. onCreate reads the type before calling both, since
 * each of them branches on it. The right title button returns the trimmed text with the type. An
 * empty text is refused for every type except TYPE_BUDGET.
 */
package com.zebra.android.movement;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;
import app.util.InputFilters;
import app.util.ToastUtil;

public class PostMovementEditActivity extends ActivityBase implements TopTitleView.OnTopTitleViewClickListener {

    public static final String EXTRA_IS_ONLINE = "EXTRA_IS_ONLINE";
    
    public static final int TYPE_THEME = 1;

    public static final int TYPE_ADDRESS = 2;

    public static final int TYPE_BUDGET = 3;
    
    public static final int TYPE_LIMIT  =4;
    
    public static final int TYPE_CIRCLE_NAME  = 5;
    
    public static final int TYPE_ARTICLE_THEME = 6;

    /**
     * 0 means no type was given, and applyEditType() then finishes the screen.
     */
    private int editType = 0;

    private TopTitleView titleBar;

    private TextView unitText;

    private TextView budgetTipText;

    private EditText editText;

    /**
     * Set by the "cloudconstant_ispostmatch" extra; it switches the theme and budget titles, and
     * the budget hint, to their match versions.
     */
    private boolean isPostMatch;

    /**
     * Only reveals the budget tip text view; it does not change the input rules.
     */
    private boolean isOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_movement_edit);
        isPostMatch = getIntent().getBooleanExtra("cloudconstant_ispostmatch", false);

        editType = getIntent().getIntExtra("contant_type", 0);
        initViews();
        applyEditType();
    }

    /**
     * Sets up the title and input rules for the edit type; finishes when no type is given.
     */
    private void applyEditType() {
        if (editType == 0) {
            finish();
        } else if (editType == TYPE_THEME) {
            String title = isPostMatch ? getString(R.string.match_theme)
                    : getString(R.string.movement_theme);

            titleBar.setTitle(title);
            editText.setHint(getString(R.string.theme_hint));
            editText.setSingleLine(true);
            editText.setSelection(editText.length());
            // The emoji filter and a 35-character cap; the counter set up in initViews counts down
            // from the same 35.
            editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter(),
                    new InputFilter.LengthFilter(35)});

        } else if (editType == TYPE_ADDRESS) {
            titleBar.setTitle(getString(R.string.movement_addr_des));
            editText.setHint(getString(R.string.address_hint));
            editText.setSelection(editText.length());
            // The address gets no length cap and no single-line setting, unlike the other types.
            editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter()});

        } else if (editType == TYPE_BUDGET) {
            if (isPostMatch) {
                titleBar.setTitle(getString(R.string.match_budget_title));
                editText.setHint(getString(R.string.match_budget_hint));
            } else {
                titleBar.setTitle(getString(R.string.budget));
            }
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(getString(R.string.money_unit));
            // Numeric input capped at 5 characters; the budget hint is set only in match mode.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setSingleLine(true);
            editText.setSelection(editText.length());
            editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter(),
                    new InputFilter.LengthFilter(5)});

        } else if (editType == TYPE_LIMIT) {
            titleBar.setTitle(getString(R.string.limit));
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(getString(R.string.people_unit));
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setSingleLine(true);
            editText.setSelection(editText.length());
            editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter(),
                    new InputFilter.LengthFilter(5)});

        } else if (editType == TYPE_CIRCLE_NAME) {
            titleBar.setTitle(getString(R.string.circle_hint_name));
            editText.setHint(getString(R.string.circle_hint_inputname));
            editText.setSingleLine(true);
            editText.setSelection(editText.length());
            // Circle names are capped at 16 characters and get no counter.
            editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter(),
                    new InputFilter.LengthFilter(16)});
        } else if (editType == TYPE_ARTICLE_THEME) {
        	titleBar.setTitle(getString(R.string.article_theme));
        	editText.setHint("");
        	editText.setSingleLine(true);
        	editText.setSelection(editText.length());
        	// Article themes are capped at 50 characters, matching the counter set up in
        	// initViews.
        	editText.setFilters(new InputFilter[] {new InputFilters.EmojiInputFilter(),
                    new InputFilter.LengthFilter(50)});
		}
    }

    private void initViews() {
        // Without the extra, isOnline keeps its false default and the budget tip view is never
        // looked up.
        if(getIntent().hasExtra(EXTRA_IS_ONLINE)) {
            isOnline = getIntent().getBooleanExtra(EXTRA_IS_ONLINE, false);
        }
        
        titleBar = (TopTitleView)findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        unitText = (TextView)findView(R.id.tv_unit);

        if (isOnline) {
            budgetTipText = (TextView)findView(R.id.tv_budget_page_tip);
            budgetTipText.setVisibility(View.VISIBLE);
        }

        editText = (EditText)findView(R.id.et_text);
        // The watcher is attached before the prefill further down, so prefilled text updates the
        // counter at once; for example, a 10-character theme shows 25 (35 - 10).
        if (editType == TYPE_THEME) {
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					unitText.setVisibility(View.VISIBLE);
					unitText.setText(String.valueOf(
							35
									- editText.length()));
				}
			});
        }
        if(editType == TYPE_ARTICLE_THEME) {
        	editText.addTextChangedListener(new TextWatcher() {
				
				@Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
				
				@Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
				
				@Override
                public void afterTextChanged(Editable s) {
					unitText.setVisibility(View.VISIBLE);
					unitText.setText(String.valueOf(
							50
									- editText.length()));				
                }
			});
        }
        if (getIntent().hasExtra("contant_value")) {
            String value;
            // A budget arrives as an int extra and is turned into text, with 0 when it cannot be
            // read. Every other type arrives as a String.
            if (editType == TYPE_BUDGET) {
                value = String.valueOf(getIntent().getIntExtra("contant_value", 0));
            } else {
                value = getIntent().getStringExtra("contant_value");
            }
            editText.setText(value);
            editText.setSelection(value.length());
        }

    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View child, int action) {
        if (action == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (action == TopTitleView.ACTION_RIGHT) {
            String result = editText.getText().toString().trim();
            // The text is trimmed first, so spaces alone count as empty; for TYPE_BUDGET an empty
            // string is still returned.
            if (TextUtils.isEmpty(result) && editType != TYPE_BUDGET) {
                ToastUtil.show(this, R.string.verify_content_blank);
            } else {
                Intent i = new Intent();
                i.putExtra("contant_type", editType);
                // The value always goes back as a String, including budgets and limits that came
                // in as numbers.
                i.putExtra("contant_value", result);
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }

}
