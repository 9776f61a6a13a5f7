/*
 * Lists the logged-in user's battle notifications, newest first, from BattleNotifyDao's per-user
 * content URI through a CursorLoader into CircleNotificationAdapter. Tapping a row turns its
 * cursor columns into a Match and opens a notification detail or match detail screen, chosen by
 * the row's TITLE. A long press offers removing one notification, and the right title button
 * offers deleting them all. Deletes run on ThreadPools and never touch the adapter directly; the
 * shown list changes only through the loader's cursor.
 */
package com.zebra.android.match;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchResult;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.NotificationActivityBase;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.dialog.ActionSheet;

public class MatchNotificationActivity extends NotificationActivityBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TopTitleView.OnTopTitleViewClickListener {
    private static final String TAG = MatchNotificationActivity.class.getName();

    private TopTitleView titleBar;

    private CircleNotificationAdapter adapter;

    private ListView listView;

    private SettingsApi userSession;

    /**
     * _id is required by the cursor adapter and read by onItemLongClick; onItemClick reads the
     * other columns by name.
     */
    private static final String[] PROJECTION = new String[] {
            "SENDER",
            "CONTENT",
            "SENDERNAME",
            "RECEIVER",
            "MESSAGETIME",
            "BATTLEID",
            "APPLYID",
            "STARTTIME",
            "ENDTIME",
            "ICONURL",
            "ADDRESS",
            "TITLE",
            "OBJECTNAME",
            "SUBJECTNAME",
            "SUBJECTTYPE",
            "BATTLESTATUS",
            "BATTLETIP",
            "APPLYSTATUS",
            "RESULTID",
            "SUBJECTRESULT",
            "OBJECTRESULT",
            "BATTLEDESCRIPTION",
            "_id"
    };
    /**
     * onCreateLoader queries the current user's notification URI sorted by MESSAGETIME descending.
     * onLoadFinished swaps the new cursor into the adapter, and onLoaderReset detaches it so the
     * adapter stops using a cursor the loader is about to close.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            bindCursor(loader, data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle params) {
            Uri uri = BattleNotifyDao.getBattleNotifyUri(MatchNotificationActivity.this,
                    Session.getUserId(userSession));
            CursorLoader c = new CursorLoader(MatchNotificationActivity.this, uri, PROJECTION, null,
                    null, "MESSAGETIME DESC ");
            return c;
        }

        public void bindCursor(Loader<Cursor> loader, Cursor data) {
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.changeCursor(null);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        userSession = Navigator.getSession(this);

        // A visitor who is not logged in leaves at once, before the adapter or loader exist.
        if (!Session.isLoggedIn(userSession)) { // 检查用户是否已经登陆
            finish();
            return;
        }
        adapter = new CircleNotificationAdapter(this, userSession, null);
        // Binds the title bar and list view; it must run before initLoader so the list already has
        // the adapter.
        initViews();
        // Loader id 0 reuses a running loader, so a recreated activity rebinds to the existing
        // query.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    private void initViews() {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitle(getString(R.string.match_message));

        listView = (ListView) findViewById(R.id.listview);
        listView.setBackgroundResource(R.color.bg_grey);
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
        // 更新赛事消息未读数为0
        BattleNotifyDao.clearUnreadCount(this, userId);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {

        // For a cursor-backed adapter, the item is the cursor moved to that row, so its columns
        // are read right away.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            // The id is copied into a final string because the cursor can move or be replaced
            // before the action callback runs.
            final String messageId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

            ActionSheet sheet = new ActionSheet(this);
            sheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onAction(View actionView) {
                    // Only the first button deletes; any other button does nothing.
                    if (actionView.getId() == R.id.bt_one) {
                        // The delete and the follow-up count query go through the content
                        // resolver, so they run on the thread pool instead of the UI thread.
                        ThreadPools.execute(new Runnable() {
                            @Override
                            public void run() {
                                BattleNotifyDao.deleteById(MatchNotificationActivity.this,
                                        Session.getUserId(userSession),
                                        messageId);
                                // If the list is empty, the battle entry in the chat message list
                                // is removed too; the remaining notifications are counted from the
                                // store after the delete.
                                Cursor remaining = getContentResolver().query(
                                        BattleNotifyDao.getBattleNotifyUri(
                                                MatchNotificationActivity.this,
                                                Session.getUserId(userSession)),
                                        new String[] {BaseColumns._ID}, null, null, null);
                                // If the count query returns null, empty stays false and the chat
                                // list entry is kept.
                                boolean empty = false;
                                if (remaining != null) {
                                    empty = remaining.getCount() == 0;
                                    remaining.close();
                                }
                                if (empty) {
                                    Uri uri = ChatMessageStore.getMessageUri(
                                            MatchNotificationActivity.this,
                                            Session.getUserId(userSession));
                                    // Rows whose MESSAGETYPE is 'battle' are removed from the
                                    // user's chat message store once no notifications are left.
                                    getContentResolver().delete(uri,
                                            "MESSAGETYPE ='battle'",
                                            null);
                                }

                            }
                        });
                    }
                }
            });
            sheet.addButton(getString(R.string.remove));
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Cursor) {

            Cursor cursor = (Cursor) item;
            // Column indexes are looked up by name; each name is also in PROJECTION, so the
            // loader's cursor has them.
            int columnTime = cursor.getColumnIndex("MESSAGETIME");
            int columnBattleID = cursor.getColumnIndex("BATTLEID");
            int columnApplyed = cursor.getColumnIndex("APPLYID");

            int columnStartTime = cursor.getColumnIndex("STARTTIME");
            int columnIcon = cursor.getColumnIndex("ICONURL");
            int columnAddress = cursor.getColumnIndex("ADDRESS");
            int columnObjName = cursor.getColumnIndex("OBJECTNAME");
            int columnSubName = cursor.getColumnIndex("SUBJECTNAME");
            int columnSubType = cursor.getColumnIndex("SUBJECTTYPE");
            int columnApplyResultId = cursor.getColumnIndex("RESULTID");
            int columnApplyStatus = cursor.getColumnIndex("APPLYSTATUS");
            int columnBattleStatus = cursor.getColumnIndex("BATTLETIP");
            int columnTitle = cursor.getColumnIndex("TITLE");

            int applyStatus;
            // A null APPLYSTATUS counts as 0, as a null APPLYID or RESULTID does below.
            if (cursor.isNull(columnApplyStatus)) {
                applyStatus = 0;
            } else {
                applyStatus = cursor.getInt(columnApplyStatus);
            }

            String title = cursor.getString(columnTitle);
            String battleStatus = cursor.getString(columnBattleStatus);

            int applyId = cursor.isNull(columnApplyed) ? 0 : cursor.getInt(columnApplyed);
            int resultId = cursor.isNull(columnApplyResultId) ? 0 : cursor
                    .getInt(columnApplyResultId);
            String battleId = cursor.getString(columnBattleID);
            // The titles "apply", "onPayResult" and "request" open a notification detail built
            // from the row; any other title opens the match detail screen by battle id alone.
            if ("apply".equals(title) || "onPayResult".equals(title)
                    || "request".equals(title)) {
                Match mc = new Match();
                mc.setActivityId(battleId);
                mc.setStartingTime(cursor.getLong(columnStartTime));
                mc.setSubjectIconUrl(cursor.getString(columnIcon));
                if (!cursor.isNull(columnAddress)) {
                    mc.setAddress(cursor.getString(columnAddress));
                }
                mc.setObjectName(cursor.getString(columnObjName));
                mc.setSubjectName(cursor.getString(columnSubName));
                if (!cursor.isNull(columnSubType)) {
                    mc.setSubjectType(cursor.getInt(columnSubType));
                } else {
                    mc.setSubjectType(-1); // 用-1 代表未知
                }

                // "apply" passes the apply id and the "APPLY" kind, "onPayResult" also builds a
                // MatchResult and passes the result id and the BATTLETIP text, and "request"
                // passes apply id 0 and "TYPE_REQUEST".
                if ("apply".equals(title)) {
                    // 赛事通知
                    MatchNotificationDetailActivity.start(this, mc, applyId,
                            cursor.getLong(columnTime),
                            applyStatus, "APPLY");
                } else if ("onPayResult".equals(title)) {
                    int columnSubResult = cursor.getColumnIndex("SUBJECTRESULT");
                    int columnObjResult = cursor.getColumnIndex("OBJECTRESULT");
                    int columnBattleDescri = cursor.getColumnIndex("BATTLEDESCRIPTION");
                    int columnbStatus = cursor.getColumnIndex("BATTLESTATUS");
                    MatchResult mr = new MatchResult();
                    mr.setObjectResult(cursor.getInt(columnObjResult));
                    mr.setSubjectResult(cursor.getInt(columnSubResult));
                    if (!cursor.isNull(columnBattleDescri)) {
                        mr.setDescription(cursor.getString(columnBattleDescri));
                    }
                    mc.setBattleResult(mr);
                    // The BATTLESTATUS column goes into the result's extra, with null as 0, while
                    // BATTLETIP travels separately as battleStatus.
                    mr.setExtra(cursor.isNull(columnbStatus) ? 0 : cursor.getInt(columnbStatus));
                    MatchNotificationDetailActivity.startResult(this, mc, resultId, battleStatus,
                            cursor.getLong(columnTime),
                            applyStatus);
                } else { // battle request
                    MatchNotificationDetailActivity.start(this, mc, 0, cursor.getLong(columnTime),
                            applyStatus,
                            "TYPE_REQUEST");
                }
            } else {
                MatchDetailActivity.start(this, battleId);
            }
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int i) {
        // Button 0 closes the screen; button 1 offers to delete every notification of the user.
        if (i == 0) {
            finish();
        } else if (i == 1) {
            ActionSheet sheet = new ActionSheet(this);
            sheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onAction(View actionView) {
                    if (actionView.getId() == R.id.bt_one) {
                        ThreadPools.execute(new Runnable() {

                            @Override
                            public void run() {
                                // Runs on the thread pool because it writes to the notification
                                // store.
                                BattleNotifyDao.clearBattleNotifies(MatchNotificationActivity.this,
                                        Session.getUserId(userSession));

                            }
                        });
                    }
                }
            });
            sheet.addButton(getString(R.string.delete_all));
        }
    }
}
