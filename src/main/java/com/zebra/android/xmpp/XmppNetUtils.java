/*
 * Sends chat messages to the IM server over HTTP and wraps its read-receipt, history, lookup,
 * logout and language calls. Every call goes through MessageRequestUtils with the URL from
 * getServerUrl and the headers from XmppConnectionConfig.getHeaders, so both must be valid before
 * any request is made. The send methods write the current language into the message first and let
 * exceptions reach the caller. All other methods catch every Throwable and return null, so a null
 * result can mean either a failed request or a local error.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.text.TextUtils;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.MessageRequestUtils;
import cc.velroro.im.xmpp.ProgressListener;
import cc.velroro.im.xmpp.ServerResponse;

import com.zebra.paoyou.R;

import app.util.ChannelUtil;
import app.util.DeviceIdUtil;

import java.util.Date;
import java.util.List;

public class XmppNetUtils {

    @SuppressWarnings("unused")
    private static final String           TAG   = "NetUtils";
    /**
     * Read once when the class loads, so a later change to XmppConnectionConfig.enabled does not
     * affect request logging.
     */
    private static final boolean          DEBUG = XmppConnectionConfig.enabled;

    public static String getServerUrl(Context context) {

        // A system property named by ServerConfig.IM_URL_SETTING overrides the built-in default,
        // which lets the endpoint change at runtime without rebuilding.
        return System.getProperty(com.zebra.android.util.ServerConfig.IM_URL_SETTING, "http://api.chat-service.example:8092/imserver/");

    }

    public static ServerResponse sendMessage(Context context, XMPPMessageWapper packet) throws Exception {
        return sendMessageWithCallback(context, packet, null);
    }

    public static ServerResponse sendMessageWithCallback(Context context, XMPPMessageWapper wapper, ProgressListener listener) throws Exception {
        String language = context.getString(R.string.language);
        // The language comes from the localized language string resource and is written into the
        // message itself, so it matches the device locale at send time.
        wapper.getMessage().setLanguage(language);
        // The wrapper is passed both as the source of the message and as the last argument,
        // alongside the optional progress listener, which may be null as sendMessage passes it.
        return MessageRequestUtils.sendMessageWithCallback(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), DEBUG, wapper.getMessage(), listener, wapper);
    }

    /**
     * Uses the file-message request with no progress listener and, like sendMessageWithCallback,
     * lets failures propagate as exceptions.
     */
    public static ServerResponse sendMessageWithoutCallback(Context context, XMPPMessageWapper packet) throws Exception {
        String language = context.getString(R.string.language);
        packet.getMessage().setLanguage(language);
        return MessageRequestUtils.sendFileMessage(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), DEBUG, packet.getMessage());
    }

    /**
     * Marks a single server message as read on the given delivery channel, returning null when the
     * request throws.
     */
    public static ServerResponse sendTextMessage(Context context, String messageId, DeliveryChannel channel) {
        ServerResponse resp = null;
        try {
            resp = MessageRequestUtils.markMessageRead(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), messageId, channel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendMessageList(Context context, List<XMPPMessageWapper> messages, DeliveryChannel channel) {
        ServerResponse resp = null;
        // A null or empty list sends nothing and returns null.
        if (messages != null && messages.size() != 0) {
            // 以逗号拼接各消息的ID
            StringBuilder builder = new StringBuilder();
            for (XMPPMessageWapper msg : messages) {
                // Ids are comma-joined with no leading or trailing comma, so ids a, b and c are
                // sent as "a,b,c" in a single read-mark request.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(msg.getMessage().getServerMessageId());
            }
            try {
                resp = MessageRequestUtils.markMessageRead(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), builder.toString(), channel);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * Passes the message list unchanged to the list variant of the read-mark request; unlike
     * sendMessageList, it does not skip an empty or null list itself.
     */
    public static ServerResponse sendXmppMessages(Context context, List<IXMPPMessage> messages, DeliveryChannel channel) {
        ServerResponse resp = null;
        try {
            resp = MessageRequestUtils.markListRead(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), messages, channel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendMessageArray(Context context, IXMPPMessage[] messages, DeliveryChannel channel) {
        ServerResponse resp = null;
        try {
            resp = MessageRequestUtils.markArrayRead(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), messages, channel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendContactMessage(Context context, String threadId, String replyId, int count) {
        ServerResponse resp = null;
        try {
            // Requests up to count messages of a thread relative to replyId; any error is
            // swallowed and yields null.
            resp = MessageRequestUtils.getThreadMessageList(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), threadId, replyId, count);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendFullMessage(Context context, String threadId, String messageId, boolean flag, String extra, boolean flag2, boolean flag3, int count, Date end) {
        ServerResponse resp = null;
        try {
            // All flags, the extra string, the count and the end date are forwarded in order to
            // getThreadMessages without any checks.
            resp = MessageRequestUtils.getThreadMessages(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), threadId, messageId, flag, extra, flag2, flag3, count, end);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendSimpleMessage(Context context, String columnName, String value) {
        ServerResponse resp = null;
        try {
            // Looks up messages whose given column equals the value, returning null on any error.
            resp = MessageRequestUtils.getMessagesById(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), columnName, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendMessageWithLocalId(Context context, String account) {
        ServerResponse resp = null;
        try {
            String mac = ChannelUtil.getMacAddress(context);
            if (mac != null) {
                // Colons are stripped so the MAC-based id is a bare character string.
                mac = mac.replace(":", "");
            }
            String uuid = DeviceIdUtil.getDeviceId(context);
            // The device id is preferred and the stripped MAC is used only when the device id is
            // null or empty; this id is sent with the account in a logout request.
            String deviceId = !TextUtils.isEmpty(uuid) ? uuid : mac;
            resp = MessageRequestUtils.logout(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), deviceId, account);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static ServerResponse sendMessageWithLanguage(Context context, String account) {
        ServerResponse resp = null;
        try {
            String language = context.getString(R.string.language);
            // Sends the language from the localized language string resource for the account, so
            // the server learns the current locale even when no message is being sent.
            resp = MessageRequestUtils.setLanguage(context, getServerUrl(context), XmppConnectionConfig.getHeaders(context), language, account);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resp;
    }

}
