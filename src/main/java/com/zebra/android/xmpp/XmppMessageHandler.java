/*
 * Routes incoming XMPP messages and commands for the signed-in user into local storage and app
 * events. handleIncoming filters by type, stores battle messages, refreshes the profile on level
 * messages, drops repeated server ids and notifies one static listener. dispatchMessage then
 * either saves a message at once or queues it in MessageHandler. MessageHandler runs on its own
 * HandlerThread, batches queued messages for 1200 ms, groups them by receiver and saves them on
 * the ThreadPools pool. It also turns circle commands into database updates and events. Its work
 * is skipped whenever its weak service reference has been cleared.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.api.AccountApi;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.Session;
import app.settings.SettingsApi;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.UserDao;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.data.user.MessageDao;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.util.SystemAccountUtils;

import app.concurrent.ThreadPools;

import app.http.ApiResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class XmppMessageHandler {

	private static final String TAG = XmppMessageHandler.class.getSimpleName();
	private final ZebraCoreService service;
	private final SettingsApi session;

	/**
	 * Server message ids already passed to the listener. Ids are only added here, so a repeat of
	 * any earlier id is refused for the life of this object.
	 */
	private final List<String> processedMessageIds = new ArrayList<String>();
	/**
	 * Time of the first message that took the batching branch; -1 means none has yet.
	 */
	private long lastBatchTime = -1;

	private final MessageHandler handler;
	private HandlerThread workerThread;

	public XmppMessageHandler(ZebraCoreService service, SettingsApi session) {
		this.service = service;
		this.session = session;

		// Dedicated thread whose Looper drives MessageHandler, so handleMessage runs off the
		// caller's thread.
		workerThread = new HandlerThread("xmpp_tool_thread");
		workerThread.start();
		this.handler = new MessageHandler(service, this, session, workerThread.getLooper());
		init();
	}

	private void init() {

	}

	/**
	 * Returns true when the message was taken (stored, queued or saved as battle) and false for
	 * other types or a repeated id. Only messages addressed to the session user go through the
	 * type, duplicate and listener steps; messages of the accepted types for another receiver are
	 * still dispatched.
	 */
	public boolean handleIncoming(IXMPPMessage msg, DeliveryChannel channel) {
		IXMPPMessage.MessageType type = msg.getType();
		if (type == IXMPPMessage.MessageType.NORMAL ||
				type == IXMPPMessage.MessageType.GROUPRECV ||
				type == IXMPPMessage.MessageType.VERIFY) {
			final String ownerId = Session.getUserId(session);
			XMPPMessageWapper message = new XMPPMessageWapper(msg);
			message.setDeliveryStatus(channel);
			// 处理归属
			String receiver = msg.getReceiver();
			if (receiver.equals(ownerId)) {

				String msgType = msg.getMessageType();
				// Battle messages are stored on their own and return before the duplicate check,
				// so they reach neither the listener nor the chat store.
				if ("battle".equals(msgType)) {
					handler.saveBattleMessage(message, ownerId);
					return true;
				} else if ("level".equals(msgType)) {
					// A level message starts a background profile refresh and then continues as an
					// ordinary message.
					refreshUserInfo();
				}

				String msgId = msg.getServerMessageId();
				// The unlocked check is a quick reject; the locked recheck keeps two threads
				// carrying the same id from both adding it.
				if (processedMessageIds.contains(msgId)) {
					return false;
				}
				synchronized (processedMessageIds) {
					if (processedMessageIds.contains(msgId)) {
						return false;
					}
					processedMessageIds.add(msgId);
				}
				notifyListener(message);
			}

			// Dispatch uses the receiver, so a message for another account is stored under that
			// account's id.
			dispatchMessage(message, type, msg.getReceiver());
			return true;
		}
		return false;
	}

	/**
	 * VERIFY messages starting with "#Circle" go to the circle notification store. All others pass
	 * the accept check and the timing rule below.
	 */
	private void dispatchMessage(XMPPMessageWapper message, IXMPPMessage.MessageType type, String userId) {
		// save message
		if (type == IXMPPMessage.MessageType.VERIFY &&
				(message.getMessage().getContent() != null && message.getMessage().getContent().startsWith("#Circle"))) {
			handler.saveFriendMessage(message, userId);
		} else {
			long current = System.currentTimeMillis();
			if (SystemAccountUtils.isSystemAccount(service, message.getMessage().getSender())
					&& message.getMessage().getContent() != null
					&& message.getMessage().getContent().endsWith("已被会长解散")) {
				// dissolved-circle notices from a system account need no extra handling here
			}

			if (type == IXMPPMessage.MessageType.VERIFY
					&& message.getMessage().getContent() != null
					&& message.getMessage().getContent().startsWith("#Accept#")) {
				// A VERIFY message starting with "#Accept#" posts an event carrying the sender and
				// is then stored like any other.
				EventPoster.getInstance().postFirstType(message.getMessage().getSender());
			}
			/**
			 *  单聊消息如果超过个时间就单独保存
			 */
			if (lastBatchTime > 0) {
				// lastBatchTime is set once, by the first message. Later messages arriving within
				// 3000 ms of it are queued for a batch save, and after that each is saved on its
				// own. For example, the first message at t=0 queues, t=2000 queues, and t=3500
				// saves alone.
				if ((current - lastBatchTime) > 3000) {
					handler.dispatchToService(type, message, userId);
				} else {
					handler.enqueueMessage(type, message);
				}
			} else {
				// The first message opens the window and is queued.
				lastBatchTime = current;
				handler.enqueueMessage(type, message);
			}
		}
	}

	/**
	 * On the shared pool, fetches the current user's info from the server. On success it writes
	 * the info to the local user table and the session, then posts a reset event; a failed result
	 * is ignored.
	 */
	private void refreshUserInfo() {
		ThreadPools.execute(new Runnable() {
			@Override
			public void run() {
				User user = Session.getUser(session);
				if (user != null) {
					ApiResult result = AccountApi.getUserInfo(service, user.getUserId(), user.getUserId());
					if (result != null && result.isSuccess()) {
						UserInfo userInfo = (UserInfo) result.getData();
						UserDao.updateUser(service, userInfo);
						Session.updateUser(session, userInfo.toUser());
						EventPoster.getInstance().postReset();
					}
				}
			}
		});
	}

	/**
	 * Returns false only for activity and battle commands, which are saved here; every other
	 * command returns true. Commands not addressed to the session user are not acted on.
	 */
	public boolean handleCommand(IXMPPMessage msg, DeliveryChannel channel) {
		String session_id = Session.getUserId(session);
		boolean keep = true;
		// 处理归属
		String receiver = msg.getReceiver();
		if (receiver.equals(session_id)) {
			final String content = msg.getContent();
			Message handlerMsg;
			XMPPMessageWapper message = new XMPPMessageWapper(msg);
			message.setDeliveryStatus(channel);
			if ("activity".equals(msg.getMessageType())) {
				handler.saveActivityMessage(message, session_id);
				keep = false; // false表示背处理了
			} else if ("battle".equals(msg.getMessageType())) {
				handler.saveBattleMessage(message, session_id);
				keep = false; // false表示背处理了
			} else if ("checkCode".equals(msg.getMessageType())) {
				// A checkCode command posts a clear event and is not stored.
				EventPoster.getInstance().postClear();
			} else if (USERCMD_UPGROUP.equals(content)) { // 组设置更新
				handlerMsg = handler.obtainMessage(MessageHandler.MSG_GROUP_SETTING);
				handlerMsg.obj = message;
				handler.sendMessage(handlerMsg);
			} else if (USERCMD_UPCIRCLE.equals(content)) { // 圈设置更新
				handlerMsg = handler.obtainMessage(MessageHandler.MSG_CIRCLE_SETTING);
				handlerMsg.obj = message;
				handler.sendMessage(handlerMsg);
			} else if (USERCMD_UPDATECIRCLEDATA.equals(content)) {
				handlerMsg = handler.obtainMessage(MessageHandler.MSG_CIRCLE_DATA);
				handlerMsg.obj = message;
				handler.sendMessage(handlerMsg);
			} else if ("removecircledata".equals(content)
					|| "deletecircledata".equals(content)) { // 此组被删除/当前用户被Remove
				// The command is rewritten in place as a system text message for the circle named
				// in the body. The listener sees it with the command as its content and title,
				// before the content is replaced with a circle notice marker below.
				msg.setGroupId(msg.getBody());
				msg.setType(IXMPPMessage.MessageType.SYSTEM);
				msg.setTitle(msg.getContent());
				msg.setSender(msg.getBody());
				msg.setFileType(IXMPPMessage.ContentType.MESSAGE);
				msg.setMessageType("text");
				notifyListener(message);
				Message circMsg = null;
				if (content.equals("deletecircledata")) {
					circMsg = handler.obtainMessage(MessageHandler.MSG_CIRCLE_DELETE);
					msg.setContent("#NotifyCircle#del");
				} else if (content.equals("removecircledata")) {
					circMsg = handler.obtainMessage(MessageHandler.MSG_CIRCLE_REMOVE);
					msg.setContent("#NotifyCircle#beRemove");
				}
				if (circMsg != null) {
					circMsg.obj = message;
					handler.sendMessage(circMsg);
				}
			} else if (CMD_RESPONSERECEIVERINVITE.equals(content)) {
				// The invite receipt is sent from the handler thread through MSG_INVITE.
				handlerMsg = handler.obtainMessage(MessageHandler.MSG_INVITE);
				handlerMsg.obj = message;
				handler.sendMessage(handlerMsg);
			} else if (POST_DELETEFRIEND.equals(content)) {
                // The body carries the removed friend's id. The cached contact gets relation 1 at
                // once, while the database update runs on the pool.
                final String id = message.getMessage().getBody();
                ContactUser contact = ContactRepository.getContact(service, session, id);
                if (contact!= null) {
                    contact.setRelation(1);
                }
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        String owner = Session.getUserId(session);
                        UserContactDao.markAsRemoved(service, owner, id);
                    }
                });

				// 移除好友关系 app更新最近聊天列表
				EventPoster.getInstance().postSecondType(message.getMessage().getBody());
			}
		}

		return keep;
	}

	/**
	 * Static and synchronized on the class, so circle refreshes from every instance run one at a
	 * time. It fetches circle info for the owner and circle.
	 */
	public static synchronized void updateCircleRecord(Context context, String ownerId, String circleId, long lastMsgTime) {
        CircleActions.getCircleInfo(context, ownerId, circleId);
	}

	/**
	 * Passes the server message id and channel to XmppNetUtils.sendTextMessage on the pool. Any
	 * exception is printed and swallowed, so it never reaches the caller.
	 */
	public void processSingleMessage(final IXMPPMessage message, final DeliveryChannel channel) {
		ThreadPools.execute(new Runnable() {
			@Override
			public void run() {
				try {
					XmppNetUtils.sendTextMessage(service, message.getServerMessageId(), channel);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Sends the whole list in one call on the pool, with the same exception handling as the single
	 * case.
	 */
	public void processMessageBatch(final List<IXMPPMessage> messages, final DeliveryChannel channel) {
		ThreadPools.execute(new Runnable() {
			@Override
			public void run() {
				try {
					XmppNetUtils.sendXmppMessages(service, messages, channel);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private final static String USERCMD_UPGROUP = "updategroupsetting"; // 组
	private final static String USERCMD_UPCIRCLE = "updatecirclesetting"; // 圈
	private final static String USERCMD_UPDATECIRCLEDATA = "updatecircledata"; // 圈

	private final static String POST_DELETEFRIEND = "deletefrienddata";
	private static final String CMD_RESPONSERECEIVERINVITE = "receiverInvite";

	/**
	 * Runs on the worker Looper. Its two queues are filled from caller threads and drained here,
	 * so both sides lock the queue; all database work is then handed to ThreadPools.
	 */
	private static class MessageHandler extends Handler {
		public final static int MSG_BATCH_NORMAL = 0;
		public final static int MSG_BATCH_GROUP = 1;
		public final static int MSG_FLUSH_NORMAL = 2;
		public final static int MSG_FLUSH_GROUP = 3;
		public final static int MSG_CIRCLE_REMOVE = 4;
		public final static int MSG_GROUP_SETTING = 5; // 组
		public final static int MSG_CIRCLE_DATA = 7; // 圈   圈内数据
		public final static int MSG_INVITE = 8; // 圈   邀请回执
		public final static int MSG_CIRCLE_DELETE = 9; // 圈   删除
		public final static int MSG_CIRCLE_SETTING = 10; // 圈   设置

		/**
		 * Wait after the first queued message before its batch is saved. Messages arriving in that
		 * window join the same batch.
		 */
		private final static int BATCH_DELAY_MS = 1200;

		private final List<XMPPMessageWapper> normalQueue = new ArrayList<XMPPMessageWapper>();
		private final List<XMPPMessageWapper> groupQueue = new ArrayList<XMPPMessageWapper>();
		private final WeakReference<ZebraCoreService> serviceRef;
		private final XmppMessageHandler parent;
		private final SettingsApi session;

		public MessageHandler(ZebraCoreService service, XmppMessageHandler parent,
							  SettingsApi session, Looper loop) {
			super(loop);
			this.serviceRef = new WeakReference<ZebraCoreService>(service);
			this.parent = parent;
			this.session = session;
		}

		/**
		 * Posts the delayed batch message only when none is pending, so a burst within 1200 ms
		 * produces one save. Types other than these three are not queued.
		 */
		public void enqueueMessage(IXMPPMessage.MessageType type, XMPPMessageWapper message) {
			if (type == IXMPPMessage.MessageType.NORMAL || type == IXMPPMessage.MessageType.VERIFY) {
				synchronized (normalQueue) {
					normalQueue.add(message);
					if (!hasMessages(MSG_BATCH_NORMAL)) {
						sendEmptyMessageDelayed(MSG_BATCH_NORMAL, BATCH_DELAY_MS);
					}
				}
			} else if (type == IXMPPMessage.MessageType.GROUPRECV) {
				synchronized (groupQueue) {
					groupQueue.add(message);
					if (!hasMessages(MSG_BATCH_GROUP)) {
						sendEmptyMessageDelayed(MSG_BATCH_GROUP, BATCH_DELAY_MS);
					}
				}
			}
		}

		/**
		 * The save methods below differ only in which store they call. Each runs on the pool and
		 * does nothing if the service reference has been cleared.
		 */
		public void saveFriendMessage(final XMPPMessageWapper message, final String userId) {
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ZebraCoreService sc = serviceRef.get();
					if (sc != null) {
						CircleNotifyDao.saveMessage(sc, userId, null, message);
					}
				}
			});
		}

		public void saveActivityMessage(final XMPPMessageWapper message, final String userId) {
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ZebraCoreService sc = serviceRef.get();
					if (sc != null) {
						MessageDao.saveMessage(sc, userId, null, message);
					}
				}
			});
		}

		public void saveBattleMessage(final XMPPMessageWapper message, final String userId) {
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ZebraCoreService sc = serviceRef.get();
					if (sc != null) {
						BattleNotifyDao.saveMessage(sc, userId, null, message);
					}
				}
			});
		}

		/**
		 * Saves one message at once instead of batching it. Chat messages are saved with a
		 * nickname looked up from the peer; circle messages go through handleCircleMessage.
		 */
		public void dispatchToService(IXMPPMessage.MessageType type, final XMPPMessageWapper message, final String userId) {
			if (type == IXMPPMessage.MessageType.NORMAL || type == IXMPPMessage.MessageType.VERIFY) {
				ThreadPools.execute(new Runnable() {
					@Override
					public void run() {
						ZebraCoreService sc = serviceRef.get();
						if (sc != null) {
							String nickName = UserContactDao.getNameByPhoneNumber(sc, userId,
									message.getMessage().getPeer());
							ChatMessageStore.saveMessage(sc, session, userId, null, message, 0, nickName);
						}
					}
				});
			} else if (type == IXMPPMessage.MessageType.GROUPRECV) {
				ThreadPools.execute(new Runnable() {
					@Override
					public void run() {
						ZebraCoreService sc = serviceRef.get();
						if (sc != null) {
							handleCircleMessage(sc, userId, message);
						}
					}
				});
			}
		}

		/**
		 * Uses the stored circle when it is flagged and otherwise fetches it. Dynamic messages are
		 * marked read now unless the circle's dynamic flag is 1. An "#NotifyCircle#Add" notice
		 * clears circle settings for the user alone when it came from them, or else for each
		 * listed member. The message is saved under the circle name, or under the receiver name
		 * when no circle was found.
		 */
		private void handleCircleMessage(Context context, String userId, XMPPMessageWapper circMsg) {
            String circleId = circMsg.getMessage().getGroupId();
            String name;
            CircleInfo circ = CircleDao.findCircleById(context, userId, circleId);
            if (circ == null || !circ.isFlagged()) {
                circ = CircleActions.getCircleInfo(context, userId, circleId);
            }
            if ("dynamic".equals(circMsg.getMessage().getMessageType())) {
                if (circ != null && circ.getDynamicFlag() != 1) {
                    circMsg.setReadDateTime(new Date());
                }
            }
            // A circle message without text skips the member notice handling.
            if (circMsg.getMessage().getContent() != null
                    && circMsg.getMessage().getContent().startsWith("#NotifyCircle#Add")) {
                XmppMessageHelper.MessageInfo info = XmppMessageHelper.buildMessageInfo(context, session, userId, circleId, circMsg.getMessage().getContent());
                if (info != null) {
                    if (info.fromSelf) {
                        CircleDao.removeCircleSetting(context, userId, circleId);
                        EventPoster.getInstance().postThirdId(circMsg.getMessage().getGroupId());
                    } else if (info.members != null) {
                        for (String ul : info.members.keySet()) {
                            CircleDao.removeCircleSetting(context, ul, circleId);
                        }
                        EventPoster.getInstance().postMembers(circMsg.getMessage().getGroupId(), info.members);
                    }
                }
            }
            // fetch circle info
            circleId = circMsg.getMessage().getGroupId();
            name = circMsg.getMessage().getReceiverName();
            if (circ != null) {
                name = circ.getName();
            }

            ChatMessageStore.saveGroupMessage(context, session, userId, null, circMsg, circleId, name);
        }

		@Override
		public void handleMessage(Message msg) {
			// With the service reference cleared the message is dropped, and queued items stay
			// where they are until a later batch message.
			ZebraCoreService service = serviceRef.get();
			if (service == null) {
				return;
			}

			final Map<String, List<XMPPMessageWapper>> map;
			List<XMPPMessageWapper> temp;
			switch (msg.what) {
				case MSG_BATCH_NORMAL:
				case MSG_FLUSH_NORMAL: {
					// The size check outside the lock is only a quick skip. Grouping and clearing
					// happen under the lock, which enqueueMessage also takes, so each queued
					// message lands in exactly one batch.
					if (normalQueue.size() > 0) {
						map = new HashMap<String, List<XMPPMessageWapper>>();
						synchronized (normalQueue) {
							if (normalQueue.size() > 0) {
								// Messages are grouped by receiver so each account's list is saved
								// in one call. For example, three messages for A and one for B
								// give two saveMessages calls.
								for (XMPPMessageWapper pair : normalQueue) {
									String key = pair.getMessage().getReceiver();
									temp = map.get(key);
									if (temp == null) {
										temp = new ArrayList<XMPPMessageWapper>();
										map.put(key, temp);
									}
									temp.add(pair);
								}
								normalQueue.clear();
							}
						}
						if (map.size() > 0) {
							ThreadPools.execute(new Runnable() {
								@Override
								public void run() {
									ZebraCoreService sc = serviceRef.get();
									if (sc != null) {
										for (String key : map.keySet()) {
											ChatMessageStore.saveMessages(sc, session, key, map.get(key));
										}
									}
								}
							});
						}
					}
				}
				break;
				case MSG_BATCH_GROUP:
				case MSG_FLUSH_GROUP: { // 收到圈信息
					int size = groupQueue.size();
					map = new HashMap<String, List<XMPPMessageWapper>>();
					if (size > 0) {
						synchronized (groupQueue) {
							if (groupQueue.size() > 0) {
								for (XMPPMessageWapper pair : groupQueue) {
									String key = pair.getMessage().getReceiver();
									temp = map.get(key);
									if (temp == null) {
										temp = new ArrayList<XMPPMessageWapper>();
										map.put(key, temp);
									}
									temp.add(pair);
								}
								groupQueue.clear();
							}
						}
					}
					if (map.size() > 0) {
						ThreadPools.execute(new Runnable() {
							@Override
							public void run() {
								ZebraCoreService sc = serviceRef.get();
								if (sc != null) {
									for (String key : map.keySet()) {
										List<XMPPMessageWapper> msgs = map.get(key);
										if (msgs.size() > 0) {
											// A lone circle message goes through
											// handleCircleMessage, which also looks up the circle;
											// two or more are saved in one bulk call.
											if (msgs.size() == 1) {
												handleCircleMessage(sc, key, msgs.get(0));
											} else {
												ChatMessageStore.saveGroupMessages(sc, session, key, msgs);
											}
										}
									}
								}
							}
						});

					}
				}
				break;
				case MSG_CIRCLE_DELETE:
				case MSG_CIRCLE_REMOVE: {
					// The payload is read here on the handler thread; the worker only uses the
					// captured copies.
					final XMPPMessageWapper message = (XMPPMessageWapper) msg.obj;
					// the Message is recycled after dispatch, so keep its code for the worker
					final int what = msg.what;
					ThreadPools.execute(new Runnable() {
						@Override
						public void run() {
							ZebraCoreService sc = serviceRef.get();
							if (sc != null) {
								String owner = message.getMessage().getReceiver();
								if (what == MSG_CIRCLE_REMOVE) {
									EventPoster.getInstance().postSecondId(message.getMessage().getGroupId());
									// Removal stores setting value 10 and deletion stores 11, both
									// stamped with the server time. This happens before the notice
									// is saved and the circle row is deleted.
									CircleDao.saveCircleSetting(sc, owner, message.getMessage().getGroupId(), 10, message.getMessage().getServerDate().getTime());
								} else {
									EventPoster.getInstance().postFirstId(message.getMessage().getGroupId());
									CircleDao.saveCircleSetting(sc, owner, message.getMessage().getGroupId(), 11, message.getMessage().getServerDate().getTime());
								}
                                // The circle name comes from the repository first and the database
                                // second. The notice is saved only when one of them finds the
                                // circle, but the circle is deleted either way.
                                CircleInfo circleInfo = ContactRepository.getCircle(sc, session, message.getMessage().getGroupId());
                                if (circleInfo == null) {
                                    circleInfo = CircleDao.findCircleById(sc, owner, message.getMessage().getGroupId());
                                }
								if (circleInfo != null) {
                                    String msgData = circleInfo.getName();
									ChatMessageStore.saveGroupMessage(sc, session, owner, null, message, message.getMessage().getSender(), msgData);
								}
								CircleDao.deleteCircle(sc, owner, message.getMessage().getGroupId());
							}
						}
					});
				}
				break;
				case MSG_CIRCLE_DATA:
				case MSG_GROUP_SETTING:
				case MSG_CIRCLE_SETTING: {
					final XMPPMessageWapper msgData = (XMPPMessageWapper) msg.obj;
					ThreadPools.execute(new Runnable() {
						@Override
						public void run() {
							ZebraCoreService sc = serviceRef.get();
							if (sc != null) {
								XmppMessageHandler.updateCircleRecord(sc, msgData.getMessage().getReceiver(),
										msgData.getMessage().getGroupId(), msgData.getMessage().getServerDate().getTime());
							}
						}
					});
				}
				break;
				case MSG_INVITE: {
					final XMPPMessageWapper msgData = (XMPPMessageWapper) msg.obj;
					String mid = msgData.getMessage().getServerMessageId();
					// Runs directly on the handler thread, not on the pool.
					XmppNetUtils.sendTextMessage(service, String.valueOf(mid), msgData.getDeliveryStatus());
				}
				break;
			}
		}
	}

	// message listener
	private final static AtomicReference<MessageCallback> listener = new AtomicReference<MessageCallback>();

	/**
	 * Called on the caller's thread from handleIncoming and handleCommand. With no listener set,
	 * the message is simply not forwarded.
	 */
	private static void notifyListener(XMPPMessageWapper message) {
		MessageCallback l = listener.get();
		if (l != null) {
			l.onMessage(message);
		}
	}

	public static void setListener(MessageCallback callback) {
		listener.set(callback);
	}

	/**
	 * Clears only when the given callback is still the current one, so an older owner does not
	 * remove a newer listener.
	 */
	public static void clearListener(MessageCallback callback) {
		MessageCallback cb = listener.get();
		if (cb == callback) {
			listener.set(null);
		}
	}
}
