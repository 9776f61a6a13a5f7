/*
 * Shows the message tab for the logged-in user: a search header plus a list of chat sessions and
 * notification entries, read through a CursorLoader from ChatMessageStore. When nobody is logged
 * in, a login prompt replaces the list. A click routes each row to a notification screen or a chat
 * based on its MESSAGETYPE, GROUPID and packet columns. A long click asks for confirmation and
 * then deletes the matching records. The fragment stays registered with EventPoster from onCreate
 * to onDestroy, and a user event re-checks the login view and restarts the loader, so the list
 * follows account changes.
 */
package com.zebra.android.ui.tab;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cc.velroro.im.xmpp.IXMPPMessage;

import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;

import com.zebra.android.circle.CircleNotificationActivity;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.data.user.MessageDao;
import com.zebra.android.match.MatchNotificationActivity;
import com.zebra.android.movement.MovementNotificationActivity;
import com.zebra.android.movement.MyMovementActivity;
import com.zebra.android.ui.ContactSearchActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.dialog.ConfirmDialog;

/**
 * 首页消息界面fragment
 *
 */
public class IMFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EventSubscriber {

    /**
     * Identifies the chat-session loader in initLoader, getLoader and destroyLoader.
     */
    public static final int LOADER_ID = 10;
    private SettingsApi accountManager;

