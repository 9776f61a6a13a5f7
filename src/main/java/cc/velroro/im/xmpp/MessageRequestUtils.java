/*
 * Builds HTTP form requests for a notification server, posts them, and wraps each JSON reply in a
 * ServerResponse. The requests send messages, mark them read, fetch message history, log out and
 * set the language. Every request appends a fixed action path to the caller's base URL and posts
 * through HttpHelper.postMultipart with the caller's authorization map. Each method returns null
 * when postMultipart returns null. The three fetch methods share one parse step: on return code
 * 200 they turn the "multimessages" array into incoming IXMPPMessage objects via MessageParser and
 * store that list as the response payload.
 */
package cc.velroro.im.xmpp;

import android.content.Context;
import android.text.TextUtils;

import cc.velroro.im.core.MessageParser;

import app.http.HttpHelper;
import app.http.ProgressListener;

import hk.taldazo.common.tool.EncryptTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static request methods; calls share nothing but the constant action paths.
 */
public class MessageRequestUtils {

    private static final String TAG = "MessageRequestUtils";

    /**
     * Paths are joined to messageUrl with concat and no separator, so the base URL must already
     * end where the action path can follow directly, for example with a trailing slash.
     */
    private static final String SEND_PATH = "notification.do?action=send";

    private static final String READ_PATH = "notification.do?action=read";

    private static final String GET_MSG_BY_THREAD_LIST_PATH = "notification.do?action=getMsgByThreadList";

    private static final String GET_MSG_BY_THREAD_PATH = "notification.do?action=getMsgByThread";

    private static final String GET_MSG_BY_ID_PATH = "notification.do?action=getMsgById";

    private static final String SET_LANGUAGE_PATH = "login.do?action=setlanguage";

    private static final String LOGOUT_PATH = "session.do?action=loginOut";

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Same request as sendMessageWithCallback, with a null listener and tag, so no progress is
     * reported.
     */
    public static ServerResponse sendMessage(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            boolean isMessageEncrypted,
            IXMPPMessage messageForSend) throws Exception {
        return sendMessageWithCallback(context, messageUrl, authorization, isMessageEncrypted, messageForSend, null, null);
    }

    /**
     * Posts one message to the send action and uploads the local file at getFilePath() as a
     * multipart part when that path is non-null. With isMessageEncrypted, the message fields are
     * put into one JSON object whose bytes go under the single key "param"; otherwise each field
     * is its own form parameter. Returns the parsed reply, or null when postMultipart returns
     * null.
     */
    public static ServerResponse sendMessageWithCallback(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            boolean isMessageEncrypted,
            IXMPPMessage messageForSend,
            cc.velroro.im.xmpp.ProgressListener sendProgressListener,
            Object messageTag)
            throws JSONException, IOException {

        ServerResponse resp = null;

        String url = messageUrl.concat(SEND_PATH);

        File file = null;
        // A File is built for any non-null path, including a zero-length one; whether it exists is
        // not checked here.
        if(messageForSend.getFilePath()!=null){
            file = new File(messageForSend.getFilePath());
        }

        // LinkedHashMap keeps insertion order, so iterating params yields the fields in the order
        // they are put below, with the file last.
        Map<String, Object> params = new LinkedHashMap<>();

        if (isMessageEncrypted) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("receiver", messageForSend.getReceiver());
            jsonObject.put("sender", messageForSend.getSender());
            jsonObject.put("receiverName", messageForSend.getReceiverName());
            jsonObject.put("senderName", messageForSend.getSenderName());

            // senderIconUrl is left out when null rather than sent as an empty value.
            if (messageForSend.getSenderIconUrl() != null) {
                jsonObject.put("senderIconUrl", messageForSend.getSenderIconUrl());
            }
            jsonObject.put("title", messageForSend.getTitle());
            // getFileType() and getType() must be non-null; each enum is sent as its integer value
            // in decimal text, so a value of 3 becomes "3".
            jsonObject.put("fileType", String.valueOf(messageForSend.getFileType().getValue()));
            jsonObject.put("type", String.valueOf(messageForSend.getType().getValue()));
            jsonObject.put("duration", String.valueOf(messageForSend.getDuration()));
            // zapSecond is sent only when positive, so 0 or a negative count omits the field
            // entirely.
            if(messageForSend.getZapSecond()>0) {
                jsonObject.put("zapSecond", String.valueOf(messageForSend.getZapSecond()));
            }
            // TextUtils.isEmpty treats null and zero-length text alike, so neither is sent for
            // language or, below, for message.
            if (!TextUtils.isEmpty(messageForSend.getLanguage())) {
                jsonObject.put("language", messageForSend.getLanguage());
            }
            if(messageForSend.getMessageType()!=null){
                jsonObject.put("messageType", messageForSend.getMessageType());
            }
            String messageString = messageForSend.getContent();
            if (!TextUtils.isEmpty(messageString)) {
                jsonObject.put("message", messageString);
            }

            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            byte[] bytes = jsonObject.toString().getBytes();

            EncryptTool.encrypt(bytes);

            // In this mode the whole JSON travels as one byte-array parameter named param instead
            // of as separate fields.
            params.put("param", bytes);
        } else {
            // Plain mode sends the same fields under the same keys and conditions as the encoded
            // branch, each as its own string parameter.
            params.put("receiver", messageForSend.getReceiver());
            params.put("sender", messageForSend.getSender());
            params.put("receiverName", messageForSend.getReceiverName());
            params.put("senderName", messageForSend.getSenderName());
            if (messageForSend.getSenderIconUrl() != null) {
                params.put("senderIconUrl", messageForSend.getSenderIconUrl());
            }
            params.put("title", messageForSend.getTitle());
            params.put("fileType", String.valueOf(messageForSend.getFileType().getValue()));
            params.put("type", String.valueOf(messageForSend.getType().getValue()));
            params.put("duration", String.valueOf(messageForSend.getDuration()));
            if(messageForSend.getZapSecond()>0) {
                params.put("zapSecond", String.valueOf(messageForSend.getZapSecond()));
            }
            if (!TextUtils.isEmpty(messageForSend.getLanguage())) {
                params.put("language", messageForSend.getLanguage());
            }
            if(messageForSend.getMessageType()!=null){
                params.put("messageType", messageForSend.getMessageType());
            }
            String messageString = messageForSend.getContent();
            if (!TextUtils.isEmpty(messageString)) {
                params.put("message", messageString);
            }
            if(messageForSend.getFileType()!=IXMPPMessage.ContentType.VIDEO){
            }
        }

