/*
 * Keeps the message list of one chat screen and sends the user's outgoing messages. Background
 * runnables on the executor read pages from ChatMessageStore, sync batches from the server and
 * prefetch an older page into PagingState. The scroll listener and loadMore later move that
 * prefetched page into the shared messages list. Results reach the main thread through UiHandler,
 * which calls back into the helper. Each outgoing text, voice, photo, location or verify message
 * is built here and handed to a MessageSender on the executor, which persists it, sends it and
 * reports its status to chatHandler. setListView and initSession must run before loadMore, the
 * scroll listener or a sync result touch listView or adapter.
 */
package com.zebra.android.xmpp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import app.settings.SettingsApi;
import app.task.BaseTask;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.ProgressListener;
import cc.velroro.im.xmpp.ServerResponse;

import com.zebra.android.bo.User;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.FileUtils;
import com.zebra.paoyou.R;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import junit.framework.Assert;

/**
 * Holds one conversation at a time. Background runnables read peerId, group, mode, pageSize and
 * loadToken when they run, not when they are posted, so a setPeer or initSession call in between
 * changes which conversation a queued task works on.
 */
class ChatActivityHelper {

	private final static String TAG = "ChatActivityHelper";
	/**
	 * Upper bound for pageSize when initSession gets a large historyCount.
	 */
	private final static int MAX_PAGE_SIZE = 50;
	private final static int DEFAULT_PAGE_SIZE = 16;
	/**
	 * Sorts ascending by getId, so after sorting, index 0 holds the smallest id. That element is
	 * what loadHistory and loadMore use as the anchor for the next older page. Equal ids compare
	 * as 0.
	 */
	private static final Comparator<XMPPMessageWapper> TIME_ORDER = new Comparator<XMPPMessageWapper>() {

		@Override
		public int compare(XMPPMessageWapper x, XMPPMessageWapper y) {
			return x.getId() == y.getId() ? 0 : (x.getId() > y.getId() ? 1 : -1);
		}
	};

	/**
	 * Passed to ChatMessageStore.saveMessage for messages to the current peer. setPeer resets it
	 * to 0, and initSession takes it from the caller.
	 */
	private int mode = 0;
	private String peerName = null;
	private String peerId = null;
	private boolean group = false;
	private final ChatActivity activity;
	/**
	 * Source of server-side message batches in SyncHistoryTask.fetchOlder.
	 */
	private XmppAttachMsgHelper messageStore = null;
	private final SettingsApi session;
	private final User user;
	private final Executor executor;
	/**
	 * List supplied by the caller. loadMore, replaceMessages and prependMessages change it in
	 * place on the main thread, and each change is followed by adapter.refreshItems.
	 */
	private final List<XMPPMessageWapper> messages;
	private final ChatActivity.MessageHandler chatHandler;
	private ListView listView;
	private UiHandler uiHandler;
	private ChatAdapter adapter;
	/**
	 * Millisecond timestamp as a string, set by initSession and kept across
	 * saveState/restoreState. Messages to the current peer are saved with it, and messages to any
	 * other receiver are saved with null.
	 */
	private String loadToken;

	private final PagingState pagingState = new PagingState();
	/**
	 * Stays 12 until initSession picks 16 to 50.
	 */
	private int pageSize = 12;

	/**
	 * Must be constructed on a thread with a Looper, normally the main thread. UiHandler uses
	 * Handler's no-argument constructor, which binds it to the constructing thread's Looper, so
	 * every UI callback runs there.
	 */
	public ChatActivityHelper(final ChatActivity activity, SettingsApi session, User user, Executor executor, List<XMPPMessageWapper> messages, ChatActivity.MessageHandler handler) {
		this.activity = activity;
		this.session = session;
		this.user = user;
		this.executor = executor;
		this.messages = messages;
		this.chatHandler = handler;

		this.messageStore = new XmppAttachMsgHelper(activity, session);
		this.uiHandler = new UiHandler(activity, this);
	}

	/**
	 * Registers the listener that triggers loadMore when the user scrolls to the top. loadMore and
	 * replaceMessages dereference listView, so this must be called first.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * Switches the peer without touching pagingState, loadToken or pageSize. A cursor left over
	 * from the previous peer only matches if the new list happens to start with the same id.
	 */
	public void setPeer(String peerId, String peerName, boolean group) {
		this.peerId = peerId;
		this.peerName = peerName;
		this.mode = 0;
		this.group = group;
	}

	// =================================
	// UI trigger routines
	// =================================

	public void initSession(ChatAdapter adapter, String peerId, int mode, String peerName, boolean isGroupChat, int historyCount, boolean syncWithServer, List<XMPPMessageWapper> inMessages, String inGreeting) {
		// Starts a fresh view of a conversation with a new loadToken and an empty paging state. A
		// server sync runs only when syncWithServer is set.
		this.peerId = peerId;
		this.peerName = peerName;
		this.mode = mode;
		this.adapter = adapter;
		this.group = isGroupChat;
		this.loadToken = String.valueOf(new Date().getTime());

		pagingState.reset();
		this.pageSize = DEFAULT_PAGE_SIZE;
		// Page size is 16 unless historyCount is larger, and it is capped at 50. For example,
		// historyCount 5 gives 16, 30 gives 30 and 80 gives 50.
		if (historyCount > DEFAULT_PAGE_SIZE) {
			this.pageSize = historyCount > MAX_PAGE_SIZE ? MAX_PAGE_SIZE : historyCount;
		}
		if (syncWithServer) {
			// A null anchor makes the task replace the whole list with the newest page. It then
			// resends inMessages and sends inGreeting as a text.
			ThreadPools.execute(executor, new SyncHistoryTask(null, inMessages, inGreeting));
		}
	}

	public void restoreState(Bundle savedState) {
		// Bundle.getString returns null when the key is absent, so a bundle without this key
		// leaves loadToken null.
		this.loadToken = savedState.getString("state_state2");
		pagingState.restoreState(savedState);
	}

