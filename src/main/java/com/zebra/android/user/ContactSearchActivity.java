/*
 * Lets the user search phone contacts by substring. On a fresh start both lists are seeded from
 * the intent extras. LoadContactsTask then uploads the phone contacts, stores each name's pinyin
 * in the avatar field and fetches the friend list, replacing both lists on the UI thread. Pressing
 * the keyboard's search action runs SearchTask, which filters a copy of contacts, sorts the
 * matches and refills searchResults, the list given to the adapter. All three lists and the
 * keyword go into instance state, and a restored activity uses them instead of reloading.
 */
package com.zebra.android.user;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Contact;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.paoyou.R;

import app.http.ApiResult;

import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.SettingsApi;

import app.util.PinyinUtil;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSearchActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

	private EditText searchEdit;
	private ListView listView;
	private String keyword;
	private ImageView clearButton;
	private ContactFriendActivity.ContactAdapter adapter;
	private SettingsApi account;
	/**
	 * Full list that searches filter. It is seeded from the intent or from saved state, then
	 * replaced by LoadContactsTask, and SearchTask reads it from a background thread.
	 */
	private final List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Cloud contact users. They are passed to the adapter and to the sort comparator, and are
	 * replaced together with contacts.
	 */
	private final List<ContactUser> contactUsers = new ArrayList<ContactUser>();
	/**
	 * Rows given to the adapter as its list; only state restore and SearchTask's progress step
	 * change it.
	 */
	private final List<Contact> searchResults = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		this.account = Navigator.getSession(this);
		// Restored state skips the intent extras and the reload below. The saved keyword is kept,
		// but no search is rerun, because searchResults are restored directly.
		if (savedInstanceState != null) {
			List<Contact> cs = savedInstanceState.getParcelableArrayList("state_listdata");
			if (cs != null && cs.isEmpty() == false) {
				this.contacts.addAll(cs);
			}
			List<ContactUser> cus = savedInstanceState.getParcelableArrayList("state_listdata1");
			if (cus != null && cus.isEmpty() == false) {
				this.contactUsers.addAll(cus);
			}
			List<Contact> ss = savedInstanceState.getParcelableArrayList("state_listdata2");
			if (ss != null && ss.isEmpty() == false) {
				this.searchResults.addAll(ss);
			}
			this.keyword = savedInstanceState.getString("state_name");
		} else {
			// Seeding from the caller's extras lets a search run before LoadContactsTask finishes.
			List<Contact> cs = getIntent().getParcelableArrayListExtra("constant_data");
			if (cs != null && cs.isEmpty() == false) {
				this.contacts.addAll(cs);
			}
			List<ContactUser> cus = getIntent().getParcelableArrayListExtra("cloudconstant_data");
			if (cus != null && cus.isEmpty() == false) {
				this.contactUsers.addAll(cus);
			}
		}
		this.initViews();
		// The lists are final and are only cleared and refilled in place, and each change is
		// followed by notifyDataSetChanged on this adapter.
		this.adapter = new ContactFriendActivity.ContactAdapter(this, this.account, this.searchResults, this.contactUsers, false);
		this.listView.setAdapter(adapter);

		if (savedInstanceState == null) {
			new LoadContactsTask().execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty lists and a null keyword are not written, and onCreate reads a missing key as null
		// and leaves that list empty. The casts hold because each field is created as an
		// ArrayList.
		if (this.contacts.isEmpty() == false) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) this.contacts);
		}
		if (this.contactUsers.isEmpty() == false) {
			outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) this.contactUsers);
		}
		if (this.searchResults.isEmpty() == false) {
			outState.putParcelableArrayList("state_listdata2", (ArrayList<? extends Parcelable>) this.searchResults);
		}
		if (this.keyword != null) {
			outState.putString("state_name", this.keyword);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		findViewById(R.id.tv_cancle).setOnClickListener(this);
		this.listView = (ListView) findView(R.id.listview);
		this.clearButton = (ImageView) findViewById(R.id.iv_delete);
		this.clearButton.setOnClickListener(this);
		this.searchEdit = (EditText) findView(R.id.et_search);
		this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action submits, so typing alone does not filter. Returning false
				// leaves the event unconsumed, so default IME handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String sKey = searchEdit.getText().toString();
					submitSearch(sKey);
				}
				return false;
			}
		});
		this.searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				if (searchEdit.getText().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// pull to refresh is never triggered here
		PtrClassicFrameLayout ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {

			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return false;
			}
		});

	}

	private void submitSearch(String sKey) {
		// Null or empty input shows a prompt and keeps the previous keyword and results.
		// Whitespace-only text is not empty here and is searched as typed.
		if (TextUtils.isEmpty(sKey)) {
			ToastUtil.showToast(this, R.string.request_search_text);
		} else {
			this.keyword = sKey;
			startSearch(sKey);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object adapterItem = parent.getItemAtPosition(position);
		if (adapterItem != null && adapterItem instanceof Cursor) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancle:
			finish();
			break;
		case R.id.iv_delete:
			// Clearing the field fires afterTextChanged, which hides this button; the current
			// results stay on screen.
			this.searchEdit.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Loads contacts in the background and hands contacts and friends to the UI thread in a single
	 * progress update.
	 */
	private class LoadContactsTask extends AsyncTask<Void, List<?>, List<Contact>> {

		public LoadContactsTask() {
			super();
		}

		@Override
		protected List<Contact> doInBackground(Void... params) {
			return loadContacts(params);
		}

		protected List<Contact> loadContacts(Void... params) {
			User user = Session.getUser(account);
			// If this returns null, nothing is published and the lists keep their seeded values.
			List<Contact> contacts = ContactSyncer.uploadPhoneContacts(ContactSearchActivity.this, account, user, false);
			if (contacts != null) {
				for (Contact contact : contacts) {
					// Each contact's avatar field holds the pinyin of its name, and SearchTask
					// matches against it, so a keyword in Latin letters can find a contact whose
					// name is in Chinese characters.
					String pinyin = PinyinUtil.toPinyin(contact.getName());
					contact.setAvatar(pinyin);
				}
				// A successful merge result supplies the friend list. A null or failed result
				// falls back to the friends stored locally for the current user.
				ApiResult am = ContactSyncer.mergeContacts(ContactSearchActivity.this, account, (List) null);
				List<ContactUser> friends = (am != null && am.isSuccess()) ? (List<ContactUser>) am.getData()
						: UserContactDao.listFriends(ContactSearchActivity.this, user.getUserId());
				// Both lists go out in one call, so onProgressUpdate replaces contacts and
				// contactUsers together.
				publishProgress(contacts, friends);
			}
			return contacts;
		}

		@Override
		protected void onProgressUpdate(List<?>... values) {
			super.onProgressUpdate(values);
			List<Contact> contacts = (List<Contact>) values[0];
			List<ContactUser> contactUsers = (List<ContactUser>) values[1];
			// The lists are cleared and refilled in place rather than reassigned, because the
			// fields are final and the adapter and comparator use them.
			ContactSearchActivity.this.contacts.clear();
			if (contacts != null) {
				ContactSearchActivity.this.contacts.addAll(contacts);
			}
			ContactSearchActivity.this.contactUsers.clear();
			if (contactUsers != null) {
				ContactSearchActivity.this.contactUsers.addAll(contactUsers);
			}
			ContactSearchActivity.this.adapter.notifyDataSetChanged();
		}

		protected void onContactsLoaded(List<Contact> result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			this.onContactsLoaded(result);
		}

	}

	/**
	 * Earlier tasks are not cancelled, so the rows shown are those of whichever task publishes
	 * last.
	 */
	private boolean startSearch(String keyword) {
		new SearchTask(keyword).execute();
		return true;
	}

	private class SearchTask extends AsyncTask<Void, List<?>, List<Contact>> {

		private String keyword;

		@Override
		protected List<Contact> doInBackground(Void... params) {
			return searchContacts(params);
		}

		public SearchTask(String keyword) {
			super();
			this.keyword = keyword;
		}

		protected List<Contact> searchContacts(Void... params) {
			// With no contacts yet, publishProgress is called with no values, and onProgressUpdate
			// then gets an empty array.
			if (ContactSearchActivity.this.contacts.isEmpty() == true) {
				publishProgress();
			} else {
				// Filters a snapshot, so the loop does not walk the shared list while the UI
				// thread may refill it.
				List<Contact> contacts = new ArrayList<>(ContactSearchActivity.this.contacts);
				List<Contact> cons = new ArrayList<>();
				for (Contact c : contacts) {
					// Case-sensitive substring match on any of five fields, with null fields
					// skipped. For example, keyword 138 keeps a contact whose number contains 138
					// even if its name does not.
					if ((c.getName() != null && c.getName().indexOf(keyword) >= 0)
							|| (c.getAvatar() != null && c.getAvatar().indexOf(keyword) >= 0)
							|| (c.getNumber() != null && c.getNumber().indexOf(keyword) >= 0)
							|| (c.getTag() != null && c.getTag().indexOf(keyword) >= 0)
							|| (c.getAddress() != null && c.getAddress().indexOf(keyword) >= 0)) {
						cons.add(c);
					}
				}
				Collections.sort(cons, new ContactFriendActivity.ContactComparator(ContactSearchActivity.this.contactUsers));
				publishProgress(cons);
			}
			// Results reach the UI only through publishProgress; onPostExecute receives this null.
			return null;
		}

		@Override
		protected void onProgressUpdate(List<?>... values) {
			super.onProgressUpdate(values);
			List<Contact> cons = values.length > 0 ? (List<Contact>) values[0] : null;
			ContactSearchActivity.this.searchResults.clear();
			// Clearing first means that no matches, or no contacts at all, empties the list
			// instead of leaving stale rows.
			if (cons != null && cons.isEmpty() == false) {
				ContactSearchActivity.this.searchResults.addAll(cons);
			}
			ContactSearchActivity.this.adapter.notifyDataSetChanged();
		}

		protected void onSearchResult(List<Contact> cons) {
			super.onPostExecute(cons);
		}

		@Override
		protected void onPostExecute(List<Contact> cons) {
			this.onSearchResult(cons);
		}
	}

}
