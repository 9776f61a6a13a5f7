/*
 * Pulls pending messages from the server over HTTP through XmppNetUtils, sorts them into chat,
 * group, circle-notice, activity and battle buckets, and stores each bucket through its own DAO or
 * ChatMessageStore. Handled messages are then reported back with DeliveryChannel.HTTP.
 * syncIfNeeded throttles the background pull by the shared lastSyncTime, and sync hands the work
 * to SyncTask, which pages through contact messages off the UI thread. fetchMessages and
 * fetchFriendMessages do the same work on the caller's thread for one conversation and return what
 * they stored. Group messages go through processGroupMessages, which labels each with its circle
 * name before saving.
 */
package com.zebra.android.xmpp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.IXMPPMessage.MessageType;
import cc.velroro.im.xmpp.ServerResponse;

import app.data.session.Session;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.data.user.MessageDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 方便同步附加的消息
 */
public class XmppAttachMsgHelper {

	/** 最后同步的时间 */
	private final AtomicReference<Date> lastSyncTime = new AtomicReference<Date>();

	private static final String TAG = "XmppAttachMsgHelper";

	private final Activity activity;

	private final SettingsApi session;

	/**
	 * The activity is held strongly here; SyncTask copies it into a weak reference so a running
	 * pull does not keep it alive.
	 */
	public XmppAttachMsgHelper(Activity activity, SettingsApi session) {
		this.activity = activity;
		this.session = session;
	}

	/**
	 * The first call always syncs because lastSyncTime starts null; later calls sync only once
	 * hasHoursElapsed reports two hours. The time is recorded before sync runs, so a call made
	 * while logged out still resets the two-hour wait.
	 */
	public void syncIfNeeded() {

		// 间隔小时的才拉取收件箱
		Date msgDate = lastSyncTime.get();
		if (msgDate == null
				|| DateFormatUtil.hasHoursElapsed(msgDate, 2)) {
			Date now = new Date();
			lastSyncTime.set(now);
			sync();
		}

	}