    private ImMainAdapter adapter = null;
    /**
     * Inflated from mNoLoginViewStub on the first logged-out update and kept here, because a
     * ViewStub can inflate only once.
     */
    private View noLoginView;

    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.vs_nologin)
    ViewStub mNoLoginViewStub;
    @BindView(R.id.title_bar)
    TopTitleView mTopTitleView;

    /**
     * Compared by identity in onItemClick, so only this exact object opens the joined-movements
     * screen.
     */
    private final Object myMovementMarker = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = Navigator.getSession(getActivity());
        adapter = new ImMainAdapter(getActivity(), accountManager, null);
        // Logged-out users get no loader; a later user event starts it.
        if (Session.isLoggedIn(accountManager)) {
            getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
        }
        EventPoster.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View homeView = inflater.inflate(R.layout.fragment_im, null);
        ButterKnife.bind(this, homeView);
        mTopTitleView.setLeftButtonVisible(View.GONE);
        setupListView(homeView);
        return homeView;
    }

    private void setupListView(View rootView) {
        // listview
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        View searchContact = LayoutInflater.from(getActivity()).inflate(
                R.layout.header_search_text, null);
        // The search header stays clickable when logged out, and in that case it asks for login
        // instead.
        searchContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.isLoggedIn(accountManager)) {
                    ContactSearchActivity.start(getActivity(), null);
                } else {
                    AccountFlow.promptLogin(getActivity());
                }
            }
        });
        mListView.addHeaderView(searchContact);
        mListView.setAdapter(adapter);
        updateLoginState();
    }

    private void updateLoginState() {
        if (Session.isLoggedIn(accountManager)) {
            if (noLoginView != null) {
                noLoginView.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
            mTopTitleView.setVisibility(View.VISIBLE);
        } else {
            // The stub is inflated only once; later calls reuse noLoginView.
            if (noLoginView == null) {
                noLoginView = mNoLoginViewStub.inflate();
            }
            noLoginView.setVisibility(View.VISIBLE);
            noLoginView.findViewById(R.id.bt_login).setOnClickListener(this);
            mListView.setVisibility(View.GONE);
            mTopTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // Header and other non-cursor items are ignored, but the long click is still consumed by
        // returning true.
        if (obj instanceof Cursor) {
            Cursor cursor = (Cursor) obj;
            int colRosterNumber = cursor
                    .getColumnIndex("ROSTERNUMBER");
            int colGroupId = cursor.getColumnIndex("GROUPID");
            int colCheckType = cursor.getColumnIndex("CHECKMSGTYPE");
            String rosterNumber = cursor.getString(colRosterNumber);
            String groupId = cursor.getString(colGroupId);
            int checkMsgType = cursor.getInt(colCheckType);
            confirmDelete(view, rosterNumber, groupId, checkMsgType);
        }
        return true;
    }

    /**
     * 删除聊天记录
     */
    private void confirmDelete(View view, final String rosterNumber, final String groupId, final int checkMsgType) {
        // The user id is read when the dialog opens, not when deletion is confirmed.
        final String currentUser = Session.getUserId(accountManager);
        AlertDialogBuilder adb = new AlertDialogBuilder(getActivity());
        adb.setContent(getString(R.string.del_session));
        adb.withDefaultButtons();
        adb.setTitle("");
        adb.show().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog obj) {
                obj.dismiss();
                // CHECKMSGTYPE 5, 4 and 6 clear all circle notifications, messages or battle
                // notifications for the user. Any other row deletes one chat: the personal session
                // and its messages when GROUPID is empty, otherwise the group session.
                if (checkMsgType == 5) {
                    CircleNotifyDao.deleteCircleNotifies(getActivity(), currentUser);
                } else if (checkMsgType == 4) {
                    MessageDao.clearMessages(getActivity(), currentUser);
                } else if (checkMsgType == 6) {
                    BattleNotifyDao.clearBattleNotifies(getActivity(), currentUser);
                } else if (TextUtils.isEmpty(groupId)) {
                    // 删除个人
                    ChatMessageStore.deleteChatSession(getActivity(), currentUser, rosterNumber);
                    ChatMessageStore.deleteAllMessages(getActivity(), currentUser, rosterNumber);
                } else {
                    // 删除群
                    ChatMessageStore.deleteGroupSession(getActivity(), currentUser, groupId);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        if (obj == myMovementMarker) {
            if (Session.isLoggedIn(accountManager)) {
                MyMovementActivity.launchJoined(getActivity());
            } else {
                RegisterActivity.startRegister(getActivity());
            }
        } else if (obj instanceof Cursor) {
            Cursor cursor = (Cursor) obj;
            Intent intent = new Intent();
            String lastMessage = cursor
                    .getString(cursor
                            .getColumnIndex("LASTMESSAGE"));
            int colPacketType = cursor
                    .getColumnIndex("PACKETTYPE");
            int packetType = cursor.getInt(colPacketType);
            // 取未读消息
            int colUnread = cursor.getColumnIndex("UNREADMESSAGECOUNT");
            int unread = cursor.getInt(colUnread);
            String type = cursor.getString(cursor.getColumnIndex("MESSAGETYPE"));
            // MESSAGETYPE activity or battle opens its notification screen. A verify packet whose
            // last message starts with #Circle opens circle notifications. Every other row opens
            // ChatActivity.
            if ("activity".equals(type)) {
                // 互动
                intent.setClass(getActivity(), MovementNotificationActivity.class);
            } else if ("battle".equals(type)) {
                // 约战
                intent.setClass(getActivity(), MatchNotificationActivity.class);
            } else if (lastMessage != null && lastMessage.startsWith("#Circle")
                    && packetType == IXMPPMessage.MessageType.VERIFY.getValue()) {
                // 社团
                intent.setClass(getActivity(), CircleNotificationActivity.class);
            } else {
                String groupId = cursor.getString(cursor
                        .getColumnIndex("GROUPID"));
                String rosterName = cursor.getString(cursor
                        .getColumnIndex("ROSTERNAME"));
                int contactId = cursor.getInt(cursor
                        .getColumnIndex("CONTACTID"));
                String rosterNumber = cursor.getString(cursor
                        .getColumnIndex("ROSTERNUMBER"));
                intent.setClass(getActivity(), ChatActivity.class);
                // Group chats pass the group id and take their name from GROUPNAME. Personal chats
                // pass the contact and user ids. The shown name falls back to the roster number
                // when it is empty.
                if (!TextUtils.isEmpty(groupId)) {
                    rosterName = cursor.getString(cursor
                            .getColumnIndex("GROUPNAME"));
                    intent.putExtra("cloudconstant_id", groupId);
                    intent.putExtra("group_chat", true);
                } else {
                    intent.putExtra("cloudconstant_contactid", contactId);
                    intent.putExtra("cloudconstant_userid", rosterNumber);
                }
                intent.putExtra("cloudconstant_name", TextUtils.isEmpty(rosterName) ? rosterNumber : rosterName);
            }
            // The unread count is cleared on a pool thread 2 seconds after the chat opens, and any
            // failure there is only printed.
            if (unread > 0) {
                // The row id is read before scheduling so that the background task never touches
                // the cursor.
                final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2 * 1000L); // delay 2s
                            String currentUser = Session.getUserId(accountManager);
                            ChatMessageStore.clearUnreadCountById(getActivity(), currentUser, rowId);
                        } catch (Throwable tx) {
                            tx.printStackTrace();
                        }
                    }
                });
            }
            startActivity(intent);
        }
    }

    /**
     * These are raw LoaderCallbacks, so onLoadFinished receives an Object and casts it to Cursor
     * before handing it to the adapter.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String currentUser = Session.getUserId(accountManager);
            // With no user id, no loader is created.
            if (currentUser == null) {
                return null;
            }
            // Selects the current user's rows, leaving out group rows that still lack a GROUPNAME.
            // Rows are ordered newest TIME_STAMP first, with ties ordered by _id.
            CursorLoader cl = new CursorLoader(getActivity(), ChatMessageStore
                    .getMessageUri(getActivity(), currentUser), ChatMessageStore.MESSAGE_COLUMNS,
                    "userid  = ? AND (GROUPID IS NULL OR (GROUPID IS NOT NULL AND GROUPNAME IS NOT NULL))", new String[]{currentUser},
                    "TIME_STAMP DESC,_id");

            return cl;
        }

        public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
            adapter.swapCursor(c);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops the adapter's cursor when the loader is reset.
            adapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_login) {
            RegisterActivity.startRegisterFromFragment(this);
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // A user event refreshes the login view, then destroys any existing loader before calling
        // initLoader. initLoader on a live id would reuse the old query built for the previous
        // user.
        if (event instanceof AppEvent.UserEvent) {
            try {
                // A failure while updating the views is only printed, so the loader restart below
                // still runs.
                updateLoginState();
            } catch (Throwable tx) {
                tx.printStackTrace();
            }
            Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader != null) {
                getLoaderManager().destroyLoader(LOADER_ID);
            }
            getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
        } else if (event instanceof AppEvent.StringPairEvent) {
            try {
                // A StringPairEvent only redraws the list when it already has child views on
                // screen.
                if (mListView.getChildCount() > 0) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable tx) {
                tx.printStackTrace();
            }
        }
    }
}
