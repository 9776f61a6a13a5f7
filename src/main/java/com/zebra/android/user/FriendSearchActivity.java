/*
 * Searches the signed-in user's stored contacts for a typed keyword and lists the matching rows. A
 * search starts from the keyboard's search action and runs through loader 0. onCreateLoader builds
 * a LIKE query, and applyCursor swaps the resulting cursor into the adapter and shows or hides the
 * empty view. Tapping a row either hands the user back to the caller, when the launch intent sets
 * the post-match flag, or opens that user's profile. Long-pressing a row asks for confirmation and
 * then deletes that friend. The last keyword is saved with the instance state, so the same search
 * is reattached after the activity is recreated.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * description：搜索好友
 */

public class FriendSearchActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView
        .OnItemLongClickListener, FriendActions.ResultCallback {


    private EditText searchInput;
    private ListView resultList;
    private CursorAdapter searchAdapter = null;
    /**
     * Last submitted search text, and null until the first search. onSaveInstanceState saves it,
     * and onCreate uses it to reattach loader 0 after recreation.
     */
    private String keyword;
    /**
     * Read from the launch intent and false by default. When true, tapping a result ends the
     * activity and returns that user instead of opening the profile.
     */
    private boolean isPostMatch = false;
    private ImageView clearButton;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Created in onCreate from the saved state and attached to the refresh layout in initViews.
     * The loader callbacks switch it between the list and the empty view.
     */
    private LoadingView emptyLayoutHelper;
    private SettingsApi account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        account = Navigator.getSession(this);
        isPostMatch = getIntent().getBooleanExtra("cloudconstant_ispostmatch", false);
        // Must exist before initViews, which attaches it to the layout.
        emptyLayoutHelper = new LoadingView(this, savedInstanceState);
        initViews();
        // The adapter starts with no cursor; the loader swaps one in when a query finishes.
        searchAdapter = new FriendListAdapter(this, account, null);
        resultList.setAdapter(searchAdapter);
        if (savedInstanceState != null) {
            keyword = savedInstanceState.getString("state_name");
        } else {
            // A fresh start has no search yet, so the loading view is hidden. On recreation, the
            // state restored by LoadingView is kept instead.
            emptyLayoutHelper.hide();
        }
        if (keyword != null) {
            searchInput.setTag(keyword);
            Bundle bundle = new Bundle();
            bundle.putString("constant_data", keyword);
            // initLoader reconnects to loader 0 if the LoaderManager kept it across recreation.
            // Otherwise it creates a new loader with the restored keyword.
            getSupportLoaderManager().initLoader(0, bundle, loaderCallbacks);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        emptyLayoutHelper.saveState(outState);
        if (keyword != null) {
            outState.putString("state_name", keyword);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * description：对控件管理
     */

    private void initViews() {
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.iv_delete);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) findView(R.id.et_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(searchInput.getText().toString());
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text. INVISIBLE rather than GONE
                // keeps its space, so the input field does not shift.
                if (searchInput.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        resultList = (ListView) findViewById(R.id.listview);
        resultList.setOnItemClickListener(this);
        resultList.setOnItemLongClickListener(this);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
        emptyLayoutHelper.attachById(refreshLayout, R.id.empty_layout);
        // checkCanDoRefresh always returns false, so a pull gesture never starts a refresh and
        // onRefreshBegin stays empty.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }
        });
    }

    private void submitSearch(String userPlace) {
        // Empty or null text only shows a prompt toast and starts no query.
        if (TextUtils.isEmpty(userPlace)) {
            ToastUtil.showToast(this, R.string.request_search_text);
        } else {
            ToastUtil.hideSoftInput(this, searchInput);
            keyword = userPlace;
            Bundle bundle = new Bundle();
            bundle.putString("constant_data", keyword);
            try {
                // An existing loader must be restarted, because initLoader would reuse it and
                // ignore the new keyword in the bundle.
                Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
                if (loader != null) {
                    getSupportLoaderManager().restartLoader(0, bundle, loaderCallbacks);
                } else {
                    getSupportLoaderManager().initLoader(0, bundle, loaderCallbacks);
                }
            } catch (Throwable e) {
                // A failure here is only printed, and the list keeps its previous results.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A cursor adapter returns its cursor moved to the tapped row, so readUser reads that row.
        Object object = parent.getItemAtPosition(position);
        if (object != null && object instanceof Cursor) {
            ContactUser contact = UserContactDao.readUser((Cursor) object);
            if (isPostMatch) {
                Intent data = new Intent();
                data.putExtra("constant_data", contact.getUser());
                setResult(RESULT_OK, data);
                finish();
            } else {
                contact.setRelation(0);
                Navigator.startUserInfoWithUser(this, contact.getUser());
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancle) {
            ToastUtil.hideSoftInput(this, searchInput);
            finish();

        } else if (id == R.id.iv_delete) {
            searchInput.setText("");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        // Only cursor rows get the delete prompt, and returning true consumes the press so no
        // click follows it.
        if (object != null && object instanceof Cursor) {
            // Reads the USERID column of the pressed row as text.
            String userId = ((Cursor) object).getString(((Cursor) object).getColumnIndex("USERID"));
            showDeleteConfirm(userId);
            return true;
        }
        return false;
    }

    private void showDeleteConfirm(final String userId) {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.del_tip));
        dialogBuilder.show();
        dialogBuilder.setTitle("");
        // The delete task runs only after confirmation, with this activity as its callback, so its
        // outcome reaches onResult.
        dialogBuilder.build().setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                new FriendActions.DeleteFriendTask(FriendSearchActivity.this, account, userId, FriendSearchActivity.this).execute();
            }
        });
    }

    @Override
    public void onResult(String message, boolean value) {

    }


    /**
     * Every query in this screen uses loader id 0 with these callbacks.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            applyCursor(loader, cursor);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
            CursorLoader loader = null;
            String userId = Session.getUserId(account);
            // Without a signed-in user id or arguments, no loader is created and null is returned.
            if (userId != null && arguments != null) {
                String keyword = arguments.getString("constant_data");
                // Wraps the keyword for a substring match. For example, "li" becomes "%li%" and
                // matches "Alice" or "Oliver".
                keyword = "%" + keyword + "%";
                // Bound in order: "0" to IDENTITY, then the same pattern to each of the four LIKE
                // columns.
                String[] selectionArgs = {String.valueOf(0), keyword, keyword, keyword, keyword};
                // Queries the contact table for this user's id. Matches are sorted by SPELLKEY,
                // ignoring case.
                loader = new CursorLoader(FriendSearchActivity.this, UserContactDao.getContentUri(FriendSearchActivity
                        .this, userId), UserContactDao.COLUMNS, "IDENTITY = ? AND (USERID LIKE ? OR USERNAME LIKE ?  OR REMARK " +
                        "LIKE ?  OR PHONENUMBER LIKE ?)", selectionArgs, "SPELLKEY COLLATE NOCASE");
            }
            return loader;

        }

        public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
            searchAdapter.swapCursor(cursor);
            // The empty view shows only when the query returns zero rows. For example, a keyword
            // matching no column gives count 0 and the empty view.
            emptyLayoutHelper.showEmpty(cursor.getCount() == 0);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor from the adapter first means the list no longer reads a cursor
            // the loader is about to release. The empty view is hidden as well.
            searchAdapter.swapCursor(null);
            emptyLayoutHelper.showEmpty(false);
        }
    };
}
