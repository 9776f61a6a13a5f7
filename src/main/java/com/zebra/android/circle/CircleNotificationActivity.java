/*
 * Shows the logged-in user's circle notifications in a list, newest first, fed by a CursorLoader
 * over the notify URI for that user. onCreate reads the session and finishes at once when nobody
 * is logged in. Otherwise it builds the action helper and adapter, attaches the adapter in
 * initViews, and only then starts the loader, whose callbacks swap each delivered cursor into the
 * adapter. The title bar's right button opens an action sheet with two bulk actions:
 * sendGroupNotices for the current user, or deleting every notification for the user on a pool
 * thread.
 */
package com.zebra.android.circle;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.dialog.ActionSheet;

import com.zebra.android.bo.User;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.NotificationActivityBase;
import com.zebra.paoyou.R;

public class CircleNotificationActivity extends NotificationActivityBase
		implements TopTitleView.OnTopTitleViewClickListener {
  private static final String TAG = CircleNotificationActivity.class.getName();

  private TopTitleView titleBar;
  private ListView listView;
  private CircleNotificationAdapter adapter;
  private SettingsApi account;
  private CircleActions actionHelper;

  /**
   * Columns read from each row; their order here fixes the column indexes in the delivered cursor.
   */
  private static final String[] PROJECTION = { //
      "SENDER", //
      "CONTENT", //
      "SENDERNAME", //
      "RECEIVER", //
      BaseColumns._ID //
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);
    this.account = Navigator.getSession(this);
    // Without a login there is no user id to build the query URI from. The return matters because
    // finish() does not end onCreate, and the adapter and loader would otherwise still be set up.
    if (!Session.isLoggedIn(account)) {
      finish();
      return;
    }
    this.actionHelper = new CircleActions(this, account);
    adapter = new CircleNotificationAdapter(this, account, actionHelper, null);
    initViews();
    // Loader id 0 with no args; onCreateLoader ignores both. Starting it after initViews means the
    // adapter is already on the list when the first cursor arrives.
    getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
  }

  private void initViews() {
    titleBar = (TopTitleView) findViewById(R.id.title_bar);
    titleBar.setTopTitleViewClickListener(this);
    titleBar.setRightButtonDrawable(R.drawable.dian);
    titleBar.setTitle(getString(R.string.circle_message_notify));
    listView = (ListView) findViewById(R.id.listview);
    listView.setAdapter(adapter);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void requestSignIn(String userId) {
    // Clears the stored unread count for the given user id.
    CircleNotifyDao.clearUnreadCount(CircleNotificationActivity.this, userId);
  }

  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      deliverCursor(loader, cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // The URI is keyed by the current user's id, and rows are ordered by MESSAGETIME descending,
      // so the newest notification is first.
      Uri uri = CircleNotifyDao.getCircleNotifyUri(CircleNotificationActivity.this,
          Session.getUserId(account));
      return new CursorLoader(CircleNotificationActivity.this, uri, PROJECTION, null, null,
          "MESSAGETIME DESC ");
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
      // onCreate builds the adapter before starting the loader, so the guard only matters if a
      // callback runs when onCreate never built it.
      if (adapter != null) {
        adapter.changeCursor(cursor);
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // Drops the adapter's cursor so the list stops reading rows the loader is about to release.
      if (adapter != null) {
        adapter.changeCursor(null);
      }
    }
  };

  @Override
  public void onTopTitleClick(TopTitleView view, View v, int position) {
    // Position 0 acts as back; position 1 is the right button set up with the dian drawable in
    // initViews.
    if (position == 0) {
      onBackPressed();
    } else if (position == 1) {
      ActionSheet actionSheet = new ActionSheet(CircleNotificationActivity.this);
      actionSheet.setListener(new ActionSheet.ActionSheetListener() {
        @Override
        public void onItemClick(View v) {
          switch (v.getId()) {
          case R.id.bt_one:
            User user = Session.getUser(account);
            // Without a session user there is no id or name to send, so the tap does nothing.
            if (user != null) {
              actionHelper.sendGroupNotices(CircleNotificationActivity.this, user.getUserId(),
                  user.getUserName());
            }
            break;
          case R.id.bt_two:
            if (Session.isLoggedIn(account)) {
              // The delete runs off the UI thread, and only while a login is still present at tap
              // time.
              ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                  CircleNotifyDao.deleteCircleNotifies(CircleNotificationActivity.this,
                      Session.getUserId(account));
                }
              });
            }
            break;
          }
        }
      });
      actionSheet.addButtons(getString(R.string.accept_all), //
          getString(R.string.delete_all));
    }
  }

}
