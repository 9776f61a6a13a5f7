/*
 * Shows a searchable list of international dialing codes and returns the picked code to the
 * caller. A background task loads all codes from InternationalCodeDb into allCodes, sorting them
 * by English name only under Language.EN. Typing, the keyboard search action and load completion
 * all call filterCodes, which rebuilds filteredCodes in place and notifies the adapter that reads
 * that same list. A letter bar scrolls to the first filtered entry whose initial matches, using
 * getEnFirst under Language.EN and getFirstAbb otherwise. Tapping a row sets RESULT_OK with the
 * code under EXTRA_CODE and finishes.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.data.InternationalCode;
import com.zebra.android.data.InternationalCodeDb;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.LetterBarView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Language;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InternationalCodeActivity extends ActivityBase implements TextWatcher, AdapterView.OnItemClickListener,
		TopTitleView.OnTopTitleViewClickListener {

	/**
	 * Result extra key; the value is the code as plain decimal text without the "+" shown in rows,
	 * e.g. "86".
	 */
	public static final String EXTRA_CODE = "EXTRA_CODE";

	private ListView listView;
	private EditText searchEdit;
	private LetterBarView letterBar;
	private TopTitleView titleBar;

	/**
	 * Full data set, replaced only by onCodesLoaded or by restored instance state; filterCodes
	 * reads it but never changes it.
	 */
	private final List<InternationalCode> allCodes = new ArrayList<InternationalCode>();
	/**
	 * The adapter holds this exact list object, so it must only be changed in place (clear/add);
	 * reassigning the field would leave the adapter showing the old list.
	 */
	private final List<InternationalCode> filteredCodes = new ArrayList<InternationalCode>();

	private CodeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_letterlist);

		if (null != savedInstanceState) {
			// Both lists are restored separately, so the visible filtered subset survives
			// recreation along with the full set.
			ArrayList<InternationalCode> listData = savedInstanceState.getParcelableArrayList("state_listdata");
			if (null != listData) {
				allCodes.addAll(listData);
			}

			ArrayList<InternationalCode> listData1 = savedInstanceState.getParcelableArrayList("state_listdata1");
			if (null != listData1) {
				filteredCodes.addAll(listData1);
			}
		}

		// The adapter must exist before initViews(), because initSearchHeader attaches it to the list.
		adapter = new CodeAdapter(this, filteredCodes);

		initViews();

		// onSaveInstanceState skips empty lists, so a restore with nothing loaded yet arrives here
		// with allCodes empty and triggers a fresh load.
		if (null == savedInstanceState || allCodes.isEmpty()) {
			new LoadCodesTask().execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!allCodes.isEmpty()) {
			// The cast holds because both fields are created as ArrayList and are final.
			outState.putParcelableArrayList("state_listdata", (ArrayList<InternationalCode>) allCodes);
		}

		if (!filteredCodes.isEmpty()) {
			outState.putParcelableArrayList("state_listdata1", (ArrayList<InternationalCode>) filteredCodes);
		}
	}

	private void initViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		titleBar.setTitle(getString(R.string.choose_international_code));

		listView = (ListView) findView(R.id.listview);
		letterBar = (LetterBarView) findView(R.id.letter_bar);

		initSearchHeader();
		initLetterBar();
	}

	private void initSearchHeader() {
		View header = LayoutInflater.from(this).inflate(R.layout.header_search, null);
		searchEdit = (EditText) header.findViewById(R.id.et_search);
		searchEdit.addTextChangedListener(this);
		// The search header takes list position 0, ahead of every adapter row.
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// afterTextChanged has already filtered on the same text, so this re-runs an
				// identical filter; returning false leaves the default editor action handling in
				// place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					filterCodes(searchEdit.getText().toString());
				}
				return false;
			}
		});
	}

	private void initLetterBar() {
		letterBar.setOnLetterSelectListener(new LetterBarView.LetterSelectListener() {
			@Override
			public void onLetterSelected(String letter) {
				// Scans filteredCodes from the top and stops at the first entry whose initial
				// equals the tapped letter; if none matches, the list does not move.
				if (filteredCodes.size() > 0) {
					int selection = -1;
					if (!letter.equals("#")) {
						int position = 0;
						for (InternationalCode item : filteredCodes) {
							if (Language.fromContext(InternationalCodeActivity.this) == Language.EN) {
								if (item.getEnFirst() == letter.charAt(0)) {
									selection = position;
									break;
								}
							} else {
								if (item.getFirstAbb() == letter.charAt(0)) {
									selection = position;
									break;
								}
							}
							position++;
						}
						if (selection >= 0) {
							listView.setSelection(selection);
						}
					} else {
						// "#" always scrolls to position 0, the search header.
						listView.setSelection(0);
					}
				}
			}
		});
	}

	@Override
	public void onTopTitleClick(TopTitleView view, View button, int index) {
		if (index == TopTitleView.ACTION_LEFT) {
			// Hides the soft keyboard before leaving so it does not stay open over the previous
			// screen.
			ToastUtil.hideKeyboard(this, searchEdit);
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, so filtering happens on the UI thread once per keystroke.
		filterCodes(s.toString());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// getItemAtPosition accounts for the header view; tapping the header yields null and is
		// ignored by the check below.
		InternationalCode item = (InternationalCode) adapterView.getItemAtPosition(position);
		if (null != item) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CODE, String.valueOf(item.getCode()));
			setResult(Activity.RESULT_OK, intent);

			ToastUtil.hideKeyboard(this, searchEdit);
			finish();
		}
	}

	private void filterCodes(String key) {
		filteredCodes.clear();
		// An empty key restores the full list. Otherwise an item is kept if its Chinese name or
		// its decimal code contains the key, case-sensitively; e.g. key "8" keeps codes 86 and
		// 852. The else-if adds each item at most once.
		if (TextUtils.isEmpty(key)) {
			filteredCodes.addAll(allCodes);
		} else {
			for (InternationalCode item : allCodes) {
				if (item.getCnName().contains(key)) {
					filteredCodes.add(item);
				} else if (String.valueOf(item.getCode()).contains(key)) {
					filteredCodes.add(item);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class LoadCodesTask extends AsyncTask<Void, Void, List<InternationalCode>> {

		/**
		 * Runs on the background thread and only reads the database and sorts; it does not touch
		 * the activity's lists.
		 */
		protected List<InternationalCode> loadCodes(Void... args) {
			List<InternationalCode> allItems = InternationalCodeDb.getAll(InternationalCodeActivity.this);
			if (null != allItems && !allItems.isEmpty()) {
				if (Language.fromContext(InternationalCodeActivity.this) == Language.EN) {
					for (InternationalCode code : allItems) {
					}
					// Other languages keep the order returned by InternationalCodeDb.
					Collections.sort(allItems, new NameComparator());
				}
			}
			return allItems;
		}

		/**
		 * Runs on the UI thread. A null result leaves the current lists as they are.
		 */
		protected void onCodesLoaded(List<InternationalCode> result) {
			super.onPostExecute(result);
			if (null != result) {
				allCodes.clear();
				allCodes.addAll(result);
				// Re-applies whatever is already in the search box, so text typed while loading
				// still filters the new data.
				filterCodes(searchEdit.getText().toString());
			}
		}

		@Override
		protected List<InternationalCode> doInBackground(Void... args) {
			return loadCodes(args);
		}

		@Override
		protected void onPostExecute(List<InternationalCode> result) {
			onCodesLoaded(result);
		}
	}

	/**
	 * Caches row child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class CodeViewHolder {

		TextView nameView;
		TextView letterView;
		TextView codeView;
		RelativeLayout rowLayout;

		public CodeViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.tv_name);
			letterView = (TextView) view.findViewById(R.id.tv_letter);
			codeView = (TextView) view.findViewById(R.id.tv_code);
			rowLayout = (RelativeLayout) view.findViewById(R.id.rl_internationalCode);
		}
	}

	private static class CodeAdapter extends BaseAdapter {
		private final List<InternationalCode> codes;
		private final Activity activity;

		public CodeAdapter(Activity act, List<InternationalCode> list) {
			codes = list;
			activity = act;
		}

		@Override
		public int getCount() {
			// Reads the shared filteredCodes list live, so counts change as soon as filterCodes
			// edits it.
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CodeViewHolder holder = null;
			// A null convertView means a fresh row whose holder must be created and attached; a
			// recycled row already carries its holder.
			if (null == convertView) {
				convertView = View.inflate(activity, R.layout.item_international_code, null);
				holder = new CodeViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CodeViewHolder) convertView.getTag();
			}
			bindView(holder, position);
			return convertView;
		}

		private void bindView(CodeViewHolder holder, int position) {
			InternationalCode item = codes.get(position);

			// Shows the name for the current language: TW name, EN name, or Chinese name for
			// anything else.
			if (Language.fromContext(activity) == Language.TW) {
				holder.nameView.setText(item.getTwName());
			} else if (Language.fromContext(activity) == Language.EN) {
				holder.nameView.setText(item.getEnName());
			} else {
				holder.nameView.setText(item.getCnName());
			}
			holder.codeView.setText("+" + String.valueOf(item.getCode()));

			if (Language.fromContext(activity) == Language.EN) {
				holder.letterView.setText(String.valueOf(item.getEnFirst()));
			} else {
				holder.letterView.setText(String.valueOf(item.getFirstAbb()));
			}

			// The letter heading shows only on the first row of each run of equal initials; e.g.
			// initials A, A, B show it on rows 0 and 2. Correct grouping therefore needs rows with
			// the same initial to sit next to each other.
			if (0 == position) {
				holder.letterView.setVisibility(View.VISIBLE);
			} else {
				InternationalCode prevItem = codes.get(position - 1);
				if (Language.fromContext(activity) == Language.EN) {
					if (prevItem.getEnFirst() == item.getEnFirst()) {
						holder.letterView.setVisibility(View.GONE);
					} else {
						holder.letterView.setVisibility(View.VISIBLE);
					}
				} else {
					if (prevItem.getFirstAbb() == item.getFirstAbb()) {
						holder.letterView.setVisibility(View.GONE);
					} else {
						holder.letterView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Orders by English name with String.compareTo, which compares UTF-16 code units
	 * case-sensitively, so every uppercase name sorts before any lowercase one.
	 */
	private static class NameComparator implements Comparator<InternationalCode> {
		@Override
		public int compare(InternationalCode c1, InternationalCode c2) {
			return compareByName(c1, c2);
		}

		public int compareByName(InternationalCode c1, InternationalCode c2) {
			return c1.getEnName().compareTo(c2.getEnName());
		}
	}
}
