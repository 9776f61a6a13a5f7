/*
 * Collects a keyword, an optional sports type and an optional match state, and opens
 * MatchSearchListActivity with them. Type and state come from action sheets filled from local
 * data, survive recreation through saved state, and are redrawn by their refresh methods after
 * each pick. A search starts from the button or the keyboard's search action and needs at least
 * one criterion. A background task refreshes the locally stored types and states for later
 * dialogs.
 */
package com.zebra.android.match;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.dialog.ActionSheet;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.List;

public class MatchSearchActivity extends ActivityBase implements View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {
    private EditText keywordEdit;
    private ImageTextItemView matchTypeItem;
    private ImageTextItemView matchStatusItem;

    /**
     * Null for either selection means no filter and is shown as "unlimit".
     */
    private MatchSportsType sportsType;
    private MatchState matchState;

    private TopTitleView titleBar;
    private SettingsApi session;

    private ImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_search);
        session = Navigator.getSession(this);

        // Only the two selections are restored here; onSaveInstanceState writes just those two
        // keys.
        if (savedInstanceState != null) {
            sportsType = savedInstanceState.getParcelable("state_data");
            matchState = savedInstanceState.getParcelable("state_data2");
        }
        initViews();

        // Runs on a pool thread, so the dialogs may still show the data that was stored before
        // this sync finishes.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                syncUserData();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sportsType != null) {
            outState.putParcelable("state_data", sportsType);
        }
        if (matchState != null) {
            outState.putParcelable("state_data2", matchState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitle(getString(R.string.match_search));

        matchTypeItem = (ImageTextItemView) findViewById(R.id.it_iv_match_type);
        matchStatusItem = (ImageTextItemView) findViewById(R.id.it_iv_match_status);

        matchTypeItem.setOnClickListener(this);
        matchStatusItem.setOnClickListener(this);

        clearButton = (ImageView) findViewById(R.id.iv_delete);
        clearButton.setOnClickListener(this);

        Button searchBtn = (Button) findViewById(R.id.bt_search);
        searchBtn.setOnClickListener(this);

        keywordEdit = (EditText) findView(R.id.et_search);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after doSearch.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                }
                return false;
            }
        });
        keywordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while there is text; INVISIBLE keeps its space so
                // the layout does not shift.
                if (keywordEdit.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

        });

        // Draws the initial row text from any restored selections.
        refreshSportsType();
        refreshMatchState();
    }

    private void refreshSportsType() {
        if (sportsType == null) {
            matchTypeItem.setRightText(getString(R.string.unlimit));
        } else {
            matchTypeItem.setRightText(sportsType.getSportsName());
        }
    }

    private void refreshMatchState() {
        if (matchState == null) {
            matchStatusItem.setRightText(getString(R.string.unlimit));
        } else {
            matchStatusItem.setRightText(matchState.getStateName());
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.it_iv_match_type) { // 对战类型
            showSportsTypeDialog();
        } else if (id == R.id.it_iv_match_status) { // 比赛状态
            showMatchStateDialog();
        } else if (id == R.id.bt_search) {
            doSearch();
        } else if (id == R.id.iv_delete) {
            // Clearing the text fires afterTextChanged, which hides the clear icon again.
            keywordEdit.setText("");
        }
    }

    /**
     * The keyword is trimmed, so input of only spaces counts as empty. The search is refused only
     * when keyword, type and state are all empty; otherwise an empty keyword or null filters are
     * passed on. This screen stays open, so going back returns to it.
     */
    private void doSearch() {
        String keyword = keywordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword) && sportsType == null && matchState == null) {
            ToastUtil.showToast(this, R.string.request_search_text);
            return;
        }

        MatchSearchListActivity.start(this, keyword, sportsType, matchState);
    }

    /**
     * showItems gets the "unlimit" label as an extra argument, and a negative pos clears the type
     * back to unlimited; an empty or null list shows no sheet.
     */
    private void showSportsTypeDialog() {
        List<MatchSportsType> list = MatchDataAccess.getAllBattleTypes(this);
        if (list != null && !list.isEmpty()) {
            int len = list.size();
            String[] items = new String[len];
            for (int i = 0; i < len; i++) {
                items[i] = list.get(i).getSportsName();
            }
            ActionSheet sheet = new ActionSheet(this);
            sheet.setItems(list);
            ActionSheet.OnItemSelectListener itemSelectListener = new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect(View v, int pos, String title, Object data) {
                    if (pos < 0) {
                        sportsType = null;
                    } else {
                        @SuppressWarnings("unchecked")
                        List<MatchSportsType> l = (List<MatchSportsType>) data;
                        sportsType = l.get(pos);
                    }
                    refreshSportsType();
                }
            };
            sheet.setOnItemSelectListener(itemSelectListener);
            sheet.showItems(items, null, getString(R.string.unlimit));
        }
    }

    /**
     * Same pattern as the type dialog: labels and data come from one list so pos indexes both, and
     * a negative pos clears the state.
     */
    private void showMatchStateDialog() {
        List<MatchState> list = MatchDataAccess.getAllMatchStates(this);
        if (list != null && !list.isEmpty()) {
            int len = list.size();
            String[] items = new String[len];
            for (int i = 0; i < len; i++) {
                items[i] = list.get(i).getStateName();
            }
            ActionSheet sheet = new ActionSheet(this);
            sheet.setItems(list);
            ActionSheet.OnItemSelectListener itemSelectListener = new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect(View v, int pos, String title, Object data) {
                    if (pos < 0) {
                        matchState = null;
                    } else {
                        @SuppressWarnings("unchecked")
                        List<MatchState> l = (List<MatchState>) data;
                        matchState = l.get(pos);
                    }
                    refreshMatchState();
                }
            };
            sheet.setOnItemSelectListener(itemSelectListener);
            sheet.showItems(items, null, getString(R.string.unlimit));
        }
    }

    /**
     * Only a non-null successful result overwrites the stored types and states; otherwise local
     * data is left as it was.
     */
    private void syncUserData() {
        ApiResult ret = BattleApi.getBattleTypesCached(self);
        if (ret != null && ret.isSuccess()) {
            MatchFilter filter = (MatchFilter) ret.getData();
            MatchDataAccess.saveBattleTypes(self, filter.getSportsTypes());
            MatchDataAccess.saveMatchStates(self, filter.getStates());
        }
    }

    /**
     * Hides the soft keyboard for the keyword field before finishing; any other index is ignored.
     */
    @Override
    public void onTopTitleClick(TopTitleView titleView, View v, int index) {
        // index 0 is the back button
        if (index == 0) {
            ToastUtil.hideKeyboard(MatchSearchActivity.this, keywordEdit);
            finish();
        }
    }
}