	public void saveState(Bundle outState) {
		outState.putString("state_state2", loadToken);
		pagingState.saveState(outState);
	}

	/**
	 * Returns true without doing anything when there is no peer or no adapter yet. Otherwise it
	 * returns true only when a prefetched page lines up with the current top of the list and has
	 * been inserted. It returns false when there is nothing to insert.
	 */
	public boolean loadMore() {
		if (TextUtils.isEmpty(peerId) || adapter == null) {
			return true;
		}

		boolean done = false;
		// A prefetched page is returned only if it was loaded for the message now at index 0. This
		// stops a stale page from being spliced in after the list was replaced.
		List<XMPPMessageWapper> cachedMessages = pagingState.nextPageFor(messages);
		if (cachedMessages != null) {
			// NORMAL transcript mode keeps the list from jumping to the bottom while older items
			// are inserted above.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messages.addAll(0, cachedMessages);
			adapter.refreshItems();
			// Keeps the previously top message in view. If 16 older messages are prepended, the
			// old first item moves to position 16, and the list selects that position.
			if (listView.getCount() >= cachedMessages.size()) {
				listView.setSelection(cachedMessages.size());
			}

			// Clearing before the next prefetch means the same page cannot be inserted twice if
			// the scroll listener fires again before LoadHistoryTask finishes.
			pagingState.reset();
			// prefetch the next older page
			if (!cachedMessages.isEmpty()) {
				// After sorting, this is the oldest message now shown, and it becomes the cursor
				// for the next prefetch.
				XMPPMessageWapper firstMessage = cachedMessages.get(0);
				ThreadPools.execute(executor, new LoadHistoryTask(firstMessage));
			}
			done = true;
		}
		return done;
	}

	/**
	 * Runs on the main thread via UiHandler, with arg1 0, after a sync without an anchor. It swaps
	 * the whole list for the newest page and switches to ALWAYS_SCROLL so the view stays at the
	 * bottom. chatHandler then gets code 6.
	 */
	private void replaceMessages(List<XMPPMessageWapper> freshMessages) {
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messages.clear();
		messages.addAll(freshMessages);
		adapter.refreshItems();
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setSelection(130);
		chatHandler.sendEmptyMessage(6);
	}

	/**
	 * An empty batch leaves the list unchanged, but chatHandler still receives code 6.
	 */
	private void prependMessages(List<XMPPMessageWapper> freshMessages) {
		if (freshMessages.size() > 0) {
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messages.addAll(0, freshMessages);
			adapter.refreshItems();
		}
		chatHandler.sendEmptyMessage(6);
	}

	public String getLoadToken() {
		return loadToken;
	}

	/**
	 * Holds the prefetched older page together with cursorTime, the id of the message it was
	 * loaded for. A cursorTime of 0 or a null page means nothing is prefetched.
	 */
	private static class PagingState {

		private boolean hasMore = true;
		private long cursorTime;
		private List<XMPPMessageWapper> cachedMessages;

		private void restoreState(Bundle savedState) {
			// getParcelableArrayList gives null and getLong gives 0 for missing keys, so restoring
			// from a bundle that held nothing leaves the same state as reset().
			cachedMessages = savedState.getParcelableArrayList("state_datanextdata");
			cursorTime = savedState.getLong("state_state1nextdata");
		}

		private void saveState(Bundle outState) {
			if (cachedMessages != null && !cachedMessages.isEmpty()) {
				// The cast requires the cached list to be an ArrayList. Only non-empty pages and
				// positive cursors are written.
				outState.putParcelableArrayList("state_datanextdata", (ArrayList<XMPPMessageWapper>) cachedMessages);
			}
			if (cursorTime > 0) {
				outState.putLong("state_state1nextdata", cursorTime);
			}
		}

		private void reset() {
			this.cursorTime = 0;
			this.cachedMessages = null;
		}

		private boolean hasCached() {
			return cachedMessages != null && !cachedMessages.isEmpty();
		}

		/**
		 * Example: cursorTime is 42 and currentPage.get(0).getId() is 42, so the cached page is
		 * returned. If the first message now has id 57, the cached page was loaded for a different
		 * top and null is returned.
		 */
		private List<XMPPMessageWapper> nextPageFor(List<XMPPMessageWapper> currentPage) {
			if (cursorTime != 0 && cachedMessages != null) {
				if (currentPage != null && !currentPage.isEmpty() && currentPage.get(0).getId() == cursorTime) {
					return cachedMessages;
				} else {
					return null;
				}
			} else {
				// no more cached messages
				return null;
			}
		}

		/**
		 * Called from executor threads in loadHistory, while the main thread reads these fields
		 * through hasCached and nextPageFor without locking.
		 */
		private synchronized void setCursor(long cursorTime, List<XMPPMessageWapper> cachedMessages) {
			this.cursorTime = cursorTime;
			this.cachedMessages = cachedMessages;
		}

		public boolean isHasMore() {
			return hasMore;
		}