        // The file part is added after the branch, so it is sent in both modes and is never inside
        // the encoded param.
        if (file != null) {
            params.put("file", file);
        }

        String post = null;
        // The progress adapter is used only when there is a file to upload; a text-only message
        // takes the null-listener call even if a listener was given.
        if (sendProgressListener != null && file != null) {
            post = HttpHelper.postMultipart(url, authorization, params, new ProgressListenerAdapter(messageTag, sendProgressListener));
        } else {
            post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        }
        // A null body leaves resp null; a body that is not JSON, or that lacks returnCode, throws
        // JSONException.
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);
        }
        return resp;
    }

    /**
     * Sends a message that refers to files by path instead of uploading them. getFilePath() and
     * getOriginalFilePath() travel as the text fields "file" and "originalfile", either inside the
     * encoded JSON or as form parameters. No File part is attached and no progress listener is
     * used.
     */
    public static ServerResponse sendFileMessage(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            boolean isMessageEncrypted,
            IXMPPMessage messageForSend)
            throws JSONException, IOException {

        ServerResponse resp = null;

        String url = messageUrl.concat(SEND_PATH);

        Map<String, Object> params = new LinkedHashMap<>();

        if (isMessageEncrypted) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("receiver", messageForSend.getReceiver());
        jsonObject.put("sender", messageForSend.getSender());
        jsonObject.put("receiverName", messageForSend.getReceiverName());
        jsonObject.put("senderName", messageForSend.getSenderName());

        if (messageForSend.getSenderIconUrl() != null) {
            jsonObject.put("senderIconUrl", messageForSend.getSenderIconUrl());
        }
        jsonObject.put("title", messageForSend.getTitle());
        jsonObject.put("fileType", String.valueOf(messageForSend.getFileType().getValue()));
        jsonObject.put("type", String.valueOf(messageForSend.getType().getValue()));
        jsonObject.put("duration", String.valueOf(messageForSend.getDuration()));
        if(messageForSend.getZapSecond()>0) {
            jsonObject.put("zapSecond", String.valueOf(messageForSend.getZapSecond()));
        }
        if (!TextUtils.isEmpty(messageForSend.getLanguage())) {
            jsonObject.put("language", messageForSend.getLanguage());
        }
        // Each path is included only when it is non-null and non-empty, and no File object is
        // created from it.
        if(!TextUtils.isEmpty(messageForSend.getFilePath())) {
            jsonObject.put("file", messageForSend.getFilePath());
        }
        if(!TextUtils.isEmpty(messageForSend.getOriginalFilePath())) {
            jsonObject.put("originalfile", messageForSend.getOriginalFilePath());
        }
        if(messageForSend.getMessageType()!=null){
            jsonObject.put("messageType", messageForSend.getMessageType());
        }
        String messageString = messageForSend.getContent();
        if (!TextUtils.isEmpty(messageString)) {
            jsonObject.put("message", messageString);
        }

        byte[] bytes = jsonObject.toString().getBytes();

            EncryptTool.encrypt(bytes);

        params.put("param", bytes);
    } else {
        params.put("receiver", messageForSend.getReceiver());
        params.put("sender", messageForSend.getSender());
        params.put("receiverName", messageForSend.getReceiverName());
        params.put("senderName", messageForSend.getSenderName());
        if (messageForSend.getSenderIconUrl() != null) {
            params.put("senderIconUrl", messageForSend.getSenderIconUrl());
        }
        params.put("title", messageForSend.getTitle());
        params.put("fileType", String.valueOf(messageForSend.getFileType().getValue()));
        params.put("type", String.valueOf(messageForSend.getType().getValue()));
        params.put("duration", String.valueOf(messageForSend.getDuration()));
        if(messageForSend.getZapSecond()>0) {
            params.put("zapSecond", String.valueOf(messageForSend.getZapSecond()));
        }
        if (!TextUtils.isEmpty(messageForSend.getLanguage())) {
            params.put("language", messageForSend.getLanguage());
        }
        if(!TextUtils.isEmpty(messageForSend.getFilePath())) {
            params.put("file", messageForSend.getFilePath());
        }
        if(!TextUtils.isEmpty(messageForSend.getOriginalFilePath())) {
            params.put("originalfile", messageForSend.getOriginalFilePath());
        }
        if(messageForSend.getMessageType()!=null){
            params.put("messageType", messageForSend.getMessageType());
        }
        String messageString = messageForSend.getContent();
        if (!TextUtils.isEmpty(messageString)) {
            params.put("message", messageString);
        }
        if(messageForSend.getFileType()!=IXMPPMessage.ContentType.VIDEO){
        }
        }

        // Always posts without a progress listener, because nothing here is uploaded as a file
        // part.
        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);
        }
        return resp;
    }

    /**
     * Marks messages read. id is sent unchanged, so it may be a single server id or the
     * comma-joined list that markListRead and markArrayRead build. receiveType must be non-null;
     * it is sent as its integer value in text.
     */
    public static ServerResponse markMessageRead(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String id,
            DeliveryChannel receiveType)
            throws IOException, JSONException {

        ServerResponse resp = null;

        String url = messageUrl.concat(READ_PATH);

        // A plain HashMap is used here, so the order of the two parameters is not kept.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("receiveType", String.valueOf(receiveType.getValue()));

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);

        }
        return resp;
    }

    /**
     * Joins each message's server id with commas and marks all of them read in one request; ids
     * a1, b2 and c3 become "a1,b2,c3". Returns null without making a request when the list is null
     * or empty. Duplicate ids are sent as many times as they occur.
     */
    public static ServerResponse markListRead(Context context, String messageUrl, Map<String, String> authorization, List<IXMPPMessage> messages, DeliveryChannel receiveType) throws IOException, JSONException{

        ServerResponse ret = null;
        if(messages!=null&&messages.size()!=0){
            StringBuilder sb = new StringBuilder();
            for (IXMPPMessage msg : messages) {
                // A comma is written before every id except the first, so the joined text has no
                // leading or trailing separator.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(msg.getServerMessageId());
            }
            ret = markMessageRead(context, messageUrl, authorization, sb.toString(), receiveType);
        }
        return ret;
    }

    /**
     * Array form of markListRead, with the same joining and the same null result, with no request,
     * for a null or empty array.
     */
    public static ServerResponse markArrayRead(Context context, String messageUrl, Map<String, String> authorization, IXMPPMessage[] messages, DeliveryChannel receiveType) throws IOException, JSONException{

        ServerResponse ret = null;
        if(messages!=null&&messages.length!=0){
            StringBuilder sb = new StringBuilder();
            for (IXMPPMessage msg : messages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(msg.getServerMessageId());
            }
            ret = markMessageRead(context, messageUrl, authorization, sb.toString(), receiveType);
        }
        return ret;
    }

    /**
     * Fetches recent messages for the threads named in groupJids on behalf of account. groupJids
     * is sent as one string under threadidlist and left out when null. num is sent only when
     * positive, so 0 leaves the count to the server. Each kept message is dated from its create
     * timestamp, or from the current time when that timestamp is missing.
     */
    public static ServerResponse getThreadMessageList(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String account,
            String groupJids,
            int num)
            throws IOException, JSONException {

        ServerResponse resp = null;

        String url = messageUrl.concat(GET_MSG_BY_THREAD_LIST_PATH);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reqaccount", account);
        if (groupJids != null) {
            params.put("threadidlist", groupJids);
        }
        if (num > 0) {
            params.put("num", String.valueOf(num));
        }

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);

            // Messages are parsed only for return code 200; any other code returns the response
            // with no payload set.
            if (resp.getReturnCode() == 200) {
                // getJSONArray throws JSONException when the reply has no multimessages array.
                JSONArray jsonArray = json.getJSONArray("multimessages");
                if (jsonArray != null) {
                    List<IXMPPMessage> list = new ArrayList<IXMPPMessage>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject msgObj = jsonArray.getJSONObject(i);
                        // optString returns an empty string when type is absent. Entries whose
                        // type is empty or contains a non-digit, such as "-1" or "2a", are skipped
                        // before parseInt is reached.
                        String type = msgObj.optString("type");
                        if (TextUtils.isEmpty(type) || !TextUtils.isDigitsOnly(type)) {
                            continue;
                        }
                        IXMPPMessage.MessageType messageType = IXMPPMessage.MessageType.fromValue(Integer.parseInt(type));
                        String receiver = msgObj.getString("receiver");
                        // Only messages that are not SYSTEM and are addressed to account are kept.
                        // getString throws if an entry has no receiver.
                        if (IXMPPMessage.MessageType.SYSTEM != messageType && receiver.equals(account)) {

                            long createtimestamp = 0;
                            // The key is read in either spelling, and the lowercase one wins when
                            // both are present. optLong yields 0 when the value is missing or not
                            // a number.
                            if (msgObj.has("createtimestamp")) {
                                createtimestamp = msgObj.optLong("createtimestamp");
                            } else {
                                createtimestamp = msgObj.optLong("createTimestamp");
                            }
                            Date dt = new Date();
                            // A timestamp of 0 or less falls back to now; a timestamp of 5000
                            // becomes new Date(5000).
                            if (createtimestamp > 0) {
                                dt = new Date(createtimestamp);
                            }

                            // Every fetched message is built as incoming with its date, then
                            // filled from its JSON by MessageParser.
                            IXMPPMessage message = new IXMPPMessage(IXMPPMessage.Direction.IN, dt);
                            MessageParser.fillFromJson(message, msgObj);
                            list.add(message);
                        }
                    }
                    // The payload is a List<IXMPPMessage>, which is empty when every entry was
                    // filtered out.
                    resp.setPayload(list);
                }
            }
        }
        return resp;
    }

    /**
     * Pages through one conversation. targetaccount is sent under groupid for a group chat and
     * under targetaccount otherwise. lastmsgid is sent only when non-null, and num only when
     * positive. Parsing matches getThreadMessageList except for how each message's date is chosen.
     */
    public static ServerResponse getThreadMessages(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String account,
            String targetaccount,
            boolean isGroupChat,
            String lastmsgid,
            boolean queryAll,
            boolean queryLast,
            int num,
            Date referenceDate)
            throws IOException, JSONException {

        ServerResponse resp = null;

        String url = messageUrl.concat(GET_MSG_BY_THREAD_PATH);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reqaccount", account);
        if (isGroupChat) {
            params.put("groupid", targetaccount);
        } else {
            params.put("targetaccount", targetaccount);
        }
        if (lastmsgid != null) {
            params.put("lastmsgid", lastmsgid);
        }
        if (num > 0) {
            params.put("num", String.valueOf(num));
        }
        // queryall and querylast are always sent, as "1" or "0", unlike the optional num and
        // lastmsgid.
        if (queryAll) {
            params.put("queryall", "1");
        } else {
            params.put("queryall", "0");
        }

        if (queryLast) {
            params.put("querylast", "1");
        } else {
            params.put("querylast", "0");
        }

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);

            if (resp.getReturnCode() == 200) {
                JSONArray jsonArray = json.getJSONArray("multimessages");
                if (jsonArray != null) {
                    List<IXMPPMessage> list = new ArrayList<IXMPPMessage>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String type = obj.optString("type");
                        if (TextUtils.isEmpty(type) || !TextUtils.isDigitsOnly(type)) {
                            continue;
                        }
                        IXMPPMessage.MessageType messageType = IXMPPMessage.MessageType.fromValue(Integer.parseInt(type));
                        String receiver = obj.getString("receiver");
                        if (IXMPPMessage.MessageType.SYSTEM != messageType && receiver.equals(account)) {

                            Date dt = null;
                            // A non-null referenceDate overrides every message's own timestamp, so
                            // all messages in the list share that one Date instance.
                            if (referenceDate != null) {
                                dt = referenceDate;
                            } else {
                                long createtimestamp = 0;
                                if (obj.has("createtimestamp")) {
                                    createtimestamp = obj.optLong("createtimestamp");
                                } else {
                                    createtimestamp = obj.optLong("createTimestamp");
                                }
                                dt = new Date();
                                if (createtimestamp > 0) {
                                    dt = new Date(createtimestamp);
                                }
                            }

                            IXMPPMessage message = new IXMPPMessage(IXMPPMessage.Direction.IN, dt);
                            MessageParser.fillFromJson(message, obj);
                            list.add(message);
                        }
                    }
                    resp.setPayload(list);
                }
            }
        }
        return resp;
    }

    /**
     * Fetches messages by id: id is sent unchanged under msgidlist and left out when null, and
     * replies are filtered the same way as in the thread fetches.
     */
    public static ServerResponse getMessagesById(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String account,
            String id)
            throws IOException, JSONException {

        ServerResponse resp = null;

        String url = messageUrl.concat(GET_MSG_BY_ID_PATH);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reqaccount", account);
        if (id != null) {
            params.put("msgidlist", id);
        }

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);

            if (resp.getReturnCode() == 200) {
                JSONArray jsonArray = json.getJSONArray("multimessages");
                if (jsonArray != null) {
                    List<IXMPPMessage> list = new ArrayList<IXMPPMessage>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject msgObj = jsonArray.getJSONObject(i);
                        String type = msgObj.optString("type");
                        if (TextUtils.isEmpty(type) || !TextUtils.isDigitsOnly(type)) {
                            continue;
                        }
                        IXMPPMessage.MessageType messageType = IXMPPMessage.MessageType.fromValue(Integer.parseInt(type));
                        String receiver = msgObj.getString("receiver");
                        if (IXMPPMessage.MessageType.SYSTEM != messageType && receiver.equals(account)) {
                            // Server timestamps are not read here; each message is dated with the
                            // current time.
                            IXMPPMessage message = new IXMPPMessage(IXMPPMessage.Direction.IN, new Date());
                            MessageParser.fillFromJson(message, msgObj);
                            list.add(message);
                        }
                    }
                    resp.setPayload(list);
                }
            }
        }
        return resp;
    }

    /**
     * Sends account and deviceId to the session logout action and returns the parsed reply, which
     * has no payload.
     */
    public static ServerResponse logout(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String deviceId,
            String account) throws JSONException, IOException {

        ServerResponse resp = null;
        String url = messageUrl.concat(LOGOUT_PATH);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", account);
        params.put("deviceid", deviceId);

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);
        }
        return resp;
    }

    /**
     * Sends the account's language to the login action path, not the notification one, and returns
     * the parsed reply.
     */
    public static ServerResponse setLanguage(
            Context context,
            String messageUrl,
            Map<String, String> authorization,
            String language,
            String account) throws JSONException, IOException {

        ServerResponse resp = null;
        String url = messageUrl.concat(SET_LANGUAGE_PATH);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", account);
        params.put("language", language);

        String post = HttpHelper.postMultipart(url, authorization, params, (ProgressListener) null);
        if (post != null) {
            JSONObject json = new JSONObject(post);
            resp = new ServerResponse(json);
        }
        return resp;
    }

    // Forwards upload progress to the send listener together with the message tag.
    private static class ProgressListenerAdapter implements ProgressListener {

        /**
         * Listener from the IM package that receives the reordered progress calls.
         */
        private final cc.velroro.im.xmpp.ProgressListener listener;

        /**
         * Message tag passed back unchanged as the first argument of every progress call.
         */
        private final Object userData;

        private ProgressListenerAdapter(Object userData, cc.velroro.im.xmpp.ProgressListener listener) {
            this.listener = listener;
            this.userData = userData;
        }

        /**
         * For example, 400 of 1000 bytes arrives as (1000, 400) and is forwarded as (tag, 400,
         * 1000).
         */
        @Override
        public void onProgress(long totalBytes, long writtenBytes) {
            // app.http.ProgressListener gives total before written while the IM listener takes written
            // before total, so the order is swapped here.
            listener.onProgress(userData, writtenBytes, totalBytes);
        }

    }

}
