/*
 * Shows the current user's saved search keywords in a full-window popup, where the user can
 * search, pick a past keyword or clear the history. show builds the popup and its views on the
 * first call only, binds an ArrayAdapter to the shared history list, and then starts a background
 * SearchHistoryTask. When that task finishes, it refills the list in place and changes the
 * empty-view tip from loading to empty. Both a typed search and a tapped row dismiss the popup,
 * start SearchCompositeActivity with the keyword and finish the host activity. show must run
 * before the click paths, because popup, searchEdit and tipsView are only assigned there.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zebra.android.data.HistoryStore;
import com.zebra.paoyou.R;

import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryPopup implements OnClickListener,
		OnItemClickListener {

	/**
	 * The host screen: it is the context for tasks and the store, it is used to launch the result
	 * screen, and it is finished after any search.
	 */
	private final Activity activity;
	private final SettingsApi session;

	private PopupWindow popup;
	private ListView listView;
	private TextView tipsView;
	private EditText searchEdit;
	private ImageView deleteButton;

	/**
	 * The ArrayAdapter is built on this same list object, so setHistory changes its contents in
	 * place and never replaces the reference.
	 */
	private final List<String> history = new ArrayList<String>();
	private BaseAdapter adapter;

	public SearchHistoryPopup(SearchActivity activity,
			SettingsApi session) {
		this.activity = activity;
		this.session = session;
	}

	@SuppressWarnings("deprecation")
	public void show(View parent, View anchor) {
		// Views are built once; later calls reuse the popup and only reload the history.
		if (popup == null) {
			View contentView = View
					.inflate(activity, R.layout.layout_search_history, null);
			int height = parent.getHeight() - anchor.getHeight();
			popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// STATE_HIDDEN keeps the keyboard from opening by itself when the popup appears.
			popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			// A non-null background lets an outside touch or back press dismiss the popup on older
			// platform versions.
			popup.setBackgroundDrawable(new BitmapDrawable());

			listView = (ListView) contentView.findViewById(R.id.listview);
			contentView.findViewById(R.id.clear).setOnClickListener(this);

			contentView.findViewById(R.id.tv_cancle).setOnClickListener(this);
			deleteButton = (ImageView) contentView
					.findViewById(R.id.iv_delete);
			deleteButton.setOnClickListener(this);
			searchEdit = (EditText) contentView.findViewById(R.id.et_search);
			searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only the IME search action runs a search; returning false leaves any default
					// handling in place.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						search(searchEdit.getText().toString().trim());
					}
					return false;
				}
			});
			searchEdit.addTextChangedListener(new TextWatcher() {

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
					if (searchEdit.getText().length() > 0) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteButton.setVisibility(View.VISIBLE);
					}

				}
			});
			// ListView shows this layout while the adapter has no rows; its spinner is hidden so
			// that only the tip text shows.
			View emptyView = contentView.findViewById(R.id.empty_layout);
			listView.setEmptyView(emptyView);
			listView.setOnItemClickListener(this);
			emptyView.findViewById(R.id.comm_iv_loading).setVisibility(
					View.GONE);
			tipsView = (TextView) emptyView
					.findViewById(R.id.comm_tv_loading_tips);
		}
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					history);
			listView.setAdapter(adapter);
		}
		popup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
		// Reset to the loading text on each show; onPostExecute replaces it once the query
		// returns.
		tipsView.setText(R.string.common_loading);
		loadHistory();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			clearHistory();
			break;
		// Cancel clears the text, hides the keyboard and closes the popup without leaving the
		// screen.
		case R.id.tv_cancle:
			searchEdit.setText("");
			ToastUtil.hideSoftInput(activity, searchEdit);
			popup.dismiss();
			break;
		case R.id.iv_delete:
			searchEdit.setText("");
		default:
			break;
		}
	}

	/**
	 * A blank keyword (the caller trims it, so "  " counts as blank) only shows a toast and keeps
	 * the popup open.
	 */
	private void search(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			ToastUtil.showToast(activity, R.string.request_search_text);
			return;
		}
		ToastUtil.hideSoftInput(activity, searchEdit);
		popup.dismiss();
		SearchCompositeActivity.start(activity, keyword);
		activity.finish();
	}

	/**
	 * Returns true only when this call closed the popup, and false if it was never shown or is
	 * already hidden, so a caller can tell whether the event was used.
	 */
	public boolean dismissIfShowing() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			return true;
		}
		return false;
	}

	private void setHistory(List<String> result) {
		history.clear();
		history.addAll(result);
		// Guarded because a task's result could arrive before show has created the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadHistory() {
		SearchHistoryTask task = new SearchHistoryTask();
		// On Honeycomb and later the task runs on the shared pool; on older versions it uses the
		// default execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			task.execute();
		}
	}

	private void clearHistory() {
		// The clearing task queries again after the delete, so the list is refreshed with whatever
		// the store still holds.
		SearchHistoryTask task = new SearchHistoryTask(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			task.execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's item is the keyword string from history at that position.
		String text = (String) parent.getItemAtPosition(position);
		popup.dismiss();
		SearchCompositeActivity.start(activity, text);
		activity.finish();
	}

	class SearchHistoryTask extends BaseTask<Void, Object, List<String>> {
		/**
		 * At most 15 keywords are read, always starting from offset 0.
		 */
		private static final int PAGE_SIZE = 15;

		private boolean clearCache;

		public SearchHistoryTask() {
			this(false);
		}

		public SearchHistoryTask(boolean clearCache) {
			super(activity, null, clearCache);
			this.clearCache = clearCache;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			// A cancelled task leaves both the list and the tip unchanged.
			if (isCancelled()) {
				return;
			}
			// A null result keeps the old rows, but the tip still switches to the empty message.
			if (result != null) {
				setHistory(result);
			}
			tipsView.setText(R.string.common_loading_empty);
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			int offset = 0;
			final String userId = Session.getUserId(session);
			// The clear and the query use the same user and offset 0, so the returned page
			// reflects the store after the clear.
			if (clearCache) {
				HistoryStore.clearSearchHistory(activity, userId, offset);
			}
			return HistoryStore.querySearchKeywords(activity, userId,
					PAGE_SIZE, offset);
		}
	}
}
