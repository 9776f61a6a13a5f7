/*
 * Lists the signed-in user's stored activity notifications, newest first, and lets the user open
 * one, delete one or delete them all. onCreate stops for a signed-out user; otherwise it creates
 * the adapter with no cursor and starts loader 0, whose callbacks query MessageDao's URI for this
 * user and pass each cursor to the adapter. Deletes run on ThreadPools, off the main thread. A tap
 * parses the row's JSON content and either shows a blocked-movement alert or opens the movement.
 */
package com.zebra.android.movement;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.ConfirmDialog;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;

import com.zebra.android.bo.Movement;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.MessageDao;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.NotificationActivityBase;
import com.zebra.paoyou.R;

import org.json.JSONObject;

public class MovementNotificationActivity extends NotificationActivityBase implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TopTitleView.OnTopTitleViewClickListener {

    private static final String TAG = MovementNotificationActivity.class.getName();

    /**
     * Columns read from the message store; _id is read on long click and CONTENT is parsed on tap.
     */
    private static final String[] PROJECTION = new String[]{"SENDER", "CONTENT", "SENDERNAME", "RECEIVER",
            "MESSAGETIME", "_id"};

    private TopTitleView titleBar;
    private ListView listView;
    private CircleNotificationAdapter adapter;
    private SettingsApi account;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        account = Navigator.getSession(this);
        // Returning right after finish skips the adapter and loader setup, which both need a
        // signed-in user id.
        if (!Session.isLoggedIn(account)) {
            finish();
            return;
        }

        // 初始化视图
        adapter = new CircleNotificationAdapter(this, account, null);
        // initViews hands the adapter to the list view, so the adapter must already exist.
        initViews();

        // initLoader with id 0 reuses an existing loader of that id where LoaderManager keeps one,
        // instead of always querying again.
        this.getSupportLoaderManager().initLoader(0, null, this.loaderCallbacks);
    }

    private void initViews() {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setRightButtonDrawable(R.drawable.dian);
        titleBar.setTitle(getString(R.string.activity_message));
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void requestSignIn(String userId) {
        MessageDao.clearUnreadCount(this, userId);
    }


    /**
     * Initialised before onCreate runs, but account is read only in onCreateLoader, after onCreate
     * has set it.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The URI is built from the user id, so the query covers only the current user's
            // messages.
            Uri uri = MessageDao.getMessageUri(MovementNotificationActivity.this, Session.getUserId(account));
            // Null selection and arguments return every row at that URI; MESSAGETIME DESC puts the
            // newest first.
            CursorLoader loader = new CursorLoader(MovementNotificationActivity.this, uri, PROJECTION, null, null,
                    "MESSAGETIME DESC ");
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            swapCursor(loader, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Takes the cursor away from the adapter when the loader is reset, so the adapter
            // stops reading a cursor the loader no longer provides.
            adapter.changeCursor(null);
        }

        public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
            adapter.changeCursor(cursor);
        }
    };

    @Override
    public void onTopTitleClick(TopTitleView view, View widget, int index) {
        // The left action closes the screen; the right action offers deleting all messages.
        switch (index) {
            case TopTitleView.ACTION_LEFT:
                finish();
                break;
            case TopTitleView.ACTION_RIGHT:
                ActionSheet actionSheet = new ActionSheet(this);
                actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onSheetItemClick(View widget) {
                        // Only the bt_one item deletes; any other item of the sheet does nothing.
                        if (widget.getId() == R.id.bt_one) {
                            ThreadPools.execute(new Runnable() {
                                @Override
                                public void run() {
                                	MessageDao.clearMessages(MovementNotificationActivity.this, Session.getUserId(account));
                                }
                            });
                        }
                    }
                });
                actionSheet.show(getString(R.string.delete_all));
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        // Rows that are not Cursors are ignored, yet the long press is still consumed below.
        if (object instanceof Cursor) {
            final Cursor cursor = (Cursor) object;
            // The row id is read now because the sheet's listener runs later, when the cursor may
            // point at another row.
            final String messageId = cursor.getString(cursor.getColumnIndex("_id"));
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onSheetItemClick(View widget) {
                    if (widget.getId() == R.id.bt_one) {
                        ThreadPools.execute(new Runnable() {
                            @Override
                            public void run() {
                            	MessageDao.deleteMessage(MovementNotificationActivity.this, Session.getUserId(account), messageId);
                                // The remaining count is read from the store, since the adapter
                                // only changes when the loader reloads.
                                Cursor remaining = getContentResolver().query(MessageDao.getMessageUri(MovementNotificationActivity.this, Session.getUserId(account)), new String[]{"_id"}, null, null, null);
                                // A null query result skips the follow-up cleanup.
                                if (remaining != null) {
                                    try {
                                        // When no messages are left at this user's message URI,
                                        // the rows with MESSAGETYPE 'activity' are also deleted
                                        // from ChatMessageStore for the same user.
                                        if(remaining.getCount() == 0){
                                        	 Uri uri = ChatMessageStore.getMessageUri(MovementNotificationActivity.this, Session.getUserId(account));
                                        	 getContentResolver().delete(uri, "MESSAGETYPE ='activity'", null);
                                        }
                                    } finally {
                                        // Closed in finally so the cursor is released even if the
                                        // count check or the delete throws.
                                        remaining.close();
                                    }
                                }
                            }
                        });
                    }
                }
            });
            actionSheet.show(getString(R.string.remove));
        }
        // Returning true marks the long press as handled for every row, including ones with no
        // sheet.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object instanceof Cursor) {
            Cursor cursor = (Cursor) object;
            // CONTENT holds a JSON object; a missing or malformed value throws and is caught
            // below.
            int contentIndex = cursor.getColumnIndex("CONTENT");
            JSONObject json = null;
            try {
                json = new JSONObject(cursor.getString(contentIndex));
                if (json != null) {
                    // optString yields an empty string when activityStatus is missing, so only the
                    // exact string 3 shows the blocked alert and all other rows open the movement.
                    if("3".equals(json.optString("activityStatus"))){
                        AlertDialogBuilder abd = new AlertDialogBuilder(this);
                        abd.setMessage(getString(R.string.is_block_movement));
                        abd.show();
                        abd.setTitle("");
                        // The confirm button only dismisses the dialog.
                        abd.create().setConfirmListener(new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }else {
                        // The Movement is built only from the stored JSON, without another
                        // request.
                        Movement movement = new Movement();
                        movement.fromJson(json);
                        MovementActivity.start(this, movement);
                    }

                }
            } catch (Exception e) {
                // Any failure while parsing or opening is printed, and the tap then does nothing
                // visible.
                e.printStackTrace();
            }
        }
    }
}
