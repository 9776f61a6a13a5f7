/*
 * Searches the signed-in user's chat messages and friend list for a keyword and shows both kinds
 * of result in one list. The keyword comes from the launching intent or from the search box.
 * submitSearch records it and starts a single SearchTask. That task queries off the main thread
 * and passes each result list back through publishProgress, which replaces the contents of
 * messageResults and userResults. The adapter reads those same list instances, with message rows
 * first and then user rows. The results and keyword are saved to and restored from instance state,
 * and tapping a row starts a chat and closes this screen.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.ui.tab.ImMainAdapter;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.android.xmpp.XMPPContactMessage;
import com.zebra.paoyou.R;

import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchActivity extends ActivityBase implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Both lists are handed by reference to the adapter and are only changed in place, so every
	 * change must be followed by notifyDataSetChanged.
	 */
	private final List<XMPPContactMessage> messageResults = new ArrayList<XMPPContactMessage>();
	private final List<User> userResults = new ArrayList<User>();

	private SearchResultAdapter adapter;
	/**
	 * keyword is the term last searched and is what gets saved. lastKeyword is set only when a
	 * non-empty keyword is present at creation.
	 */
	private String keyword;
	private String lastKeyword;
	private EditText searchEditText;
	private ListView listView;
	private SettingsApi account;
	private LoadingView statusView;
	private ImageView clearButton;
	/**
	 * Non-null while a search runs; startSearchTask refuses to start another until handleResult
	 * clears it.
	 */
	private SearchTask searchTask;
	private PtrClassicFrameLayout refreshLayout;

	public static void start(Activity activity, String keyword) {
		Intent intent = new Intent(activity, ContactSearchActivity.class);
		// A null keyword adds no extra, so onCreate reads null and runs no initial search.
		if (keyword != null) {
			intent.putExtra("constant_data", keyword);
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		account = Navigator.getSession(this);

		// Built from the saved bundle so it can restore what saveState wrote in
		// onSaveInstanceState.
		statusView = new LoadingView(this, savedInstanceState);
		statusView.setTextResources(R.string.searching, R.string.no_more_searchresult);

		initViews();

		// On recreation the saved lists are refilled and no new search is run (see the check
		// below), so the earlier results reappear without a query.
		if (savedInstanceState != null) {
			List<XMPPContactMessage> ms = savedInstanceState
					.getParcelableArrayList("state_listdata");
			if (ms != null && !ms.isEmpty()) {
				messageResults.addAll(ms);
			}
			List<User> us = savedInstanceState.getParcelableArrayList("state_listdata1");
			if (us != null && !us.isEmpty()) {
				userResults.addAll(us);
			}
			keyword = savedInstanceState.getString("state_name");
		} else {
			// On a fresh launch the status view stays hidden until the first search finishes, and
			// the keyword comes from the intent extra.
			statusView.hide();
			keyword = getIntent().getStringExtra("constant_data");
		}

		// Setting the text fires the watcher installed in initViews, so the clear button's
		// visibility matches the restored keyword.
		searchEditText.setText(keyword);

		// The adapter gets the same list instances the search task fills, not copies.
		adapter = new SearchResultAdapter(this, account, messageResults, userResults);
		listView.setAdapter(adapter);

		statusView.setRetryListener(new LoadingView.RetryListener() {

			@Override
			public void onRetry() {
			}
		});

		// Only a fresh launch with a keyword searches immediately; a restored screen relies on the
		// saved results.
		if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
			search(keyword);
		}

		// This extra watcher exists only when the screen opened with a keyword.
		if (!TextUtils.isEmpty(keyword)) {

			searchEditText.setText(keyword);
			lastKeyword = keyword;
			searchEditText.setSelection(searchEditText.getText().length());
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Clearing the box re-runs the opening keyword: opened with "tom", searched
					// "ann", then cleared, it submits "tom" again, unless a search is still
					// running.
					int lenth = searchEditText.getText().length();
					if (lenth <= 0) {
						submitSearch(lastKeyword);
					}
				}
			});

			// Runs on the shared thread pool so the main thread is not blocked, and only when a
			// keyword was given.
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ContactSyncer.mergeContacts(self, account, null);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The casts hold because both fields are created as ArrayList. Empty lists are not saved,
		// and the restore path treats the resulting null as "nothing to add".
		if (!messageResults.isEmpty())
			outState.putParcelableArrayList("state_listdata",
					(ArrayList<XMPPContactMessage>) messageResults);
		if (!userResults.isEmpty())
			outState.putParcelableArrayList("state_listdata1",
					(ArrayList<User>) userResults);
		statusView.saveState(outState);
		if (keyword != null) {
			outState.putString("state_name", keyword);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		findViewById(R.id.tv_cancle).setOnClickListener(this);
		clearButton = (ImageView) findViewById(R.id.iv_delete);
		clearButton.setOnClickListener(this);

		searchEditText = (EditText) findView(R.id.et_search);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor's default handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch(searchEditText.getText().toString());
				}
				return false;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE rather than GONE keeps the clear button's space, so the layout does
				// not shift while typing.
				int lenth = searchEditText.getText().length();
				if (lenth > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		listView = (ListView) findViewById(R.id.listview);
		listView.setDividerHeight(2);
		listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		listView.setOnItemClickListener(this);

		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
		statusView.attachById(refreshLayout, R.id.empty_layout);
		// checkCanDoRefresh always returns false, so a pull never starts a refresh. handleResult
		// still calls refreshComplete when a search ends.
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout paramPtrFrameLayout) {
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout paramPtrFrameLayout, View paramView1,
					View paramView2) {
				return false;
			}
		});
	}

	private void submitSearch(String keyword) {
		// An empty keyword only shows a hint, and the stored keyword is left unchanged.
		if (TextUtils.isEmpty(keyword)) {
			ToastUtil.showToast(this, R.string.request_search_text);
			return;
		}
		ToastUtil.hideKeyboard(this, searchEditText);
		this.keyword = keyword;
		search(this.keyword);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the adapter's getItem result, so the item is either a message or a User
		// depending on where the row falls.
		Object v = parent.getItemAtPosition(position);
		if (v instanceof XMPPContactMessage) {
			XMPPContactMessage msg = (XMPPContactMessage) v;
			Intent chatIntent = new Intent(this, ChatActivity.class);
			String nickname = msg.getRosterName();
			String userId = msg.getRosterNumber();
			// A message with a group id opens a group chat keyed by that id and shows the group
			// name; otherwise the chat is keyed by the contact's number.
			if (!TextUtils.isEmpty(msg.getGroupId())) {
				nickname = msg.getGroupName();
				chatIntent.putExtra("cloudconstant_id", msg.getGroupId());
				chatIntent.putExtra("group_chat", true);
			} else {
				chatIntent.putExtra("cloudconstant_userid", userId);
			}
			// Falls back to the user id when there is no name, e.g. an empty roster name with
			// number "1001" shows "1001".
			chatIntent.putExtra("cloudconstant_name",
					TextUtils.isEmpty(nickname) ? userId : nickname);

			startActivity(chatIntent);
			finish();
		} else if (v instanceof User) {
			User user = (User) v;
			Navigator.startChat(this, user.getUserId(), user.getUserName());
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_cancle) {
			ToastUtil.hideKeyboard(this, searchEditText);
			finish();
		} else if (id == R.id.iv_delete) {
			searchEditText.setText("");
		}
	}

	private boolean search(String keyword) {
		return startSearchTask(keyword);
	}

	private boolean startSearchTask(String keyword) {
		boolean started = false;
		// A request made while a task is running is dropped and returns false; callers ignore
		// this, so the newer keyword is not searched.
		if (null == searchTask) {
			// From Honeycomb on, the task runs on the app's thread pool executor; older versions
			// use the default execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				searchTask = new SearchTask(keyword);
				searchTask.executeOnExecutor(ThreadPools.getExecutor());
			} else {
				searchTask = new SearchTask(keyword);
				searchTask.execute();
			}
			started = true;
		}
		return started;
	}

	private void setMessageResults(List<XMPPContactMessage> msgs) {
		messageResults.clear();
		messageResults.addAll(msgs);
		adapter.notifyDataSetChanged();
	}

	private void setUserResults(List<User> users) {
		userResults.clear();
		userResults.addAll(users);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Positions below messages.size() are messages and the rest are users: with 3 messages and 2
	 * users, getCount is 5 and position 4 maps to users.get(1).
	 */
	public class SearchResultAdapter extends BaseAdapter {

		private final Activity activity;
		private final SettingsApi account;
		private final List<XMPPContactMessage> messages;
		private final List<User> users;

		public SearchResultAdapter(Activity activity, SettingsApi account,
				List<XMPPContactMessage> messages, List<User> users) {
			this.activity = activity;
			this.messages = messages;
			this.users = users;
			this.account = account;
		}

		@Override
		public int getCount() {
			return messages.size() + users.size();
		}

		@Override
		public Object getItem(int position) {
			Object result = null;
			if (position < messages.size()) {
				result = messages.get(position);
			} else {
				position = position - messages.size();
				result = users.get(position);
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates only when no recycled view is given. Both row kinds share one layout,
				// so a recycled view may carry another row's state.
				view = View.inflate(activity, R.layout.im_main_item, null);
			}
			final Object v = getItem(position);
			if (v instanceof XMPPContactMessage) {
				final XMPPContactMessage msg = (XMPPContactMessage) v;
				ImMainAdapter.bindMessage(view, activity, account, msg, null, null);
			} else {
				final User user = (User) v;
				bindUserView(activity, view, account, user);
			}
			return view;
		}

		/**
		 * Binds a user to a list item, showing the contact alias when one is set.
		 */
		public void bindUserView(final Activity activity, View view, final SettingsApi account,
				User user) {
			TextView nameView = (TextView) view.findViewById(R.id.tv_name);
			TextView draftView = (TextView) view.findViewById(R.id.tv_draft);
			ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
			TextView contentView = (TextView) view.findViewById(R.id.tv_content);
			TextView countView = (TextView) view.findViewById(R.id.tv_count);
			TextView timeView = (TextView) view.findViewById(R.id.tv_time);
			// These fields are reset because a recycled view may have been bound as a message row.
			draftView.setVisibility(View.GONE);
			countView.setVisibility(View.INVISIBLE);
			timeView.setVisibility(View.INVISIBLE);
			contentView.setVisibility(View.INVISIBLE);
			ImageDisplayHelper.displayBorderedPortrait(activity, iconView,
					user.getUserIconUrlSmall());
			// An alias in the cached contact record takes precedence over the user's own name.
			ContactUser u = UserCache.getContact(activity, account, user.getUserId());
			if (u != null && !TextUtils.isEmpty(u.getUserAlias())) {
				nameView.setText(u.getUserAlias());
			} else {
				nameView.setText(user.getUserName());
			}
		}
	}

	private static final class ResultViewHolder {

		ImageView avatarView;

		TextView nameView;

		TextView descView;

		TextView unblockTag;

		ImageView sexView;

		public ResultViewHolder(View view) {
			avatarView = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
			unblockTag = (TextView) view.findViewById(R.id.tv_unblock);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			descView = (TextView) view.findViewById(R.id.tv_des);
			sexView = (ImageView) view.findViewById(R.id.iv_sex);
		}
	}

	/**
	 * Progress values arrive as pairs: a "MESSAGE" or "USER" tag, then the list to show.
	 */
	class SearchTask extends AsyncTask<Void, Object, Boolean> {

		private final String keyword;

		public SearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, so the shared lists are changed where the adapter reads them.
			if ("MESSAGE".equals(values[0])) {
				List<XMPPContactMessage> messages = (List<XMPPContactMessage>) values[1];
				setMessageResults(messages);
			} else if ("USER".equals(values[0])) {
				List<User> users = (List<User>) values[1];
				setUserResults(users);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		};

		/**
		 * Clearing searchTask here is what allows the next search to start. A false or null result
		 * with no rows shows the error view. A false result with rows, e.g. friends only, shows
		 * the list. A true result shows the empty view only when both lists are empty.
		 */
		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			refreshLayout.refreshComplete();
			searchTask = null;
			if (result == null || !result) {
				if (messageResults.isEmpty() && userResults.isEmpty()) {
					statusView.showError();
				} else {
					statusView.showEmpty(false);
				}
			} else {
				statusView.showEmpty(messageResults.isEmpty() && userResults.isEmpty());
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String userId = Session.getUserId(account);
			// hasContent depends only on the message query returning non-null; friend matches
			// never change it, so an empty message list still counts as success.
			boolean hasContent = false;
			// matching chat messages
			List<XMPPContactMessage> messages = ChatMessageStore.searchContacts(self, userId,
					"text", keyword);
			// A null message result publishes nothing, so message rows from an earlier search stay
			// on screen.
			if (null != messages) {
				publishProgress("MESSAGE", messages);
				hasContent = true;
			}
			// contacts whose name or remark contains the keyword
			List<ContactUser> ffs = UserContactDao.listFriends(self, userId);
			if (null != ffs) {

				List<User> users = new ArrayList<User>(ffs.size());
				for (ContactUser f : ffs) {
					// The match is case sensitive. A null user name or a null remark is skipped.
					if ((f.getUser().getUserName() != null && f.getUser().getUserName()
							.contains(keyword))
							|| (f.getUser().getRemark() != null && f.getUser().getRemark()
									.contains(keyword))) {
						users.add(f.getUser());
					}
				}

				// The user list is published even when empty, which clears earlier user rows.
				publishProgress("USER", users);
			}

			return hasContent;
		}
	}
}
