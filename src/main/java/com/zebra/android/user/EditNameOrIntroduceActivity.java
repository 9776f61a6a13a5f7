/*
 * Edits one text value (a nickname, a self-introduction or a real name) chosen by the mode extra
 * and prefilled from PAGE_SHOW_CONTENT. The mode sets the title, the input filters and the field
 * height. Done trims the text, rejects blank input in nickname and intro modes, and compares the
 * text with the current value. Changed text is returned to the caller under constant_name with
 * RESULT_OK. Unchanged text just closes the screen.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.bo.User;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.SettingsApi;

import app.util.InputFilters;
import app.util.ToastUtil;

public class EditNameOrIntroduceActivity extends ActivityBase implements TextWatcher, TopTitleView.OnTopTitleViewClickListener {

	public static final int MODE_NICKNAME = 1; // 修改昵称
	public static final int MODE_INTRODUCE = 2; // 修改自我介绍
	public static final int MODE_REAL_NAME = 3; // 修改姓名

	/**
	 * Intent key for the mode value, one of the MODE_ constants; PAGE_SHOW_CONTENT carries the
	 * initial text.
	 */
	public static final String EXTRA_IS_MULTI = "EXTRA_IS_MULTI";
	public static final String PAGE_SHOW_CONTENT = "PAGE_SHOW_CONTENT";

	private TopTitleView titleBar;
	private EditText editText;
	private TextView limitCountView;
	private int mode; // 修改昵称, 修改自我介绍
	private String content;
	private String resultField;

	private SettingsApi account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text_content);
		this.account = Navigator.getSession(this);
		this.readExtras();
		this.initViews();
	}

	private void readExtras() {
		// A missing extra means nickname mode. An unknown value gets no title and no filters, and
		// Done treats its text as changed.
		this.mode = getIntent().getIntExtra(EXTRA_IS_MULTI, MODE_NICKNAME);
		this.content = getIntent().getStringExtra(PAGE_SHOW_CONTENT);
	}

	private void initViews() {
		this.titleBar = (TopTitleView) findView(R.id.title_bar);
		this.titleBar.setTopTitleViewClickListener(this);
		this.editText = (EditText) findView(R.id.et_text);
		this.editText.addTextChangedListener(this);
		this.limitCountView = (TextView) findView(R.id.tv_limit_count);
		// Nickname and real name share the nickname title and a 16-character limit, which matches
		// the 16 used by the counter in afterTextChanged.
		if (this.mode == MODE_NICKNAME || this.mode == MODE_REAL_NAME) { // 修改昵称
			this.titleBar.setTitleVisibility(View.VISIBLE, R.string.per_set_nickname);
			this.titleBar.setLeftButtonVisible(View.GONE);
			this.titleBar.setLeftButton2Text(View.VISIBLE, R.string.cancel);
			this.titleBar.setRightButtonText(R.string.done);
			// 16个字符
			this.editText.setFilters(new InputFilter[] { new InputFilters.EmojiInputFilter(), new InputFilter.LengthFilter(16) });
		} else if (this.mode == MODE_INTRODUCE) { // 修改自我介绍
			this.titleBar.setTitleVisibility(View.VISIBLE, R.string.per_set_introduce_myself);
			this.titleBar.setLeftButtonVisible(View.GONE);
			this.titleBar.setLeftButton2Text(View.VISIBLE, R.string.cancel);
			this.titleBar.setRightButtonText(R.string.done);
			// The cast applies to the dimension before multiplying, so 44.5 becomes 44 and the
			// height is 176.
			int height = (int) getResources().getDimension(R.dimen.input_height) * 4;
			ViewGroup.LayoutParams lp = this.editText.getLayoutParams();
			lp.height = height;
			this.editText.setLayoutParams(lp);
			// The intro mode has no length filter, so the remaining-count label is hidden.
			this.limitCountView.setVisibility(View.GONE);
			this.editText.setFilters(new InputFilter[] { new InputFilters.EmojiInputFilter() });
		}
		if (!TextUtils.isEmpty(this.content)) {
			this.editText.setText(content);
			try {
				// The filters can shorten the text set above, for example content longer than 16
				// characters. content.length() may then exceed the field's length, and
				// setSelection would throw, so the catch lets the screen still open.
				this.editText.setSelection(this.content.length());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView titleView, View clickedView, int action) {
		if (action == TopTitleView.ACTION_LEFT) {
			finish();
		} else if (action == TopTitleView.ACTION_RIGHT) {
			final User user = Session.getUser(this.account);
			final String text = this.editText.getText().toString().trim();
			boolean b = false;
			if (this.mode == MODE_NICKNAME) { // 修改昵称
				if (TextUtils.isEmpty(text)) {
					ToastUtil.showToast(this, R.string.verify_name_blank);
					return;
				}
				// Compared with the session user's nickname, not with the passed-in content.
				b = !text.equals(user.getUserName());
				this.resultField = "userName";
			} else if (this.mode == MODE_INTRODUCE) { // 修改自我介绍
				if (TextUtils.isEmpty(text)) {
					ToastUtil.showToast(this, R.string.verify_content_blank);
					return;
				}
				b = !text.equals(user.getMeData());
				this.resultField = "meData";
			} else {
				// any other mode always counts as changed
				b = this.mode != MODE_REAL_NAME || !text.equals(this.content);
			}
			// In real name mode, text is compared with the passed-in content, and empty text is
			// accepted. Without a change the screen closes with no result set, so the caller sees
			// the default canceled result.
			if (b == true) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				data.putExtra("constant_name", text);
				finish();
			} else {
				finish();
			}
		}
	}

	// 字符剩余个数
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		CharSequence c = s.toString();
		int len = c == null ? 0 : c.length();
		// Also runs for the prefilled text in initViews. Ten characters show 6, and the count is
		// in UTF-16 units.
		limitCountView.setText(String.valueOf(16 - len));
	}

}
