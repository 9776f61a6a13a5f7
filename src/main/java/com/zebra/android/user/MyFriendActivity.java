/*
 * Shows the signed-in user's friends in a pull-to-refresh list loaded through a CursorLoader, with
 * a letter bar for jumping and header rows for search, phone contacts and the about screen. In
 * normal mode, tapping a friend opens their profile and a long press offers deletion. When started
 * with the "cloudconstant_ispostmatch" extra, it works as a picker and returns the chosen User to
 * its caller through setResult. Each loader result is swapped into the adapter and then copied
 * into contactUsers, which the letter bar searches. AppEvent objects delivered through EventPoster
 * either redraw the list or restart the loader and end a pull-to-refresh.
 */
package com.zebra.android.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.AboutActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.LetterBarView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.data.session.AppEvent;
import app.data.session.ContactSyncer;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友列表
 */
public class MyFriendActivity extends ActivityBase
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        TopTitleView.OnTopTitleViewClickListener, FriendActions.ResultCallback, EventSubscriber {
    /**
     * Request code for the search screen; only a result carrying this code is passed back to this
     * activity's caller in onActivityResult.
     */
    private static final int REQUEST_SEARCH_FRIEND = 0x01;
    /**
     * Request code used by both requestPermissions calls in openContactFriends and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_CONTACTS = 123;
    private PtrClassicFrameLayout pullToRefreshLayout;
    private LetterBarView letterBar;
    private ListView listView;
    private View footerView;
    private SettingsApi currentAccount;
    private FriendListAdapter adapter = null;
    /**
     * Copy of the adapter's cursor rows as ContactUser objects, in list order, rebuilt after every
     * loader change, so index i here matches adapter row i; the letter bar relies on that to pick
     * a list position.
     */
    private List<ContactUser> contactUsers = new ArrayList<>();
    /**
     * True in picker mode: the title changes, the add button, contact header and footer are left
     * out, and a tapped friend is returned instead of opened.
     */
    private boolean isPostMatch;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_letterrefreshlist);

        currentAccount = Navigator.getSession(this);
        // Registered here and unregistered in onDestroy, so onEventMainThread is called only while
        // this activity exists.
        EventPoster.getInstance().register(this);

        isPostMatch = getIntent().getBooleanExtra("cloudconstant_ispostmatch", false);

        // The adapter starts with no cursor and must exist before initViews, which attaches it to
        // the list; rows appear once the loader delivers a cursor.
        adapter = new FriendListAdapter(this, currentAccount, null);

        initViews();

        // Loader id 0 must match the id restarted in onEventMainThread.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        // The same sync call the pull-to-refresh handler makes, run once on every create.
        ContactSyncer.syncContacts(this, currentAccount, true, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    // 搜索成功后返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on; backing out of the search leaves this screen open.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_SEARCH_FRIEND) {
                    if (data != null) {
                        // The User picked in the search screen is forwarded under the same
                        // "constant_data" key, so this activity's caller gets it as if it had been
                        // tapped here, and this screen closes.
                        User us = data.getParcelableExtra("constant_data");
                        Intent in = new Intent();
                        in.putExtra("constant_data", us);
                        setResult(RESULT_OK, in);
                        finish();
                    }
                }
                break;

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // An empty grantResults array means the request was interrupted; then neither the
                // contact screen nor the toast is shown.
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MyFriendActivity.this, ContactFriendActivity.class);
                        startActivity(intent);
                    } else {
                        ToastUtil.show(this, R.string.allow_to_accesscontact);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initViews() {
        pullToRefreshLayout = (PtrClassicFrameLayout) findView(R.id.pulltorefresh_layout);
        letterBar = (LetterBarView) findView(R.id.letter_bar);
        listView = (ListView) findView(R.id.listview);
        TopTitleView ttv = (TopTitleView) findView(R.id.title_bar);
        ttv.setTopTitleViewClickListener(this);
        if (isPostMatch) {
            ttv.setTitle(R.string.choose_contact);
        } else {
            ttv.setTitle(R.string.myfriend);

            // Only the normal list shows the right-hand button, which onTopTitleClick maps to
            // AddFriendActivity.
            ttv.setRightButtonDrawable(R.drawable.jia);
        }

        initLetterBar();

        View searchHeader = View.inflate(this, R.layout.header_search_text, null);
        searchHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFriendActivity.this, FriendSearchActivity.class);
                // In picker mode the search screen gets the same flag and is started for a result,
                // so its pick comes back through onActivityResult; otherwise it is a plain
                // navigation.
                if (isPostMatch) {
                    intent.putExtra("cloudconstant_ispostmatch", isPostMatch);
                    startActivityForResult(intent, REQUEST_SEARCH_FRIEND);
                } else {
                    startActivity(intent);
                }

            }
        });
        View addNewFans = View.inflate(this, R.layout.item_friend_header, null);
        // Both rows of the contact header share this activity's onClick, which tells them apart by
        // view id.
        addNewFans.findViewById(R.id.ll_contact).setOnClickListener(this);
        addNewFans.findViewById(R.id.ll_official).setOnClickListener(this);
        // Headers are added in order, so the search header comes first and, in normal mode, the
        // contact header second, with friend rows after them.
        listView.addHeaderView(searchHeader);
        if (!isPostMatch) {
            listView.addHeaderView(addNewFans);
            footerView = View.inflate(this, R.layout.item_circle_bottom, null);
            // The footer has null data and is not selectable, so it cannot be clicked and fails
            // the Cursor checks in the item handlers; it stays hidden until updateFooterCount
            // shows it.
            listView.addFooterView(footerView, null, false);
            footerView.setVisibility(View.GONE);
        }

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        pullToRefreshLayout.setLastUpdateTimeRelateObject(this);
        pullToRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull starts the same sync as onCreate; the spinner is stopped by
                // refreshComplete when an IntEvent reaches onEventMainThread.
                ContactSyncer.syncContacts(MyFriendActivity.this, currentAccount, true, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets the pull begin only when the list content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Callable only when isPostMatch is false, because footerView is created only in that mode;
     * both loader callbacks check this before calling.
     */
    private void updateFooterCount() {
        TextView tip = (TextView) footerView.findViewById(R.id.tip);
        // The friend_count string is filled with the adapter's count plus one; for example, 4 rows
        // give 5.
        tip.setText(getString(R.string.friend_count, adapter.getCount() + 1));
        footerView.setVisibility(View.VISIBLE);
    }

    private void refreshContactUsers() {
        if (!contactUsers.isEmpty()) {
            contactUsers.clear();
        }
        // Items that are not a Cursor are skipped, so contactUsers holds only rows the adapter
        // returns as cursors.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object object = adapter.getItem(i);
            if (object != null && object instanceof Cursor) {
                Cursor cursor = (Cursor) object;
                ContactUser contactUser = UserContactDao.readUser(cursor);
                contactUsers.add(contactUser);
            }
        }
    }

    private void initLetterBar() {
        letterBar.setOnLetterSelectListener(new LetterBarView.LetterSelectListener() {
            @Override
            public void onLetterSelected(String key) {
                // Letter taps are ignored until the list has laid out at least one child view.
                if (MyFriendActivity.this.listView.getChildCount() != 0) {
                    if (!key.equals("#")) {
                        int selection = -1;
                        int pos = 0;
                        // Linear search for the first friend, in list order, whose sort key equals
                        // the letter; for sort keys A, B, B and key "B", selection becomes 1 and
                        // setSelection gets 3.
                        for (ContactUser contactUser : contactUsers) {
                            if (key.equals(contactUser.getSortKey())) {
                                selection = pos;
                                break;
                            }
                            pos++;
                        }
                        // A letter that matches no friend leaves selection at -1, and the list
                        // does not move.
                        if (selection >= 0) {
                            try {
                                // offset by the two header views
                                listView.setSelection(selection + 2);
                            } catch (Throwable ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    } else {
                        // "#" scrolls back to the very top, headers included.
                        MyFriendActivity.this.listView.smoothScrollToPosition(0);
                    }

                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_contact) {
            openContactFriends();
        } else if (id == R.id.ll_official) {
            openAbout();
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView v, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (index == TopTitleView.ACTION_RIGHT) {
            Intent intent = new Intent(this, AddFriendActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // A BooleanEvent only redraws current rows, while an IntEvent also re-runs the query when
        // logged in and ends any pull-to-refresh; each step has its own try so one failure does
        // not skip the next.
        if (event instanceof AppEvent.BooleanEvent) {
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        } else if (event instanceof AppEvent.IntEvent) {
            if (Session.isLoggedIn(currentAccount)) {
                try {
                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            if (pullToRefreshLayout != null) {
                try {
                    pullToRefreshLayout.refreshComplete();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

        }
    }

    public void openContactFriends() {
        if (Session.isLoggedIn(currentAccount)) {
            // Below Android M permissions are granted at install time, so the contact screen opens
            // without a runtime check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent intent = new Intent(MyFriendActivity.this, ContactFriendActivity.class);
                startActivity(intent);
            } else {
                int resultCode = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (resultCode != PackageManager.PERMISSION_GRANTED) {
                    // The rationale check uses WRITE_CONTACTS while READ_CONTACTS is requested;
                    // both belong to the contacts permission group. When a rationale should be
                    // shown, an explanation dialog appears first and the permission is requested
                    // once it is confirmed.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS);
                    if (!showRationale) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                    } else {
                        AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        builder.setMessage(getString(R.string.allow_to_accesscontact));
                        builder.getDialog().setCancelVisible(false);
                        builder.setTitle("");
                        builder.setSingleButton();
                        builder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(ConfirmDialog dlg) {
                                dlg.dismiss();
                                ActivityCompat.requestPermissions(MyFriendActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                            }
                        });
                        builder.show();
                    }
                } else {
                    Intent intent = new Intent(MyFriendActivity.this, ContactFriendActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            // A signed-out user is sent to registration instead of the contact screen.
            RegisterActivity.startRegister(MyFriendActivity.this);
        }
    }

    private void openAbout() {
        Intent in = new Intent(this, AboutActivity.class);
        startActivity(in);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition counts header views, so the position maps straight to the clicked
        // item; headers and footer carry null data and fail the Cursor check.
        Object object = parent.getItemAtPosition(position);
        if (object != null && object instanceof Cursor) {
            Cursor cursor = (Cursor) object;
            ContactUser contactUser = UserContactDao.readUser(cursor);
            // In picker mode the friend's User goes back to the caller under "constant_data";
            // otherwise relation is set to 0 on this local object and the profile screen opens.
            if (isPostMatch) {
                Intent intent = new Intent();
                intent.putExtra("constant_data", contactUser.getUser());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                contactUser.setRelation(0);
                Navigator.startUserInfoWithUser(this, contactUser.getUser());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        // Returns true only for friend rows, consuming the long press there; headers and footer
        // return false.
        boolean handle = false;
        if (object != null && object instanceof Cursor) {
            handle = true;
            Cursor cursor = (Cursor) object;
            // The pressed row's USERID value is what the delete task is given once the user
            // confirms.
            String userId = cursor.getString(cursor.getColumnIndex("USERID"));
            confirmDeleteFriend(userId);
        }
        return handle;
    }

    private void confirmDeleteFriend(final String userId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setMessage(getString(R.string.del_tip));
        builder.show();
        builder.setTitle("");
        builder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dlg) {
                dlg.dismiss();
                // The delete task runs only after confirmation, with this activity as its result
                // callback, so its outcome arrives in onResult.
                FriendActions.DeleteFriendTask deleteFriendTask = new FriendActions.DeleteFriendTask(MyFriendActivity.this, currentAccount, userId, MyFriendActivity.this);
                deleteFriendTask.execute();
            }
        });

    }

    /**
     * Raw-typed callbacks, so onLoadFinished receives an Object and casts it to Cursor before
     * handing it on.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            onCursorLoaded(loader, cursor);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // With no signed-in user id, no loader is built and null is returned.
            String userId = Session.getUserId(currentAccount);
            CursorLoader loader = null;
            if (userId != null) {
                // Selects UserContactDao.COLUMNS from rows whose IDENTITY equals "0", ordered by
                // SPELLKEY ignoring case.
                loader = new CursorLoader(MyFriendActivity.this, UserContactDao.getContentUri(MyFriendActivity.this, userId),
                        UserContactDao.COLUMNS,
                        "IDENTITY = ?",
                        new String[]{String.valueOf(0)},
                        "SPELLKEY COLLATE NOCASE");
            }
            return loader;
        }

        public void onCursorLoaded(Loader<Cursor> loader,
                                   Cursor cursor) {
            // The cursor is swapped in first so the footer count and contactUsers below read the
            // new rows.
            adapter.swapCursor(cursor);
            if (!isPostMatch) {
                updateFooterCount();
            }
            refreshContactUsers();
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // On reset the adapter drops its cursor, and contactUsers is rebuilt from the emptied
            // adapter.
            adapter.swapCursor(null);
            if (!isPostMatch) {
                updateFooterCount();
            }
            refreshContactUsers();
        }

    };

    /**
     * Required by FriendActions.ResultCallback for the delete task; the outcome is not acted on
     * here.
     */
    @Override
    public void onResult(String userId, boolean resultFlag) {
    }


}
