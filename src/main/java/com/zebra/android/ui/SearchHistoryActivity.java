/*
 * Shows the current account's recent search keywords and turns a tapped or typed keyword into a
 * search. HistoryLoadTask reads the history on a background executor into the list behind an
 * ArrayAdapter. The clear button runs the same task with clearFirst, so the history is deleted and
 * then read again. fromResult, set when the screen is started for a result, decides which history
 * type is read (1 instead of 0). It also decides whether a chosen keyword goes back to the caller
 * or opens SearchCompositeActivity.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.data.HistoryStore;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryActivity extends ActivityBase implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static void startSearchHistory(Activity activity) {
        Intent intent = new Intent(activity, SearchHistoryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The flag makes the screen hand the chosen keyword back under "constant_key" with RESULT_OK
     * instead of starting a combined search.
     */
    public static void startSearchHistoryForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchHistoryActivity.class);
        intent.putExtra("contant_flag", true);
        activity.startActivityForResult(intent, requestCode);
    }

    private SettingsApi account;
    private boolean fromResult;

    private ListView listView;
    private TextView loadingTips;
    /**
     * Backing list of the ArrayAdapter; showHistory refills it in place so the adapter keeps
     * reading the same object.
     */
    private final List<String> history = new ArrayList<String>();

    private BaseAdapter historyAdapter;

    private EditText searchEdit;
    private ImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.account = Navigator.getSession(this);
        setContentView(R.layout.layout_search_history);
        fromResult = getIntent().getBooleanExtra("contant_flag", false);
        // initViews() already calls loadHistory, so the history is queried twice on creation.
        initViews();
        loadHistory();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listview);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.iv_delete);
        clearButton.setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.et_search);
        // Only the for-result mode changes the hint; otherwise the layout's hint stays.
        if (fromResult) {
            searchEdit.setHint(R.string.search_movement_hint);
        }

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView paramTextView,
                    int actionId, KeyEvent paramKeyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Here the text is trimmed, so input of only spaces counts as empty and only
                    // shows the toast.
                    submitSearch(searchEdit.getText().toString().trim());
                    return false;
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
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The empty view shows the tips text without its spinner, and only while the list has no
        // rows: first the loading text, then the empty text once a load finishes.
        View emptyView = findViewById(R.id.empty_layout);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        emptyView.findViewById(R.id.comm_iv_loading)
                .setVisibility(View.GONE);
        loadingTips = (TextView) emptyView.findViewById(R.id.comm_tv_loading_tips);
        historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, history);
        listView.setAdapter(historyAdapter);
        loadingTips.setText(R.string.common_loading);
        loadHistory();
    }

    private void loadHistory() {
        HistoryLoadTask task = new HistoryLoadTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            task.execute();
        }
    }

    private void clearHistory() {
        HistoryLoadTask task = new HistoryLoadTask(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            task.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Choosing a row works like submitting that keyword, without the empty check.
        String key = (String) parent.getItemAtPosition(position);
        if (fromResult) {
            Intent intent = new Intent();
            intent.putExtra("constant_key", key);
            setResult(RESULT_OK, intent);
        } else {
            SearchCompositeActivity.start(this, key);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clear:
            clearHistory();
            break;
        case R.id.tv_cancle:
            searchEdit.setText("");
            ToastUtil.hideKeyboard(this, searchEdit);
            finish();
            break;
        case R.id.iv_delete:
            searchEdit.setText("");
            break;
        default:
            break;
        }
    }

    private void submitSearch(String key) {
        if (TextUtils.isEmpty(key)) {
            ToastUtil.show(this, R.string.request_search_text);
        } else {
            ToastUtil.hideKeyboard(this, searchEdit);
            if (fromResult) {
                Intent intent = new Intent();
                intent.putExtra("constant_key", key);
                setResult(RESULT_OK, intent);
            } else {
                SearchCompositeActivity.start(this, key);
            }
            finish();
        }
    }

    private void showHistory(List<String> history) {
        this.history.clear();
        this.history.addAll(history);
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it reads account and fromResult from the activity; with clearFirst set it
     * deletes the current type's history before querying.
     */
    class HistoryLoadTask extends BaseTask<Void, Void, List<String>> {
        /**
         * At most this many keywords are requested from HistoryStore.
         */
        private static final int PAGE_SIZE = 15;

        private boolean clearFirst;

        public HistoryLoadTask() {
            this(false);
        }

        public HistoryLoadTask(boolean clearFirst) {
            super(SearchHistoryActivity.this, null, clearFirst);
            this.clearFirst = clearFirst;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            String userId = Session.getUserId(account);
            // Type 1 belongs to the for-result mode and 0 to the keywords SearchCompositeActivity
            // saves, so each mode lists and clears only its own history.
            int type = fromResult ? 1 : 0;

            if (clearFirst) {
                HistoryStore.clearSearchHistory(SearchHistoryActivity.this, userId, type);
            }

            List<String> history = HistoryStore.querySearchKeywords(SearchHistoryActivity.this,
                    userId, PAGE_SIZE, type);
            return history;
        }

        @Override
        protected void onPostExecute(List<String> history) {
            super.onPostExecute(history);
            // A cancelled task leaves the list and tips as they are; a null history keeps the old
            // rows, but the tips still switch to the empty text.
            if (isCancelled()) {
                return;
            }
            if (history != null) {
                showHistory(history);
            }
            loadingTips.setText(R.string.common_loading_empty);
        }
    }

}