		/**
		 * Set by loadHistory to false when a page came back shorter than requested.
		 */
		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}

	}

	/**
	 * Static, and holds the activity only weakly. Messages that arrive after the activity has been
	 * collected are dropped at the top of handleMessage.
	 */
	private static class UiHandler extends Handler {

		private final WeakReference<ChatActivity> activityRef;
		/**
		 * Message codes posted by SyncHistoryTask. WHAT_REPLACE carries a page, with arg1 0 to
		 * replace the list and 1 to prepend. WHAT_PREPEND carries messages for resendMessages, and
		 * WHAT_NOTICE carries a text for sendText.
		 */
		private static final int WHAT_REPLACE = 0;
		private static final int WHAT_PREPEND = 1;
		private static final int WHAT_NOTICE = 2;
		private final ChatActivityHelper helper;

		private UiHandler(ChatActivity activity, ChatActivityHelper helper) {
			activityRef = new WeakReference<ChatActivity>(activity);
			this.helper = helper;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final ChatActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// The casts rely on each what code being posted only with the object type that
			// SyncHistoryTask puts in msg.obj.
			if (msg.what == WHAT_REPLACE) {
				List<XMPPMessageWapper> messages = (List<XMPPMessageWapper>) msg.obj;
				if (msg.arg1 == 0) {
					helper.replaceMessages(messages);
				} else {
					helper.prependMessages(messages);
				}
			} else if (msg.what == WHAT_PREPEND) {
				List<XMPPMessageWapper> messages = (List<XMPPMessageWapper>) msg.obj;
				helper.resendMessages(messages);
			} else if (msg.what == WHAT_NOTICE) {
				String sendMsg = (String) msg.obj;
				helper.sendText(sendMsg, "text", 0);
			}
		}
	}

	/**
	 * Loads a page from the local store and hands it to the UI thread. It then prefetches the next
	 * older page and, for a fresh load, pulls batches from the server. It ends by clearing the
	 * conversation's unread count.
	 */
	private class SyncHistoryTask implements Runnable {

		private final XMPPMessageWapper anchor;
		private final List<XMPPMessageWapper> pending;
		private final String notice;

		public SyncHistoryTask(XMPPMessageWapper anchor, List<XMPPMessageWapper> pending, String notice) {
			this.anchor = anchor;
			this.pending = pending;
			this.notice = notice;
		}

		@Override
		public void run() {
			// [1] load messages from DB
			int rows = pageSize;
			// pageSize is read here, at run time, so it reflects the last initSession.
			List<XMPPMessageWapper> messageList;
			if (group) {
				messageList = ChatMessageStore.getRecentGroupMessages(activity, user.getUserId(), peerId, anchor, rows);
			} else {
				messageList = ChatMessageStore.getRecentMessages(activity, user.getUserId(), peerId, anchor, rows);
			}
			// A null result from the store ends the task before anything is posted, and the unread
			// count is not cleared.
			if (messageList == null) {
				return;
			}

			// Sorting ascending puts the oldest message at index 0, which loadHistory later needs
			// as its anchor.
			Collections.sort(messageList, TIME_ORDER);
			Message msg = uiHandler.obtainMessage(UiHandler.WHAT_REPLACE);
			// No anchor means this is the newest page and it replaces the list. Otherwise the page
			// is prepended.
			msg.arg1 = anchor == null ? 0 : 1;
			msg.obj = messageList;
			// The Handler delivers messages in the order sent, so on the main thread the list
			// update always runs before the pending resend and the notice text.
			uiHandler.sendMessage(msg);

			if (pending != null) {
				msg = uiHandler.obtainMessage(UiHandler.WHAT_PREPEND);
				msg.obj = pending;
				uiHandler.sendMessage(msg);
			}
			if (!TextUtils.isEmpty(notice)) {
				msg = uiHandler.obtainMessage(UiHandler.WHAT_NOTICE);
				msg.obj = notice;
				uiHandler.sendMessage(msg);
			}
			// Prefetches the page before the oldest shown message on this worker thread, so it is
			// ready when the user scrolls to the top.
			if (messageList.size() > 0) {
				XMPPMessageWapper firstMessage = messageList.get(0);
				loadHistory(firstMessage);
			}
			// Only a fresh load syncs with the server. Each fetchOlder call is paged from the
			// previous batch. The loop continues while a batch has at least 10 messages. For
			// example, batches of 3, 30 and 4 messages cause three calls and stop after the 4.
			if (anchor == null) {
				List<XMPPMessageWapper> previous = messageList;
				previous = fetchOlder(previous);
				if (previous != null && previous.size() > 0) {
					while (true) {
						previous = fetchOlder(previous);
						if (previous == null || previous.size() < 10) {
							break;
						}
					}
				}
			}
			// Runs after the syncing above, on every path that got a non-null page.
			if (group) {
				ChatMessageStore.clearGroupUnreadCount(activity, user.getUserId(), peerId);
			} else {
				ChatMessageStore.clearUnreadCount(activity, user.getUserId(), peerId);
			}
			ArrayList<XMPPMessageWapper> serverAckMsgs = new ArrayList<XMPPMessageWapper>();
			for (XMPPMessageWapper message : serverAckMsgs) {
				if (message.getMessage().getZapSecond() > 0) {
					message.setZapDelaySecond(message.getMessage().getZapSecond()); // start
																					// message
																					// zap
																					// timer
					serverAckMsgs.add(message);
				}
			}
		}

		/**
		 * 分页消息同步
		 * 
		 * @param previous
		 *            返回的上一页的消息列表
		 */
		private List<XMPPMessageWapper> fetchOlder(List<XMPPMessageWapper> previous) {
			// fetch new or update existed messages
			String olderPageToken = null;
			// Walks from the end of the list backwards to the last message that has a server id
			// and uses that id as the paging token. If none has one, the token stays null.
			for (int i = previous.size() - 1; i >= 0; --i) {
				if (previous.get(i).getMessage().getServerMessageId() != null) {
					olderPageToken = previous.get(i).getMessage().getServerMessageId();
					break;
				}
			}
			// The returned batch goes to XmppNetUtils.sendMessageList over the HTTP channel. It
			// also becomes the previous list for the next call in run(), which stops on null or
			// small batches.
			List<XMPPMessageWapper> messages = messageStore.fetchMessages(user.getUserId(), peerId, group, olderPageToken, null);
			if (messages != null && messages.size() > 0) {
				for (int i = messages.size() - 1; i >= 0; --i) {
				}
				XmppNetUtils.sendMessageList(activity, messages, DeliveryChannel.HTTP);
			}
			return messages;
		}

		/**
		 * 补齐中间的缺失部分的消息
		 */
		private void fillGaps(List<XMPPMessageWapper> previous, List<XMPPMessageWapper> current) {
			int lastLocalMessageId = 0; // message sequence from server
			for (int i = previous.size() - 1; i >= 0; --i) {
				String messageId = previous.get(i).getMessage().getServerMessageId();
				if (messageId != null) {
					String[] parts = messageId.split(":");
					int messageSequence = Integer.parseInt(parts[1]);
					if (messageSequence > lastLocalMessageId) {
						lastLocalMessageId = messageSequence;
					}
				}
			}
			if (lastLocalMessageId != 0) {
				String[] currentParts = current.get(0).getMessage().getServerMessageId().split(":");
				int currentSequence = Integer.parseInt(currentParts[1]);
				if (currentSequence > lastLocalMessageId + 1) {
					int curId = lastLocalMessageId + 1;
					StringBuilder token = new StringBuilder();
					while (curId < currentSequence) {
						// batching fetch
						token.delete(0, token.length());
						for (int i = 0; i < 30; ++i) {
							if (curId >= currentSequence) {
								break;
							}
							if (token.length() > 0) {
								token.append(";");
							}
							token.append(currentParts[0]);
							token.append(":").append(i);
							if (currentParts.length > 2) {
								token.append(":").append(currentParts[2]);
							}
							curId++;
						}
						List<XMPPMessageWapper> cachedGroupMisses = messageStore.fetchFriendMessages(user.getUserId(), token.toString());
						if (cachedGroupMisses != null && cachedGroupMisses.size() > 0) {
							Collections.sort(current, TIME_ORDER);
							token.delete(0, token.length());
							for (XMPPMessageWapper wapper : cachedGroupMisses) {
								if (token.length() > 0) {
									token.append(";");
								}
								token.append(wapper.getMessage().getServerMessageId());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Executor wrapper around loadHistory, used by loadMore to prefetch the next older page.
	 */
	private class LoadHistoryTask implements Runnable {

		private final XMPPMessageWapper target;

		public LoadHistoryTask(XMPPMessageWapper target) {
			this.target = target;
		}

		@Override
		public void run() {
			loadHistory(target);
		}
	}

	/**
	 * Reads up to pageSize rows from the store relative to anchor and stores them as the
	 * prefetched page keyed by anchor's id. For example, with rows 16 and 9 results, hasMore
	 * becomes false. An empty page is still stored, but hasCached then reports false, so scrolling
	 * ignores it. A null result leaves paging untouched.
	 */
	private void loadHistory(XMPPMessageWapper anchor) {
		int rows = pageSize;
		// junit's Assert throws AssertionFailedError on a null anchor, so callers must pass a real
		// message.
		Assert.assertTrue(anchor != null);
		List<XMPPMessageWapper> messages;
		if (group) {
			messages = ChatMessageStore.getRecentGroupMessages(activity, user.getUserId(), peerId, anchor, rows);
		} else {
			messages = ChatMessageStore.getRecentMessages(activity, user.getUserId(), peerId, anchor, rows);
		}

		if (messages != null) {
			if (!messages.isEmpty()) {
				Collections.sort(messages, TIME_ORDER);
			}
			// Synchronized write, since this runs on an executor thread.
			pagingState.setCursor(anchor.getId(), messages);
			pagingState.setHasMore(messages.size() < rows ? false : true);
		}
	}

	/**
	 * loadMore is triggered only when a non-empty page is prefetched, scrolling has come to rest
	 * and the first row is visible.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!pagingState.hasCached()) {
				return;
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int firstVisible = view.getFirstVisiblePosition();
				if (firstVisible == 0) {
					loadMore();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// do nothing.
		}

	};

	void ignoreEvent(final int messageId, final String targetJid, final String messageTitle, final int msgCount) {
	}

	/**
	 * Each call builds and starts a new task, so separate batches of photos are processed
	 * independently.
	 */
	void sendPhotos(final ArrayList<String> paths, boolean sendOriginal, int zapSecond) {
		new PhotoSendTask(paths, sendOriginal, zapSecond).execute();
	}

	@SuppressWarnings("unused")
	private class PhotoSendTask extends BaseTask<Void, XMPPMessageWapper, Boolean> {

		/**
		 * peerId, peerName and group are copied at construction, so the messages go to the chat
		 * that was open when the user picked the photos, even if setPeer runs later.
		 */
		private final List<String> paths;
		private final boolean original;
		private final String peerId;
		private final String peerName;
		private final boolean group;
		private final int zapSecond;

		public PhotoSendTask(List<String> paths, boolean original, int zapSecond) {
			super(activity);
			this.paths = paths;
			this.original = original;
			peerId = ChatActivityHelper.this.peerId;
			peerName = ChatActivityHelper.this.peerName;
			group = ChatActivityHelper.this.group;
			this.zapSecond = zapSecond;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<String> compressed = paths;
			// When not sending originals, every path is compressed first. One failed compression
			// ends the whole batch before any message is built. Because additions stop at the
			// first failure, compressed.get(i) always pairs with paths.get(i).
			if (!original) {
				compressed = new ArrayList<String>();
				for (String path : paths) {
					String newPath = BitmapUtils.compressImage(activity, path);
					if (!TextUtils.isEmpty(newPath)) {
						compressed.add(newPath);
					} else {
						return false;
					}
				}

			}
			if (compressed.size() > 0) {
				for (int i = 0; i < compressed.size(); i++) {
					final String path = compressed.get(i);
					String orginalPath = paths.get(i);
					Date now = new Date();
					// The message is created for the current time with status SENDING. It keeps
					// both the compressed and the original path.
					XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
					newMessage.getMessage().setServerDate(now);
					File file = new File(path);
					newMessage.getMessage().setContent(file.getName());

					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

					newMessage.getMessage().setFilePath(path);
					newMessage.getMessage().setOriginalFilePath(orginalPath);
					newMessage.getMessage().setFileType(IXMPPMessage.ContentType.PHOTO);
					newMessage.getMessage().setSender(user.getUserId());
					newMessage.getMessage().setSenderName(user.getUserName());
					newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
					newMessage.getMessage().setTitle("");
					newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
					newMessage.getMessage().setReceiver(peerId);
					newMessage.getMessage().setReceiverName(peerName);
					newMessage.getMessage().setGroupId(group ? peerId : null);
					newMessage.getMessage().setType(group ? IXMPPMessage.MessageType.GROUPSEND : IXMPPMessage.MessageType.NORMAL);
					newMessage.getMessage().setMessageType("text");
					newMessage.getMessage().setZapSecond(zapSecond);
					newMessage.setZapDelaySecond(zapSecond);
					// Published only if the helper still shows the same peer. Otherwise the
					// message is neither added to the screen nor sent.
					if (peerId.equals(ChatActivityHelper.this.peerId)) {
						publishProgress(newMessage);
					}
				}
			}
			return false;
		}

		/**
		 * Runs through onProgressUpdate, outside doInBackground. Each photo is shown with
		 * activity.addMessage and then queued for sending through sendMessage.
		 */
		protected void deliverMessage(XMPPMessageWapper... values) {
			super.onProgressUpdate(values);
			XMPPMessageWapper newMessage = values[0];
			activity.addMessage(newMessage, true);
			sendMessage(newMessage);
		}

		@Override
		protected void onProgressUpdate(XMPPMessageWapper... values) {
			deliverMessage(values);
		}

	}

	/**
	 * Builds the message, which also shows it if the peer is current, sets its zap time and posts
	 * it for immediate sending.
	 */
	void sendText(String text, String msgType, int zapSecond) {
		// [1] create message
		XMPPMessageWapper nm = createTextMessage(text, msgType, peerId, peerName, group);
		nm.getMessage().setZapSecond(zapSecond);
		nm.setZapDelaySecond(zapSecond); // start message zap timer
		// [2] deliver message
		sendMessage(nm);
	}

	/**
	 * The final message type is msgType, because it is set after the default "text". The message
	 * is added to the screen only when peerId matches the helper's current peer. The returned
	 * wrapper has status SENDING and has not been sent yet.
	 */
	XMPPMessageWapper createTextMessage(final String text, String msgType, String peerId, String peerName, boolean group) {
		Date now = new Date();
		XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
		newMessage.getMessage().setServerDate(now);
		newMessage.getMessage().setContent(text);
		newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
		newMessage.getMessage().setSender(user.getUserId());
		newMessage.getMessage().setSenderName(user.getUserName());
		newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
		newMessage.getMessage().setReceiver(peerId);
		newMessage.getMessage().setReceiverName(peerName);
		newMessage.getMessage().setGroupId(group ? peerId : null);
		newMessage.getMessage().setType(group ? IXMPPMessage.MessageType.GROUPSEND : IXMPPMessage.MessageType.NORMAL);
		newMessage.getMessage().setMessageType("text");
		newMessage.getMessage().setTitle("");
		newMessage.getMessage().setMessageType(msgType);
		newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
		if (peerId.equals(ChatActivityHelper.this.peerId)) {
			activity.addMessage(newMessage, true);
		}
		return newMessage;
	}

	/**
	 * Same flow as sendText, with a recorded file and its length.
	 */
	void sendVoice(String recordPath, int recordLength, int zapSecond) {
		XMPPMessageWapper nm = createVoiceMessage(recordPath, recordLength, peerId, peerName, group);
		nm.getMessage().setZapSecond(zapSecond);
		nm.setZapDelaySecond(zapSecond); // start message zap timer
		sendMessage(nm);
	}

	/**
	 * A voice message has no text content, only the file path and duration. It is shown right away
	 * when peerId is the current peer.
	 */
	private XMPPMessageWapper createVoiceMessage(String recordPath, int recordLength, String peerId, String peerName, boolean group) {
		Date now = new Date();
		XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
		newMessage.getMessage().setServerDate(now);
		newMessage.getMessage().setDuration(recordLength);
		newMessage.getMessage().setFilePath(recordPath);
		newMessage.getMessage().setFileType(IXMPPMessage.ContentType.VOICE);
		newMessage.getMessage().setSender(user.getUserId());
		newMessage.getMessage().setSenderName(user.getUserName());
		newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
		newMessage.getMessage().setReceiver(peerId);
		newMessage.getMessage().setReceiverName(peerName);
		newMessage.getMessage().setGroupId(group ? peerId : null);
		newMessage.getMessage().setType(group ? IXMPPMessage.MessageType.GROUPSEND : IXMPPMessage.MessageType.NORMAL);
		newMessage.getMessage().setMessageType("text");
		newMessage.getMessage().setTitle("");
		if (peerId.equals(ChatActivityHelper.this.peerId)) {
			activity.addMessage(newMessage, true);
		}
		return newMessage;
	}

	public void sendLocation(String address, String latitue, String longitude, int zapSecond) {
		// Missing coordinates produce a toast and nothing is sent. address must be non-null,
		// because String.concat throws NullPointerException on null.
		if (latitue == null || latitue.equals("") || longitude == null || longitude.equals("")) {
			ToastUtil.showToast(activity, R.string.get_location_error);
			return;
		}

		Date now = new Date();
		XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
		newMessage.getMessage().setServerDate(now);
		newMessage.getMessage().setMessageType("location");
		// Content is latitude, longitude and address joined by "|". For example, "31.2", "121.5"
		// and "X" give "31.2|121.5|X". The file type is MESSAGE, so a resend goes through
		// createTextMessage with messageType "location" kept.
		newMessage.getMessage().setContent(latitue.concat("|").concat(longitude).concat("|").concat(address));
		newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
		newMessage.getMessage().setSender(user.getUserId());
		newMessage.getMessage().setSenderName(user.getUserName());
		newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
		newMessage.getMessage().setReceiver(peerId);
		newMessage.getMessage().setReceiverName(peerName);
		newMessage.getMessage().setGroupId(group ? peerId : null);
		newMessage.getMessage().setType(group ? IXMPPMessage.MessageType.GROUPSEND : IXMPPMessage.MessageType.NORMAL);
		newMessage.getMessage().setTitle("");
		newMessage.getMessage().setZapSecond(zapSecond);
		newMessage.setZapDelaySecond(zapSecond); // start message zap timer
		newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDING);

		// Unlike the text and voice builders, this adds the message to the screen without checking
		// the peer.
		activity.addMessage(newMessage, true);
		sendMessage(newMessage);
	}

	private void postMessage(XMPPMessageWapper message, boolean immeditely) {
		// The activity doubles as the ProgressListener that MessageSender passes to the send call.
		ThreadPools.execute(executor, new MessageSender(message, activity, immeditely));
	}

	public void sendMessage(XMPPMessageWapper message) {
		postMessage(message, true);
	}

	/**
	 * 重发消息：为每条消息创建新的待发送副本后一并发送。
	 * 
	 * @param list
	 */
	public void resendMessages(List<XMPPMessageWapper> list) {
		// The originals get fresh dates but are not sent again. New copies are built by file type,
		// and each copy is shown on screen. A message with a null payload is skipped, and so is
		// any file type other than MESSAGE, PHOTO or VOICE.
		if (list != null && list.size() > 0) {
			int size = list.size();
			List<XMPPMessageWapper> newMessages = new ArrayList<XMPPMessageWapper>(size);
			for (int i = 0; i < size; i++) {
				XMPPMessageWapper message = list.get(i);
				if (message.getMessage() != null) {
					message.getMessage().setDate(new Date());
					message.getMessage().setServerDate(new Date());

					IXMPPMessage.ContentType type = message.getMessage().getFileType();
					IXMPPMessage iMessage = message.getMessage();
					if (IXMPPMessage.ContentType.MESSAGE == type) {
						XMPPMessageWapper newMsgWapper = createTextMessage(iMessage.getContent(), iMessage.getMessageType(), peerId, peerName, group);
						newMsgWapper.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
						newMessages.add(newMsgWapper);
					} else if (IXMPPMessage.ContentType.PHOTO == type) {
						newMessages.add(createPhotoMessage(message, peerId, peerName, group));
					} else if (IXMPPMessage.ContentType.VOICE == type) {
						XMPPMessageWapper newMsgWapper = createVoiceMessage(iMessage.getFilePath(), iMessage.getDuration(), peerId, peerName, group);
						newMsgWapper.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
						newMessages.add(newMsgWapper);
					}
				}
			}

			if (!newMessages.isEmpty()) {
				// All copies go through a single MessageSender, so they are sent in list order on
				// one worker and stop together at the first 401.
				ThreadPools.execute(executor, new MessageSender(newMessages));
			}

		}
	}

	/**
	 * Only the two file paths are copied from the old photo message. Every other field is rebuilt
	 * for the current user and peer.
	 */
	private XMPPMessageWapper createPhotoMessage(XMPPMessageWapper messageWapper, String peerId, String peerName, boolean group) {
		Date now = new Date();
		XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
		newMessage.getMessage().setOrientation(IXMPPMessage.Direction.OUT);
		newMessage.getMessage().setDate(now);
		newMessage.getMessage().setServerDate(now);
		newMessage.getMessage().setFileType(IXMPPMessage.ContentType.PHOTO);
		newMessage.getMessage().setSender(user.getUserId());
		newMessage.getMessage().setSenderName(user.getUserName());
		newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
		newMessage.getMessage().setReceiver(peerId);
		newMessage.getMessage().setReceiverName(peerName);
		newMessage.getMessage().setGroupId(group ? peerId : null);
		newMessage.getMessage().setType(group ? IXMPPMessage.MessageType.GROUPSEND : IXMPPMessage.MessageType.NORMAL);
		newMessage.getMessage().setTitle("");
		newMessage.getMessage().setFilePath(messageWapper.getMessage().getFilePath());
		newMessage.getMessage().setOriginalFilePath(messageWapper.getMessage().getOriginalFilePath());
		newMessage.getMessage().setMessageType("text");
		newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
		if (peerId.equals(ChatActivityHelper.this.peerId)) {
			activity.addMessage(newMessage, true);
		}
		return newMessage;
	}

	public void sendVerifyMessage(String text, String prefix, boolean immediately) {
		// Without a network connection, the user gets a toast and the verify message is neither
		// saved nor posted.
		if (!ToastUtil.isNetworkAvailable(activity)) {
			ToastUtil.showToast(activity, R.string.load_webpage_fail);
			return;
		}

		Date now = new Date();
		XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, now);
		newMessage.getMessage().setServerDate(now);
		// Content is prefix followed by text. Unlike the other builders, the message type is
		// VERIFY and the message is never added to the screen here.
		newMessage.getMessage().setContent(prefix + text);
		newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
		newMessage.getMessage().setTitle("");
		newMessage.getMessage().setSender(user.getUserId());
		newMessage.getMessage().setSenderName(user.getUserName());
		newMessage.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
		newMessage.getMessage().setReceiver(peerId);
		newMessage.getMessage().setReceiverName(peerName);
		newMessage.getMessage().setGroupId(group ? peerId : null);
		newMessage.getMessage().setType(IXMPPMessage.MessageType.VERIFY);
		newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
		// With immediately false, MessageSender marks the message SENDED locally, stores it and
		// notifies chatHandler without contacting the server.
		postMessage(newMessage, immediately);
	}

	/**
	 * Sends either one message, where message is set, or a batch, where messages is set. Exactly
	 * one of the two is non-null, depending on the constructor.
	 */
	private class MessageSender implements Runnable {

		private final XMPPMessageWapper message;
		private final List<XMPPMessageWapper> messages;
		private final ProgressListener callback;
		private final boolean sendImmediately;

		public MessageSender(XMPPMessageWapper message) {
			this(message, null, true);
		}

		public MessageSender(XMPPMessageWapper message, ProgressListener callback, boolean immediately) {
			this.message = message;
			this.messages = null;
			this.callback = callback;
			sendImmediately = immediately;
		}

		public MessageSender(List<XMPPMessageWapper> messages) {
			this.message = null;
			this.messages = messages;
			this.callback = null;
			sendImmediately = true;
		}

		/**
		 * Saves every message through saveGroupMessage. A message addressed to the current peer is
		 * saved with loadToken and the current peer's name. One addressed to anyone else is saved
		 * with a null token and its own receiver details.
		 */
		private void persistStatus() {
			if (message != null) {
				if (!peerId.equals(message.getMessage().getReceiver())) {
					ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), null, message, message.getMessage().getReceiver(), message.getMessage().getReceiverName());
				} else {
					ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), loadToken, message, peerId, peerName);
				}
			}
			if (messages != null) {
				for (XMPPMessageWapper messageItme : messages) {
					if (!peerId.equals(messageItme.getMessage().getReceiver())) {
						ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), null, messageItme, messageItme.getMessage().getReceiver(), messageItme.getMessage().getReceiverName());
					} else {
						ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), loadToken, messageItme, peerId, peerName);
					}
				}
			}
		}

		@Override
		public void run() {
			// In a group where CircleDao reports one of the two removal settings, nothing goes to
			// the server. The messages are marked SENDED and saved, and a local notice is saved
			// and posted to chatHandler with code 1.
			if (group) {
				// For a batch, the last message's date becomes the notice's date.
				XMPPMessageWapper notice = createRemovalNotice(message != null ? message : messages.get(messages.size() - 1));
				if (notice != null) {
					if (message != null) {
						message.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
					}
					if (messages != null) {
						for (XMPPMessageWapper wapper : messages) {
							wapper.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
						}
					}
					persistStatus();
					// 没有服务器时间，只设置本地时间
					notice.getMessage().setServerDate(new Date());
					ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), null, notice, notice.getMessage().getSender(), peerName);
					// send to ListView
					Message msg = chatHandler.obtainMessage(1);
					msg.obj = notice;
					chatHandler.sendMessage(msg);

					return;
				}
			}
			// A single message either goes to the server or, when not immediate, is marked SENDED
			// and stored locally. A local-only message posts code 11, or 1100 for VERIFY.
			if (this.message != null) {
				ServerResponse response = null;
				if (sendImmediately) {
					// 实际处理发送消息的方法
					response = sendToServer(this.message);
				} else {
					this.message.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
					int flag = 11;
					if (this.message.getMessage().getType() == IXMPPMessage.MessageType.VERIFY) {
						flag = 1100;
					}
					this.message.setReadDateTime(new Date());
					persistMessage(this.message);
					Message msg = chatHandler.obtainMessage(flag);
					msg.obj = this.message;
					chatHandler.sendMessage(msg);
				}
				// A 401 reply adds a local block notice after the message.
				if (response != null && response.getReturnCode() == 401) {
					createBlockNotice(message);
				} else if (response != null && response.getReturnCode() == 200) {
					if (this.message.getMessage().getZapSecond() > 0) {
					}
				}
				// The stored status is rewritten after the send, whatever the outcome.
				if (group) {
					ChatMessageStore.updateGroupMessageStatus(activity, user.getUserId(), peerId, this.message);
				} else {
					ChatMessageStore.updateMessageStatus(activity, user.getUserId(), this.message.getMessage().getPeer(), this.message);
				}
			}

			// Sends the batch in order. After the first 401, the remaining items are not sent but
			// are stored and marked SENDED. For example, with three items where the second gets
			// 401, the first two reach the server, the third is stored locally, and one block
			// notice follows, dated from the third.
			if (this.messages != null) {
				boolean blocked = false;
				for (XMPPMessageWapper item : messages) {
					if (!blocked) {
						ServerResponse response = null;
						if (sendImmediately) {
							// 实际处理发送消息的方法
							response = sendToServer(item);
						} else {
							item.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
							int flag = 11;
							if (item.getMessage().getType() == IXMPPMessage.MessageType.VERIFY) {
								flag = 1100;
							}
							item.setReadDateTime(new Date());
							persistMessage(item);
							Message msg = chatHandler.obtainMessage(flag);
							msg.obj = item;
							chatHandler.sendMessage(msg);
						}
						if (response != null && response.getReturnCode() == 401) {
							blocked = true;
						}
					} else {
						persistMessage(item);
						item.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
						item.setReadDateTime(new Date());

						int flag = 11;
						if (item.getMessage().getType() == IXMPPMessage.MessageType.VERIFY) {
							flag = 1100;
						}
						Message msg = chatHandler.obtainMessage(flag);
						msg.obj = item;
						chatHandler.sendMessage(msg);
					}
				}
				if (blocked) {
					createBlockNotice(messages.get(messages.size() - 1));
				}
				// Writes the final status of every item back to the store, including items that
				// were not sent.
				for (XMPPMessageWapper wapper : messages) {
					if (group) {
						ChatMessageStore.updateGroupMessageStatus(activity, user.getUserId(), peerId, wapper);
					} else {
						ChatMessageStore.updateMessageStatus(activity, user.getUserId(), wapper.getMessage().getPeer(), wapper);
					}
				}
			}
		}

		/**
		 * 存到数据库
		 * 
		 * @param message
		 *            消息封装体
		 */
		private void persistMessage(XMPPMessageWapper message) {
			// Group messages are always saved. In one-to-one chats, VERIFY messages are never
			// stored. Others addressed away from the current peer use a null token and mode 0.
			if (group) {
				if (!peerId.equals(message.getMessage().getReceiver())) {
					ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), null, message, message.getMessage().getReceiver(), message.getMessage().getReceiverName());
				} else {
					ChatMessageStore.saveGroupMessage(activity, session, user.getUserId(), loadToken, message, peerId, peerName);
				}
			} else {
				if (IXMPPMessage.MessageType.VERIFY == message.getMessage().getType()) {
					return;
				}
				if (!peerId.equals(message.getMessage().getReceiver())) {
					ChatMessageStore.saveMessage(activity, session, user.getUserId(), null, message, 0, message.getMessage().getReceiverName());
				} else {
					ChatMessageStore.saveMessage(activity, session, user.getUserId(), loadToken, message, mode, peerName);
				}
			}
		}

		// 座对方黑名单后收到的提示信息
		private XMPPMessageWapper createBlockNotice(XMPPMessageWapper message) {

			// Builds an incoming VERIFY message from the peer with content "#block#", dated like
			// the message that triggered it. It is saved with saveMessage and posted to
			// chatHandler with code 1300.
			XMPPMessageWapper newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.IN, message.getMessage().getDate());
			newMessage.getMessage().setType(IXMPPMessage.MessageType.VERIFY);
			newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
			newMessage.getMessage().setSender(peerId);
			newMessage.getMessage().setMessageType("text");
			newMessage.getMessage().setContent("#block#");
			newMessage.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
			newMessage.setReadDateTime(new Date());
			newMessage.getMessage().setServerDate(new Date());

			ChatMessageStore.saveMessage(activity, session, user.getUserId(), loadToken, newMessage, mode, peerName);

			Message msg = chatHandler.obtainMessage(1300);
			msg.obj = newMessage;
			chatHandler.sendMessage(msg);
			return newMessage;
		}

		private ServerResponse sendToServer(final XMPPMessageWapper message) {

			ServerResponse response = null;

			// The message is stored before the network call, still marked SENDING.
			persistMessage(message);

			try {
				boolean sendByNotCall = false; // sending method
				// Photo and voice messages whose file the IM server already keeps (a forward) are
				// sent with paths cut down to the part starting at "/ImFile", and with empty
				// content; a file on this device is uploaded instead. The full paths are restored
				// right after the send. If "/ImFile" is absent from the original path, indexOf
				// gives -1 and subSequence throws, which the catch below turns into FAILED.
				if ((IXMPPMessage.ContentType.PHOTO == message.getMessage().getFileType() || IXMPPMessage.ContentType.VOICE == message.getMessage().getFileType())) {
					if (FileUtils.isLocalPath(message.getMessage().getFilePath())) {
						String orignFilePath = message.getMessage().getFilePath();
						String orignOriginFilePath = message.getMessage().getOriginalFilePath();
						int filePos = message.getMessage().getFilePath().indexOf("/ImFile");

						String subPath = orignFilePath.subSequence(filePos, orignFilePath.length()).toString();
						message.getMessage().setFilePath(subPath);

						message.getMessage().setContent("");

						if (IXMPPMessage.ContentType.PHOTO == message.getMessage().getFileType()) {
							int filePos_origin = orignOriginFilePath.indexOf("/ImFile");

							String subPath_origin = orignOriginFilePath.subSequence(filePos_origin, orignOriginFilePath.length()).toString();
							message.getMessage().setOriginalFilePath(subPath_origin);

						}

						response = XmppNetUtils.sendMessageWithoutCallback(activity, message);

						sendByNotCall = true;

						message.getMessage().setFilePath(orignFilePath);
						message.getMessage().setOriginalFilePath(orignOriginFilePath);
					}
				}
				// Any message that did not take the path-trimming branch above uses the callback
				// variant, with this sender's callback. That callback is the activity for single
				// sends and null for batches.
				if (!sendByNotCall) {
					// 实际发送消息的方法调用
					response = XmppNetUtils.sendMessageWithCallback(activity, message, callback);
				}
				// 200 marks the message SENDED and records the server id and time. 401 also marks
				// it SENDED. Any other code, a null response or an exception marks it FAILED.
				if (response != null) {
					if (response.getReturnCode() == 200) {
						message.setSendStatus(XmppMessageHelper.SendStatus.SENDED);

						message.getMessage().setServerMessageId(response.getMessageId());
						// A non-positive send time from the server falls back to the local clock.
						if (response.getSendTimeMillis() > 0) {
							message.getMessage().setServerDate(new Date(response.getSendTimeMillis()));
						} else {
							message.getMessage().setServerDate(new Date());
						}
					} else if (response.getReturnCode() == 401) {
						message.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
					} else {
						message.setSendStatus(XmppMessageHelper.SendStatus.FAILED);
					}
				} else {
					message.setSendStatus(XmppMessageHelper.SendStatus.FAILED);
				}
			} catch (Exception e) {
				message.setSendStatus(XmppMessageHelper.SendStatus.FAILED);
				e.printStackTrace();
			}

			// Every outcome, including failure, is reported to chatHandler with code 11, or 1100
			// for VERIFY. The message itself is carried in obj.
			int flag = 11;
			if (message.getMessage().getType() == IXMPPMessage.MessageType.VERIFY) {
				flag = 1100;
			}
			message.setReadDateTime(new Date());
			Message msg = chatHandler.obtainMessage(flag);
			msg.obj = message;
			chatHandler.sendMessage(msg);
			return response;
		}

		/**
		 * 被删除,已删除后的提示信息
		 */
		private XMPPMessageWapper createRemovalNotice(XMPPMessageWapper postMessage) {
			XMPPMessageWapper newMessage = null;
			// Looks up the circle setting for the current peer. 10 and 11 each produce a local
			// SYSTEM notice dated like postMessage. Any other value returns null, and the message
			// is sent normally.
			int beRemoved = CircleDao.getCircleSetting(activity, user.getUserId(), peerId);
			if (beRemoved == 10) {
				newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.IN, postMessage.getMessage().getDate());
				newMessage.getMessage().setType(IXMPPMessage.MessageType.SYSTEM);
				newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
				newMessage.getMessage().setSender(peerId);
				newMessage.getMessage().setMessageType("text");
				newMessage.getMessage().setContent("#NotifyCircle#local_beRemove");

			} else if (beRemoved == 11) {
				newMessage = new XMPPMessageWapper(IXMPPMessage.Direction.IN, postMessage.getMessage().getDate());
				newMessage.getMessage().setType(IXMPPMessage.MessageType.SYSTEM);
				newMessage.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
				newMessage.getMessage().setSender(peerId);
				newMessage.getMessage().setMessageType("text");
				newMessage.getMessage().setContent("#NotifyCircle#local_del");
			}
			return newMessage;
		}
	}
}
