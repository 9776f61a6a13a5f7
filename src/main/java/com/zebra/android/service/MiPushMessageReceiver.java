/*
 * Receives Xiaomi push SDK callbacks. Pass-through JSON messages are parsed into chat messages and
 * handed to ZebraCoreService, and a clicked notification opens ZebraActivity with the original
 * message. Command results record the registration id and the alias, topic and accept-time values.
 * The fields hold only the latest values seen by this receiver instance.
 */
package com.zebra.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cc.velroro.im.core.MessageParser;
import cc.velroro.im.xmpp.IXMPPMessage;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zebra.android.ui.ZebraActivity;

import hk.taldazo.common.log.LogUtil;
import app.data.session.Session;
import app.settings.AppPrefs;
import app.settings.SharedPrefsSettings;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MiPushMessageReceiver
 * @Description: 小米推送消息接收器
 * 
 */

public class MiPushMessageReceiver extends
		PushMessageReceiver {

	private static final String TAG = "MiPushMessageReceiver";
	
	private static final String EXTRA_MESSAGE_KEY = "KEY_MESSAGE";
	
	private String content;
	private String userAccount;
	
	private long messageTimestamp = -1;
	
	private String regId;
	private String appId;
	private String alias;
	private String topic;
	private String acceptStartTime;
	private String acceptEndTime;

	@Override
	public void onReceivePassThroughMessage(Context context,
			MiPushMessage message) {
		// Topic takes precedence: the alias is recorded only when the message has no topic.
		content = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}
		handleTextMessage(context, content);
	}

	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		content = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}

		// 跳转到具体页面
		Intent intent = new Intent(context, ZebraActivity.class);
		// The whole push message is passed under KEY_MESSAGE for the activity to read. NEW_TASK is
		// required because a receiver's context has no activity task.
		intent.putExtra(EXTRA_MESSAGE_KEY, message);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage message) {
		content = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}

		SharedPrefsSettings sp = new SharedPrefsSettings(context);
		Session.getUserId(sp);
	}
	
	@Override
	public void onCommandResult(Context context,
			MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();

		// Missing or short argument lists give null arguments instead of an index error. cmdArg1
		// carries the registration id, alias or topic, and cmdArg2 carries the accept-time end.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);

		// Each branch updates its field only when the result code is 0, meaning success; other
		// codes leave earlier values in place.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0) {
				regId = cmdArg1;
				SharedPrefsSettings settings = new SharedPrefsSettings(context);
				// Here the registration id is saved as the device token, while
				// onReceiveRegisterResult saves it through AppPrefs.
				settings.setDeviceToken(regId);
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0) {
				alias = cmdArg1;
			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0) {
				alias = cmdArg1;
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0) {
				topic = cmdArg1;
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0) {
				topic = cmdArg1;
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0) {
				acceptStartTime = cmdArg1;
				acceptEndTime = cmdArg2;
			}
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context,
			MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);

		if ("register".equals(command)) {
			if (message.getResultCode() == 0) {
				regId = cmdArg1;
				AppPrefs.setRegId(context, regId);
			}
		}
	}

	/**
	 * Parses the payload as JSON. messageid, sender, receiver and type are required, because
	 * getString throws on a missing key and the error is only printed. Type 10 reads CID and
	 * stops. Any other type becomes an incoming message timestamped now, forwarded only when its
	 * receiver equals the stored user id.
	 */
	private void handleTextMessage(Context context, String content) {
		LogUtil.d(TAG, "onTextMessage#content=" + content);

		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject contentJson = new JSONObject(content);

				String messageid = contentJson.getString("messageid");
				String sender = contentJson.getString("sender");
				String receiver = contentJson.getString("receiver");

				String type = contentJson.getString("type");
				if (type != null && "10".equals(type)) {
					contentJson.getString("CID");
				} else if (messageid != null && sender != null
						&& receiver != null) {
					IXMPPMessage zebraMessage = new IXMPPMessage(
							IXMPPMessage.Direction.IN, new Date());
					MessageParser.fillFromJson(zebraMessage,
							contentJson);

					SharedPrefsSettings sp = new SharedPrefsSettings(context);
					String current = Session.getUserId(sp);
					if (!TextUtils.isEmpty(current)
							&& current.equals(zebraMessage
									.getReceiver())) {
						forwardMessage(context, zebraMessage);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts ZebraCoreService with the message as a parcelable extra under cloudconstant_data, but
	 * only while the session is logged in; otherwise the message is dropped.
	 */
	protected void forwardMessage(Context context,
			IXMPPMessage message) {
		LogUtil.i(TAG, "Received XG Push Message");

		SharedPrefsSettings preferences = new SharedPrefsSettings(context);
		if (Session.isLoggedIn(preferences)) {
			Bundle data = new Bundle();
			data.putParcelable("cloudconstant_data", message);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(context, ZebraCoreService.class);
			intent.putExtras(data);
			context.startService(intent);
		}
	}
}
