/*
 * Wraps a search box inflated from contact_search and debounces its edits: each text change
 * restarts a 500 ms timer on mHandler, and when it fires the handler toggles the erase button and
 * passes the latest text to the bound SearchListener. bindWithText must run before any method that
 * uses searchEditText or searchLayout, because those fields are set only there.
 */
package com.zebra.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zebra.paoyou.R;

import app.util.ToastUtil;

/**
 * @数据视图-查询view
 * 
 */

public class ContactSearchView extends LinearLayout implements android.view.View.OnClickListener {
	private final String TAG = ContactSearchView.class.getName();
	/**
	 * Message code shared by the text watcher and mHandler; it marks the single pending debounced
	 * query.
	 */
	private final int mStatus = 0;
	private SearchListener searchListener;
	

	/**
	 * Receives the box text once typing has paused for 500 ms, including an empty string after the
	 * box is cleared.
	 */
	public static interface SearchListener {
		public void requestSignIn(String filterStr);

	}
	/**
	 * 搜索框
	 */
	private EditText searchEditText;

	/**
	 * 清除按钮
	 */

	private ImageView closeButton;
	private RelativeLayout searchLayout;
	private Button eraseButton;

	/**
	 * Bound to the Looper of the thread that constructs the view, so the delayed query and the
	 * focus request run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == mStatus) {
				boolean hasText = !TextUtils.isEmpty(searchText);
				if (hasText) {

					eraseButton.setVisibility(View.VISIBLE);

				} else {


					eraseButton.setVisibility(View.GONE);

					// When the text is empty, the query below is sent at once and focus returns to
					// the box one second later.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							searchEditText.requestFocus();
						}
					}, 1000);
				}
				if (searchListener != null) {
					/***
					 * 执行查询操作
					 */
					searchListener.requestSignIn(searchText);
				}
			}
		};
	};

	private String searchText;
	private  String mHint;
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// The handler reads searchText when the delay ends, so the query carries the latest
			// text rather than the text present when the message was queued.
			searchText = s.toString();
			// Removing the pending message before sending a new one leaves at most one queued;
			// typing a, b and c 200 ms apart sends one query for abc, 500 ms after the c.
			if (mHandler.hasMessages(mStatus)) {
				mHandler.removeMessages(mStatus);
			}
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(mStatus), 500);
			
			
		}
	};
	
	public RelativeLayout getmSearchLayout() {
		return searchLayout;
	}

	private Context mContext;
	
  public EditText getSearchEditText() {
	return searchEditText;
}
	public ContactSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	

	}

	public ContactSearchView(Context context, String hint) {
		super(context);
	
		this.mHint = hint;
		this.mContext = context;

	}

	public ContactSearchView(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void bind(SearchListener listener) {

		bindWithText(listener, "");
	}

	/**
	 * 绑定监听器
	 * 
	 */
	public void bindWithText(SearchListener listener, String content) {
		View.inflate(getContext(), R.layout.contact_search, this);
		closeButton = (ImageView) findViewById(R.id.contact_search_close);
		closeButton.setOnClickListener(this);
	
		searchEditText = (EditText) findViewById(R.id.contact_autotextview);
		// The initial text is set before the watcher is attached, so it does not trigger a query.
		searchEditText.setText(content);
		searchEditText.addTextChangedListener(mTextWatcher);
		if (!TextUtils.isEmpty(mHint)) {
			searchEditText.setHint(mHint);
		}
		searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
		eraseButton = (Button) findViewById(R.id.b_Erase);
		eraseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Clearing the text goes through the watcher, so an empty query follows after the
				// delay.
				searchEditText.setText("");
			}
		});

		this.searchListener = listener;

	}
	public int getEditSearchHeight(){
		// Returns element 1 of the array from ToastUtil.measureView, or 0 before bind has set
		// searchLayout.
		return searchLayout != null ? ToastUtil.measureView(searchLayout)[1] : 0;
	}

	public void setSearchTip(String str) {

		searchEditText.setHint(str);

	}

	/**
	 * 设置默认选中效果
	 */
	public void select() {
		searchEditText.setSelected(true);
	}

	public void reset() {

	}

	/**
	 * 获取搜索编辑框中的结果
	 */
	public String getSearchText() {
		return searchEditText.getEditableText().toString();
	}

	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contact_search_close: {
			// This also schedules an empty query through the watcher, and then hands the box to
			// ToastUtil.hideSoftInput.
			searchEditText.setText("");
			ToastUtil.hideSoftInput(getContext(), searchEditText);
			break;
		}
		default:
			break;
		}
	}

}
