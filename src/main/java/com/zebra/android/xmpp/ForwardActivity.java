/*
 * A picker that chooses where to forward a list of chat messages passed in through
 * EXTRA_FORWARD_LIST. A "recent" tab and a "friends" tab each have their own CursorLoader and
 * adapter. Both loaders start in onCreate, so switching tabs only swaps which adapter the ListView
 * shows. Search text from ContactSearchView restarts both loaders with LIKE filters. Tapping a
 * row, or a circle returned from UserCircleActivity, goes through sendForward. After a
 * confirmation dialog, that returns the target id, a group flag, the name and the unchanged
 * forward list to the caller as RESULT_OK.
 */
package com.zebra.android.xmpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.circle.UserCircleActivity;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.user.FriendListAdapter;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.ContactSearchView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;

public class ForwardActivity extends ActivityBase implements
		View.OnClickListener, AdapterView.OnItemClickListener, ContactSearchView.SearchListener {

	/**
	 * The same key reads the incoming message list and writes it back into the result intent, so
	 * the caller gets its list back next to the chosen target.
	 */
	public final static String forwardListExtra = "EXTRA_FORWARD_LIST";
	private TextView recentTab;// 最近
	private TextView friendTab;// 朋友

	private RecentContactAdapter recentAdapter = null;
	private FriendListAdapter friendAdapter = null;

	private ListView contactList;
	private ContactSearchView searchView;

	/**
	 * The loader ids also serve as tab ids: currentTab is compared against them to pick the
	 * adapter, the styles and the row-click handling.
	 */
	private final static int RECENT_LOADER_ID = 1;
	private final static int FRIEND_LOADER_ID = 2;
	private final static int DEFAULT_TAB = RECENT_LOADER_ID;
	private SettingsApi account;
	/**
	 * Never changed here. It is only passed through to the result intent.
	 */
	private ArrayList<XMPPMessageWapper> forwardList;

	private int currentTab = DEFAULT_TAB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward);
		account = Navigator.getSession(this);
		forwardList = this.getIntent().getParcelableArrayListExtra(
				forwardListExtra);
		recentAdapter = new RecentContactAdapter(this, account, null);
		friendAdapter = new FriendListAdapter(this, account, null);

		// The tab must be restored before initViews, which uses currentTab to style the tabs and
		// choose the adapter.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("state_state1");
		}

		initViews();

		// 初始化加载
		getSupportLoaderManager().initLoader(RECENT_LOADER_ID, null,
				loaderCallbacks);
		getSupportLoaderManager().initLoader(FRIEND_LOADER_ID, null,
				loaderCallbacks);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state_state1", currentTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 1 comes only from the circle-picker launch in onClick. A picked circle
			// is forwarded as a group chat.
			case 1:
				CircleInfo circleInfo = data
						.getParcelableExtra("cloudconstant_circleInfo");
				if (circleInfo != null) {
					sendForward(circleInfo.getCircleId(), true,
							circleInfo.getName());
				}
				break;
			}
		}
	}

	private void initViews() {
		recentTab = (TextView) findViewById(R.id.tv_recent);
		recentTab.setOnClickListener(this);
		friendTab = (TextView) findViewById(R.id.tv_friend);
		friendTab.setOnClickListener(this);
		findViewById(R.id.bt_left).setOnClickListener(this);
		searchView = new ContactSearchView(this);
		searchView.bind(this);
		contactList = (ListView) findView(R.id.listview);
		// The search view and the circle-entry row are list headers with no data object. Taps on
		// them reach onItemClick as a null item and are ignored.
		contactList.addHeaderView(searchView);

		View header = View.inflate(this, R.layout.item_forword_header, null);
		header.findViewById(R.id.ll_contact).setOnClickListener(this);

		contactList.addHeaderView(header);
		contactList.setOnItemClickListener(this);
		this.updateTabStyles();

		if (currentTab == RECENT_LOADER_ID)
			this.contactList.setAdapter(recentAdapter);
		else
			this.contactList.setAdapter(friendAdapter);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bt_left) {
			// Hides the keyboard from the search field before closing, so it does not stay up over
			// the previous screen.
			ToastUtil.hideKeyboard(this, this.searchView.getSearchEditText());
			finish();
		} else if (id == R.id.ll_contact) {
			// 获取圈
			Intent intent = new Intent(this, UserCircleActivity.class);
			intent.putExtra("select_circle", true);
			startActivityForResult(intent, 1);
		} else if (id == R.id.tv_recent) {
			// Does nothing if the tab is already active. Otherwise it restyles the tabs and
			// detaches the list before attaching the other tab's adapter.
			if (currentTab != RECENT_LOADER_ID) {
				currentTab = RECENT_LOADER_ID;
				updateTabStyles();
				contactList.setAdapter(null);
				contactList.setAdapter(recentAdapter);
			}
		} else if (id == R.id.tv_friend) {
			if (currentTab != FRIEND_LOADER_ID) {
				currentTab = FRIEND_LOADER_ID;
				updateTabStyles();
				contactList.setAdapter(null);
				contactList.setAdapter(friendAdapter);
			}
		}

	}

	/**
	 * The active tab is marked selected with white text, and the other gets black text.
	 */
	private void updateTabStyles() {
		if (currentTab == RECENT_LOADER_ID) {
			recentTab.setSelected(true);
			recentTab.setTextColor(getResources().getColor(R.color.white));
			friendTab.setSelected(false);
			friendTab.setTextColor(getResources().getColor(
					R.color.text_color_black));
		} else {
			recentTab.setSelected(false);
			recentTab.setTextColor(getResources().getColor(
					R.color.text_color_black));
			friendTab.setSelected(true);
			friendTab.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Does nothing for an empty id. Otherwise it asks for confirmation naming the target. On
	 * confirm, the picked id, group flag and name go into the result with the forward list and a
	 * "forward" flag, and the activity finishes.
	 */
	public void sendForward(final String userId, final boolean groupChat,
			final String name) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		AlertDialogBuilder buider = new AlertDialogBuilder(this);
		buider.setMessage(getString(R.string.send_to, name));
		buider.build();
		buider.setCancelText("");
		buider.create().setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(ConfirmDialog bw) {
				bw.dismiss();
				Intent intent = new Intent();
				intent.putExtra("cloudconstant_userid", userId);
				intent.putExtra("group_chat", groupChat);
				intent.putExtra("cloudconstant_name", name);

				intent.putParcelableArrayListExtra(
						forwardListExtra, forwardList);
				intent.putExtra("forward", true);
				setResult(Activity.RESULT_OK, intent);
				ForwardActivity.this.finish();
			}

		});

	}

	/**
	 * The search callback. Empty text reloads both lists unfiltered. Any other text goes into the
	 * loader args under "constant_data", where onCreateLoader wraps it as a LIKE pattern. For
	 * example, "ann" becomes "%ann%".
	 */
	@Override
	public void requestSignIn(String data) {
		if (TextUtils.isEmpty(data)) {
			// restartLoader is needed when a loader exists, because initLoader would reuse the old
			// loader and ignore the new args.
			if (getSupportLoaderManager().getLoader(RECENT_LOADER_ID) != null) {
				// 已存在加载器
				getSupportLoaderManager().restartLoader(RECENT_LOADER_ID, null,
						loaderCallbacks);
			} else {
				getSupportLoaderManager().initLoader(RECENT_LOADER_ID, null,
						loaderCallbacks);
			}

			if (getSupportLoaderManager().getLoader(FRIEND_LOADER_ID) != null) {
				// 已存在加载器
				getSupportLoaderManager().restartLoader(FRIEND_LOADER_ID, null,
						loaderCallbacks);
			} else {
				getSupportLoaderManager().initLoader(FRIEND_LOADER_ID, null,
						loaderCallbacks);
			}

		} else {
			Bundle bundle = new Bundle();
			bundle.putString("constant_data", data);

			if (getSupportLoaderManager().getLoader(RECENT_LOADER_ID) != null) {
				// 已存在加载器
				getSupportLoaderManager().restartLoader(RECENT_LOADER_ID,
						bundle, loaderCallbacks);
			} else {
				getSupportLoaderManager().initLoader(RECENT_LOADER_ID, bundle,
						loaderCallbacks);
			}

			if (getSupportLoaderManager().getLoader(FRIEND_LOADER_ID) != null) {
				// 已存在加载器
				getSupportLoaderManager().restartLoader(FRIEND_LOADER_ID,
						bundle, loaderCallbacks);
			} else {
				getSupportLoaderManager().initLoader(FRIEND_LOADER_ID, bundle,
						loaderCallbacks);
			}

		}
	}

	/**
	 * The tapped row's cursor is read by column name for the active tab. On the friends tab, a
	 * non-empty remark wins over the username as the display name. On the recent tab, a null
	 * GROUPID means a one-to-one chat with ROSTERNUMBER. Otherwise the target is the group, using
	 * GROUPID and GROUPNAME.
	 */
	@Override
	public void onItemClick(AdapterView<?> aview, View view, int position,
			long id) {
		Object object = aview.getItemAtPosition(position);
		if (object == null)
			return;
		if (object instanceof Cursor) {
			Cursor cursor = (Cursor) object;
			if (currentTab == FRIEND_LOADER_ID) {
				int userID = cursor
						.getColumnIndex("USERID");
				int userName = cursor
						.getColumnIndex("USERNAME");
				int notername = cursor
						.getColumnIndex("REMARK");

				String userid = cursor.getString(userID);

				String remarkName = cursor.getString(notername);

				String name = null;// 昵称

				if (!TextUtils.isEmpty(remarkName)) {
					name = remarkName;
				} else {
					name = cursor.getString(userName);
				}

				sendForward(userid, false, name);
			} else if (currentTab == RECENT_LOADER_ID) {
				int rosterName = cursor
						.getColumnIndex("ROSTERNAME");
				int rosterNumber = cursor
						.getColumnIndex("ROSTERNUMBER");

				int groupId = cursor.getColumnIndex("GROUPID");
				int groupName2 = cursor
						.getColumnIndex("GROUPNAME");

				String userid = cursor.getString(rosterNumber);
				String groupNumber = cursor.getString(groupId);

				String name = cursor.getString(rosterName);
				if (TextUtils.isEmpty(groupNumber)) {
					sendForward(userid, false, name);
				} else {
					name = cursor.getString(groupName2);
					sendForward(groupNumber, true, name);

				}
			}
		}

	}

	/**
	 * One callback object serves both loaders and dispatches on the loader id.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

		@Override
		public void onLoadFinished(Loader loader, Object cursor) {
			swapCursors(loader, (Cursor) cursor);
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			Loader loader = null;
			// With no signed-in user, onCreateLoader returns a null loader, and the lists stay
			// empty.
			String userId = Session.getUserId(account);

			if (userId != null) {

				if (id == FRIEND_LOADER_ID) {
					String where = null;
					String[] whereArgs = null;
					if (args == null) {
						where = "IDENTITY = ?";
						// Friends are limited to rows with IDENTITY 0. A search matches the
						// pattern against id, username, remark or phone number, and results are
						// sorted by SPELLKEY without regard to case.
						whereArgs = new String[] { String.valueOf(0) };
					} else {

						String value = "%" + args.getString("constant_data")
								+ "%";
						where = "IDENTITY = ? AND (USERID LIKE ? OR USERNAME LIKE ?  OR REMARK LIKE ?  OR PHONENUMBER LIKE ?)";
						whereArgs = new String[] { String.valueOf(0), value,
								value, value, value };
					}

					loader = new CursorLoader(ForwardActivity.this,
							UserContactDao.getContentUri(ForwardActivity.this,
									userId), UserContactDao.COLUMNS, where,
							whereArgs, "SPELLKEY COLLATE NOCASE");

				} else if (id == RECENT_LOADER_ID) {

					String where = null;
					String[] whereArgs = null;
					// Recent rows are limited to CHECKMSGTYPE below 2. A search matches group rows
					// on GROUPNAME and one-to-one rows on roster name or number. The newest
					// conversations come first, with ties ordered by _id.
					if (args == null) {

						where = "CHECKMSGTYPE<2";
					} else {
						String value = "%" + args.getString("constant_data")
								+ "%";
						where = "CHECKMSGTYPE<2 AND ((GROUPNAME LIKE ? AND GROUPID IS NOT NULL) OR (GROUPID IS NULL AND (ROSTERNAME LIKE ? OR ROSTERNUMBER LIKE ?)))";

						whereArgs = new String[] { value, value, value };
					}
					loader = new CursorLoader(ForwardActivity.this,
							ChatMessageStore.getMessageUri(ForwardActivity.this,
									userId), ChatMessageStore.MESSAGE_COLUMNS,
							where, whereArgs, "TIME_STAMP DESC,_id");
				}
			}
			return loader;
		}

		// Routes each finished cursor to the adapter of the matching tab. swapCursor does not
		// close the previous cursor, which the loader still manages.
		public void swapCursors(Loader loader, Cursor cursor) {
			if (loader.getId() == FRIEND_LOADER_ID) {
				friendAdapter.swapCursor(cursor);
			} else if (loader.getId() == RECENT_LOADER_ID) {
				recentAdapter.swapCursor(cursor);
			}
		};

		// Drops the adapters' references when a loader is reset, so they do not keep using a
		// cursor that is about to close.
		@Override
		public void onLoaderReset(Loader loader) {
			if (loader.getId() == FRIEND_LOADER_ID) {
				friendAdapter.swapCursor(null);
			} else if (loader.getId() == RECENT_LOADER_ID) {
				recentAdapter.swapCursor(null);
			}
		}
	};

	/**
	 * Renders recent-conversation rows with the shared contact row layout, hiding its section
	 * title and button area.
	 */
	class RecentContactAdapter extends CursorAdapter {
		private SettingsApi account;

		public RecentContactAdapter(Context context, SettingsApi account,
									Cursor c) {
			super(context, c);
			this.account = account;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			view.findViewById(R.id.linkman_title_layout).setVisibility(
					View.GONE);
			view.findViewById(R.id.ll_button).setVisibility(View.GONE);
			int userIdIndex = cursor
					.getColumnIndex("ROSTERNAME");

			int userNumberIndex = cursor
					.getColumnIndex("ROSTERNUMBER");

			int lastMessageIndex = cursor
					.getColumnIndex("LASTMESSAGE");

			int groupIdIndex = cursor.getColumnIndex("GROUPID");

			int messageTypeIndex = cursor
					.getColumnIndex("MESSAGETYPE");

			String lastMessage = cursor.getString(lastMessageIndex);
			cursor.getString(lastMessageIndex);

			if (lastMessage == null) {
				lastMessage = "";
			}

			String groupId = cursor.getString(groupIdIndex);

			int messageType = cursor.getInt(messageTypeIndex);

			String userMumber = cursor.getString(userNumberIndex);

			if (userMumber == null) {
				userMumber = "";
			}

			// 获取备注
			String name = ContactRepository.getDisplayName(context, account, userMumber);
			if (TextUtils.isEmpty(name)) {// 如果为空，获取第三方用户名
				name = cursor.getString(userIdIndex);
			}

			if (groupId != null) {// 如果是圈，就取圈名
				int groupName = cursor
						.getColumnIndex("GROUPNAME");
				name = cursor.getString(groupName);
			} else {
				if (TextUtils.isEmpty(name)) {// 第三方用户名为空
					name = userMumber;
				}
			}

			// 圈通知,不显示内容
			if (lastMessage.startsWith("#Circle")
					&& messageType == IXMPPMessage.MessageType.VERIFY.getValue()) {
				((TextView) view.findViewById(R.id.linkman_text))
						.setText(context.getString(R.string.circle_message_notify));
			} else {
				((TextView) view.findViewById(R.id.linkman_text)).setText(name);
			}

			// The official account's label is always replaced with the team string, whatever was
			// set above.
			if (ServerConfig.isOfficialAccount(mContext, userMumber)) {
				((TextView) view.findViewById(R.id.linkman_text))
						.setText(mContext.getString(R.string.zebra_team));
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);

			// A group icon comes from the cached circle's thumbnail, or a null URL if the circle
			// is not cached. A one-to-one icon is the app logo for the official account, otherwise
			// the contact's small portrait.
			if (groupId != null) {
				imageView.setVisibility(View.VISIBLE);
				CircleInfo groupInfo = ContactRepository.getCachedCircle(groupId);
				if (groupInfo != null) {
					ImageDisplayHelper.displayIcon(
							mContext,
							imageView,
							groupInfo.getPortraitThumbnailUrl());
				} else {
					ImageDisplayHelper.displayIcon(mContext, imageView, null);
				}
			} else {
				if (ServerConfig.isOfficialAccount(mContext, userMumber)) {
					imageView.setImageResource(R.drawable.icon_logo_new);
					imageView.setVisibility(View.VISIBLE);
				} else {
					ContactUser userProfile = ContactRepository.getContact(mContext, ForwardActivity.this.account, userMumber);
					if (userProfile != null) {
						ImageDisplayHelper.displayBorderedPortrait(
								mContext,
								imageView,
								userProfile.getUser().getUserIconUrlSmall());
					} else {
						ImageDisplayHelper.displayBorderedPortrait(mContext,
								imageView, null);
					}
				}

			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = View.inflate(context, R.layout.item_contact_main, null);
			return view;
		}
	}
}