	/**
	 * Does nothing when no user is logged in. From HONEYCOMB on, the task runs on the shared
	 * ThreadPools executor rather than AsyncTask's default; older releases use plain execute().
	 * The account passed to the task is always null here.
	 */
	public void sync() {
		if (Session.isLoggedIn(session)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SyncTask(activity, session, null)
						.executeOnExecutor(ThreadPools.getExecutor());
			} else {
				new SyncTask(activity, session, null).execute();
			}
		}
	}

	/**
	 * 按分页参数拉取群消息/单消息
	 */
	public List<XMPPMessageWapper> fetchMessages(final String account,
                                     final String companion, final boolean isGroup, String pageSize,
                                     Date msgTime) {

		// Runs on the calling thread. It returns null for a null response, a code other than 200,
		// or a null or empty payload.
		cc.velroro.im.xmpp.ServerResponse response = XmppNetUtils
				.sendFullMessage(activity, account, companion, isGroup,
						pageSize, false, false, 30, msgTime);
		if (response != null && response.getReturnCode() == 200) {

			@SuppressWarnings("unchecked")
			List<IXMPPMessage> list = (List<IXMPPMessage>) response.getPayload();
			if (list != null && list.size() > 0) {

				List<XMPPMessageWapper> msgList = new ArrayList<XMPPMessageWapper>(
						list.size());
				final List<XMPPMessageWapper> circleMessages = new ArrayList<XMPPMessageWapper>();
				final List<XMPPMessageWapper> activityMessages = new ArrayList<XMPPMessageWapper>();
				final List<XMPPMessageWapper> battleMessages = new ArrayList<XMPPMessageWapper>();

				// Branch order decides the bucket. Message kinds "activity" and "battle" win over
				// any type. Next comes a VERIFY whose content starts with "#Circle". Only then
				// does isGroup matter: for groups only GROUPRECV with a group id is kept,
				// otherwise only NORMAL or VERIFY. Anything else is dropped. For example, a
				// "#Circle" VERIFY in a group fetch becomes a circle notice, not a group message.
				// getMessageType must not be null, since equals is called on it.
				for (IXMPPMessage xmppMessage : list) {

					MessageType type = xmppMessage.getType();
					if (xmppMessage.getMessageType().equals("activity")) {
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						activityMessages.add(wapper);

					} else if (xmppMessage.getMessageType().equals("battle")) {

						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						battleMessages.add(wapper);

					} else if (type == MessageType.VERIFY
							&& xmppMessage.getContent() != null
							&& xmppMessage.getContent().startsWith("#Circle")) {
						// 群通知
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						circleMessages.add(wapper);

					} else if (isGroup) {
						if (xmppMessage.getType() == MessageType.GROUPRECV
								&& xmppMessage.getGroupId() != null) {
							XMPPMessageWapper wapper = new XMPPMessageWapper(
									xmppMessage);
							wapper.setDeliveryStatus(DeliveryChannel.HTTP);
							msgList.add(wapper);
						}

					} else if (xmppMessage.getType() == MessageType.NORMAL
							|| xmppMessage.getType() == MessageType.VERIFY) {
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						msgList.add(wapper);
					}
				}

				// Only the chat or group list is saved before returning; group messages first get
				// their circle names in processGroupMessages.
				if (msgList.size() > 0) {
					if (isGroup) {
						processGroupMessages(activity, session, account, msgList);
					} else {
						ChatMessageStore.saveMessages(activity, session,
								account, msgList);
					}
				}

				// The three notice lists are saved and then reported on pool threads, so this
				// method can return before they finish. The returned list holds only chat or group
				// messages.
				if (circleMessages.size() > 0) {
					// 独立线程处理
					ThreadPools.execute(new Runnable() {

						@Override
						public void run() {
							CircleNotifyDao.saveMessages(activity, account,
									circleMessages);
							XmppNetUtils.sendMessageList(activity,
									circleMessages, DeliveryChannel.HTTP);
						}
					});
				}

				if (activityMessages.size() > 0) {
					ThreadPools.execute(new Runnable() {

						@Override
						public void run() {
							MessageDao.saveMessages(activity,
									account, activityMessages);
							XmppNetUtils.sendMessageList(activity,
									activityMessages, DeliveryChannel.HTTP);
						}
					});
				}

				if (battleMessages.size() > 0) {
					ThreadPools.execute(new Runnable() {

						@Override
						public void run() {
							BattleNotifyDao
									.saveMessages(activity, account,
											battleMessages);
							XmppNetUtils.sendMessageList(activity,
									battleMessages, DeliveryChannel.HTTP);
						}
					});
				}

				// Can be an empty list when every fetched message was a notice, unlike the null
				// returned when nothing was fetched.
				return msgList;

			}
		}
		return null;
	}

	/**
	 * 拉取好友之间的消息
	 */
	public List<XMPPMessageWapper> fetchFriendMessages(final String account,
                                     String peerId) {

		// Unlike fetchMessages, every payload message is stored as chat with no type filtering.
		// The unwrapped list is what gets reported back.
		cc.velroro.im.xmpp.ServerResponse response = XmppNetUtils
				.sendSimpleMessage(activity, account, peerId);
		if (response != null && response.getReturnCode() == 200) {

			@SuppressWarnings("unchecked")
			List<IXMPPMessage> list = (List<IXMPPMessage>) response.getPayload();
			if (list != null && list.size() > 0) {

				List<XMPPMessageWapper> msgList = new ArrayList<XMPPMessageWapper>(
						list.size());
				for (IXMPPMessage xmppMessage : list) {
					XMPPMessageWapper wapper = new XMPPMessageWapper(
							xmppMessage);
					wapper.setDeliveryStatus(DeliveryChannel.HTTP);
					msgList.add(wapper);
				}

				ChatMessageStore.saveMessages(activity, session, account,
						msgList);

				XmppNetUtils.sendXmppMessages(activity, list,
						DeliveryChannel.HTTP);

				return msgList;
			}
		}
		return null;
	}

	public void sendUserLocation() {
	}

	/**
	 * Runs pullMessages in the background. If the weakly held activity has been collected by then,
	 * the task does nothing.
	 */
	private static class SyncTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference<Activity> activityRef;

		private final SettingsApi session;

		private final String account;

		/**
		 * A page shorter than this is taken as the last one.
		 */
		private static final int PAGE_SIZE = 100;

		public SyncTask(Activity activity, SettingsApi session,
				String account) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.session = session;
			this.account = account;
		}

		/**
		 * Requests pages with the same arguments until the response is null or not 200, the
		 * payload is null or empty, or a page is short. For example, with 250 messages pending,
		 * pages of 100, 100 and 50 arrive and the third ends the loop.
		 */
		protected Void pullMessages(Void... params) {

			Activity activity = activityRef.get();
			if (activity != null) {

				String userId = Session.getUserId(session);

				ServerResponse response = XmppNetUtils
						.sendContactMessage(activity, userId, account,
								PAGE_SIZE);
				boolean notifyOfflineAccept = false;

				while (response != null
						&& response.getReturnCode() == 200) {
					@SuppressWarnings("unchecked")
					List<IXMPPMessage> list = (List<IXMPPMessage>) response
							.getPayload();
					if (list == null || list.isEmpty()) {
						break;
					}

					// Works as a sticky OR: once any page reports an accept, the flag stays true
					// for the rest of the loop.
					notifyOfflineAccept = dispatchMessages(activity,
							userId, list) ? true : notifyOfflineAccept;
					if (list.size() < PAGE_SIZE) {
						break;
					}

					response = XmppNetUtils.sendContactMessage(activity,
							userId, account, PAGE_SIZE);
				}

				if (notifyOfflineAccept) {
					ThreadPools.execute(new Runnable() {

						@Override
						public void run() {
						}
					});
				}

			}
			return null;
		}

		/**
		 * Sorts one page like fetchMessages, but group messages are picked out in the same pass
		 * with no isGroup switch. Every save runs synchronously on this background thread, in a
		 * fixed order: chat, groups, circle, activity, battle. Each routed raw message is also
		 * added to mops for the report-back.
		 */
		private boolean dispatchMessages(Activity activity, String userId,
				List<IXMPPMessage> list) {
			List<XMPPMessageWapper> msgList = new ArrayList<XMPPMessageWapper>(
					list.size());
			final List<XMPPMessageWapper> circleMessages = new ArrayList<XMPPMessageWapper>();
			final List<XMPPMessageWapper> activityMessages = new ArrayList<XMPPMessageWapper>();
			final List<XMPPMessageWapper> battleMessages = new ArrayList<XMPPMessageWapper>();
			final List<XMPPMessageWapper> groups = new ArrayList<XMPPMessageWapper>(
					list.size());
			final List<IXMPPMessage> mops = new ArrayList<IXMPPMessage>(
					list.size());
			for (IXMPPMessage xmppMessage : list) {
				MessageType type = xmppMessage.getType();
				if (xmppMessage.getMessageType().equals("activity")) {
					XMPPMessageWapper wapper = new XMPPMessageWapper(
							xmppMessage);
					wapper.setDeliveryStatus(DeliveryChannel.HTTP);
					activityMessages.add(wapper);
					mops.add(xmppMessage);
				} else if (xmppMessage.getMessageType().equals("battle")) {

					XMPPMessageWapper wapper = new XMPPMessageWapper(
							xmppMessage);
					wapper.setDeliveryStatus(DeliveryChannel.HTTP);
					battleMessages.add(wapper);
					mops.add(xmppMessage);
				} else if (type == MessageType.NORMAL
						|| type == MessageType.GROUPRECV
						|| type == MessageType.VERIFY) {

					// Circle notices are tested before plain VERIFY. Otherwise a "#Circle" verify
					// would be saved as chat.
					if (type == MessageType.VERIFY
							&& xmppMessage.getContent() != null
							&& xmppMessage.getContent().startsWith("#Circle")) {
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						circleMessages.add(wapper);
						mops.add(xmppMessage);
					} else if (type == MessageType.NORMAL
							|| type == MessageType.VERIFY) {
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						msgList.add(wapper);
						mops.add(xmppMessage);
					} else if (xmppMessage.getGroupId() != null
							&& type == MessageType.GROUPRECV) {
						XMPPMessageWapper wapper = new XMPPMessageWapper(
								xmppMessage);
						wapper.setDeliveryStatus(DeliveryChannel.HTTP);
						groups.add(wapper);
						mops.add(xmppMessage);
					}
				}
			}

			if (msgList.size() > 0) {
				ChatMessageStore.saveMessages(activity, session, userId,
						msgList);
			}

			if (groups.size() > 0) {
				processGroupMessages(activity, session, userId, groups);
			}

			if (circleMessages.size() > 0) {
				CircleNotifyDao.saveMessages(activity, userId,
						circleMessages);
			}

			if (activityMessages.size() > 0) {
				MessageDao.saveMessages(activity, userId,
						activityMessages);
			}

			if (battleMessages.size() > 0) {
				BattleNotifyDao.saveMessages(activity, userId,
						battleMessages);
			}

			// Only messages that were stored in this pass are reported back over HTTP. Any type
			// not routed above is left out of mops.
			if (mops.size() > 0) {
				XmppNetUtils.sendXmppMessages(activity, mops,
						DeliveryChannel.HTTP);
			}

			// Returns true when any routed message is a VERIFY whose content starts with
			// "#Accept#". Such messages are stored as chat above.
			boolean notifyOfflineAccept = false;
			for (IXMPPMessage msg : mops) {
				if (!notifyOfflineAccept
						&& msg.getType() == MessageType.VERIFY
						&& msg.getContent() != null
						&& msg.getContent().startsWith("#Accept#")) {
					notifyOfflineAccept = true;
					break;
				}
			}
			return notifyOfflineAccept;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Delegates so the paging logic sits in its own named method.
			return pullMessages(params);
		}
	}

	/**
	 * Collects each distinct group id in first-seen order, and a null id counts once. It then
	 * looks up the matching circles in one batch and falls back to a single lookup for ids the
	 * batch missed. When the batch lookup returns null, nothing in msgList is saved.
	 */
	private static void processGroupMessages(Context context, SettingsApi settings,
			String account, List<XMPPMessageWapper> msgList) {
		List<String> groupIds = new ArrayList<String>();
		for (XMPPMessageWapper xmppMessage : msgList) {

			String groupId = xmppMessage.getMessage().getGroupId();
			if (!groupIds.contains(groupId)) {
				groupIds.add(groupId);
			}
		}

		Map<String, CircleInfo> exMap = CircleDao.findCirclesByIds(
				context, account, groupIds);
		if (exMap != null) {

			for (String id : groupIds) {
				if (!exMap.containsKey(id)) {

					for (XMPPMessageWapper xmppMessage : msgList) {
						if (xmppMessage.getMessage().getGroupId()
								.equals(id)) {

							xmppMessage.getMessage()
									.getServerDate().getTime();
						}
					}

					CircleInfo info = CircleDao.findCircleById(
							context, account, id);
					if (info != null) {
						exMap.put(id, info);
					}
				}
			}

			// Stores the circle name as the attachment id; messages whose circle was never found
			// keep their previous value. A "dynamic" message gets a read time of now unless its
			// circle's dynamicFlag is 1. For example, flag 0 marks it read at once, while flag 1
			// leaves it unread.
			for (XMPPMessageWapper xmppMessage : msgList) {

				if (exMap.containsKey(xmppMessage.getMessage().getGroupId())) {

					String circleName = exMap
							.get(xmppMessage.getMessage().getGroupId()).getName();
					xmppMessage.setAttachmentId(circleName);
				}

				if ("dynamic".equals(xmppMessage.getMessage()
						.getMessageType())) {

					CircleInfo info = CircleDao.findCircleById(
							context, account, xmppMessage.getMessage()
									.getGroupId());
					if (info != null && info.getDynamicFlag() != 1) {
						xmppMessage.setReadDateTime(new Date());
					}
				}
			}

			// A single message is saved with its group id and circle name passed explicitly; two
			// or more go through the batch save.
			if (msgList.size() == 1) {
				XMPPMessageWapper xmppMessage = msgList.get(0);
				ChatMessageStore.saveGroupMessage(context, settings,
						account, null, xmppMessage, xmppMessage
								.getMessage().getGroupId(), xmppMessage
								.getAttachmentId());
			} else {
				ChatMessageStore.saveGroupMessages(context, settings,
						account, msgList);
			}
		}
	}

}
