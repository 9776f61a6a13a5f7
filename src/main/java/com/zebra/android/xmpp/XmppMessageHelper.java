/*
 * Builds and parses the text conventions used by chat and circle notifications, and starts the
 * chat screen. Circle notifications travel as '#'-separated strings whose segments carry key
 * prefixes such as circleID=; buildCircleNotify writes that layout, while parseCircleNotify and
 * parseCircleId read it back by position. buildMessageInfo turns a member-change body into display
 * text, resolving each member through ContactRepository and replacing the current user with a
 * localized "you". The other helpers read JSON bodies for voucher and tip text, and produce a
 * timestamped voice file path. All parsers catch their own exceptions and return null or an empty
 * value instead of throwing.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.data.session.Session;
import app.settings.SettingsApi;

import com.zebra.android.bo.CircleMember;
import com.zebra.android.data.ContactRepository;
import com.zebra.paoyou.R;

import app.util.DateFormatUtil;
import app.util.StorageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmppMessageHelper {

    public static void startChatActivity(Context context, String userId, String number, String name, int contactId) {
        // REORDER_TO_FRONT brings an existing ChatActivity to the front instead of stacking a new
        // one, so the extras below reach the running instance.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("initData", true);
        intent.putExtra("cloudconstant_userid", userId);
        // Optional extras are written only when meaningful, so the receiver sees a missing key,
        // not 0 or null, when the caller had no contact id, number or name.
        if (contactId > 0) {
            intent.putExtra("cloudconstant_contactid", contactId);
        }
        if (number != null) {
            intent.putExtra("cloudconstant_number", number);
        }
        if (name != null) {
            intent.putExtra("cloudconstant_name", name);
        }
        context.startActivity(intent);
    }

    /**
     * Each status carries a fixed integer code, so it can be stored as a number and restored with
     * fromType.
     */
    public static enum SendStatus {

        /**
         * 空状态
         */
        NONE(0),

        /**
         * 已发送
         */
        SENDED(1),

        /**
         * 发送失败
         */
        FAILED(2),

        /**
         * 正在发送
         */
        SENDING(3);

        private final int type;

        SendStatus(int type) {
            this.type = type;
        }

        /**
         * Any code other than 1, 2 or 3 maps to NONE, so unknown or corrupt stored values become
         * NONE instead of throwing.
         */
        public static final SendStatus fromType(int type) {
            if (type == SENDED.type) {
                return SENDED;
            } else if (type == FAILED.type) {
                return FAILED;
            } else if (type == SENDING.type) {
                return SENDING;
            } else {
                return NONE;
            }
        }

        public int getType() {
            return type;
        }

    }

    public static enum VoicePlayState {
        /** 空闲 */
        NONE,
        /** 播放中 */
        PLAY,
        /** 暂停 */
        PAUSE,
    }

    /**
     * Filled only by buildMessageInfo; members stays null unless the body ended in a JSON object,
     * and fromSelf is set only on the plain-text path.
     */
    public static class MessageInfo {

        public Map<String, CircleMember> members;

        public String                   senderName;

        public String                   text;

        public boolean                  fromSelf;

    }

    /**
     * Each NOTIFY_CIRCLE_* value begins with NOTIFY_CIRCLE_TAG, which itself begins with
     * NOTIFY_TAG, so a startsWith test against a shorter tag also matches every longer one.
     */
    public static final String  NOTIFY_TAG                   = "#Notify";

    public static final String  NOTIFY_GROUP_TAG             = "#NotifyGroup";

    public static final String  NOTIFY_CIRCLE_TAG            = "#NotifyCircle";

    public static final String  NOTIFY_CIRCLE_BE_REMOVED     = "#NotifyCircle#beRemove";

    public static final String  NOTIFY_CIRCLE_ADD            = "#NotifyCircle#Add";

    public static final String  NOTIFY_CIRCLE_DEL            = "#NotifyCircle#del";

    public static final String  NOTIFY_CIRCLE_CREATE         = "#NotifyCircle#create";

    public static final String  NOTIFY_GROUP_ADD             = "#NotifyGroup#Add";

    public static final String  NOTIFY_GROUP_CREATE          = "#NotifyGroup#create#";

    public static final String  NOTIFY_CIRCLE_LOCAL_DEL      = "#NotifyCircle#local_del";

    public static final String  NOTIFY_CIRCLE_LOCAL_BE_REMOVED      = "#NotifyCircle#local_beRemove";

    public static final String  BLOCK_TAG                    = "#block#";

    static final String         ACTION_ZAP_MESSAGE           = "cc.velroro.hotapp.xmpp.action.ZAP_MESSAGE";

    public static final String  ACTION_UPDATE_GROUP_SETTING  = "updategroupsetting";

    public static final String  ACTION_UPDATE_CIRCLE_SETTING = "updatecirclesetting";

    public static final String  MESSAGE_TYPE_KEY             = "messageType";

    public static final String  ACTION_EXCLUSIVE_LOGIN       = "exclusivelogin";

    public static final String  ACTION_UPDATE_CIRCLE_DATA    = "updatecircledata";

    public static final String  ACTION_DELETE_CIRCLE_DATA    = "deletecircledata";

    public static final String  ACTION_REMOVE_CIRCLE_DATA    = "removecircledata";

    public static final String  ACTION_RECEIVER_INVITE       = "receiverInvite";

    public static final String  ACTION_NEW_HOTAPP_USER       = "NewHotappUser";

    public static final String  REQUEST_TAG                  = "#Request#";

    public static final String  DENY_TAG                     = "#Deny#";

    public static final String  ACCEPT_TAG                   = "#Accept#";

    public static final String  ACTION_DELETE_FRIEND_DATA    = "deletefrienddata";

    public static final String  CIRCLE_TAG                   = "#Circle";

    public static final String  CIRCLE_REQUEST_TAG           = "#CircleRequest#";

    public static final String  CIRCLE_REQUEST_INVITE_TAG    = "#CircleRequestInvite#";

    public static final String  CIRCLE_REQUEST_TITLE         = "Add Circle Request";

    public static final String  CIRCLE_ACCEPT_TAG            = "#CircleAccept#";

    public static final String  CIRCLE_ACCEPTED_TAG          = "#CircleAccepted#";

    public static final String  CIRCLE_DENY_TAG              = "#CircleDeny#";

    /**
     * These keys end in '=', so the parsers strip a key by cutting off its length from the front
     * of a segment, without checking that the segment actually starts with it.
     */
    public static final String  CIRCLE_ID_KEY                = "circleID=";

    public static final String  CIRCLE_NAME_KEY              = "circleName=";

    public static final String  CIRCLE_ICON_KEY              = "circleIcon=";

    public static final String  SENDER_NAME_KEY              = "senderName=";

    public static final String  SENDER_ICON_KEY              = "senderIcon=";

    public static final String  SENDER_ICON_URL_KEY          = "senderIconUrl=";

    public static void onNoOp(Context context, final String account, final String action) {

    }

    /**
     * Returns {tag, circleId, circleName, circleIcon, senderName, senderIcon}, or null when the
     * body is empty, has fewer than seven '#' segments, or a segment is too short to hold its key.
     */
    public static String[] parseCircleNotify(String body) {
        String[] notifyInfos = null;
        try {
            if (!TextUtils.isEmpty(body)) {
                // A body from buildCircleNotify starts with '#', so segment 0 is empty and the tag
                // name is segment 1; for example
                // "#CircleRequest#circleID=5#circleName=A#circleIcon=i#senderName=B#senderIcon=j"
                // splits into seven segments.
                String[] infoStrs = body.split("#");
                if (infoStrs != null && infoStrs.length >= 7) {
                    notifyInfos = new String[6];
                    notifyInfos[0] = infoStrs[1];
                    notifyInfos[1] = infoStrs[2].substring(CIRCLE_ID_KEY.length());
                    notifyInfos[2] = infoStrs[3].substring(CIRCLE_NAME_KEY.length());
                    notifyInfos[3] = infoStrs[4].substring(CIRCLE_ICON_KEY.length());
                    notifyInfos[4] = infoStrs[5].substring(SENDER_NAME_KEY.length());
                    // The last segment may use either senderIconUrl= or senderIcon=; the longer
                    // key is tested first because it differs from the shorter one only after
                    // "senderIcon".
                    if (!TextUtils.isEmpty(infoStrs[6]) && infoStrs[6].startsWith(SENDER_ICON_URL_KEY)) {
                        notifyInfos[5] = infoStrs[6].substring(SENDER_ICON_URL_KEY.length());
                    } else {
                        notifyInfos[5] = infoStrs[6].substring(SENDER_ICON_KEY.length());
                    }
                }
            }
        } catch (Exception e) {
            notifyInfos = null;
            e.printStackTrace();
        }
        return notifyInfos;
    }

    /**
     * 根据券信息生成提示文字,解析失败返回空字符串
     * 
     * @param context
     * @param msg
     * @return
     */
    public static String buildMovementTicketTip(Context context, String msg) {
        // Format arguments go level first, then voucher count, matching the order expected by the
        // movement_ticket_notification string.
        int[] info = parseVoucherInfo(msg);
        String text = "";
        if (info != null) {
            text = context.getString(R.string.movement_ticket_notification, info[1], info[0]);
        }
        return text;
    }

    /**
     * @param msg
     * @return [0]-voucherNum [1]-level
     */
    public static int[] parseVoucherInfo(String msg) {
        int[] info = null;
        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                info = new int[2];
                info[0] = obj.optInt("voucherNum");
                info[1] = obj.optInt("level");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Reads only segment 2, but still requires the full seven-segment layout, so a shorter body
     * yields null rather than a partial id.
     */
    public static String parseCircleId(String body) {
        String circleId = null;
        try {
            if (!TextUtils.isEmpty(body)) {
                String[] infoStrs = body.split("#");
                if (infoStrs != null && infoStrs.length >= 7) {
                    circleId = infoStrs[2].substring(CIRCLE_ID_KEY.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return circleId;
    }

    /**
     * Field values must not contain '#', since each one becomes its own segment and an extra
     * separator would shift every later field when parsed back by position.
     */
    public static String buildCircleNotify(String tag, String circleId, String circleName, String circleIcon, String senderName, String senderIcon) {
        return tag + CIRCLE_ID_KEY + circleId + "#" + CIRCLE_NAME_KEY + circleName + "#" + CIRCLE_ICON_KEY + circleIcon + "#" + SENDER_NAME_KEY + senderName + "#" + SENDER_ICON_KEY + senderIcon;
    }

    /**
     * @param context
     * @param sp
     * @param selfUserId
     * @param circleId
     * @param body
     *            以#分隔,最后一段可为含memberlist/userinfo的JSON
     * @return
     */
    public static MessageInfo buildMessageInfo(Context context, SettingsApi sp, String selfUserId, String circleId, String body) {
        MessageInfo messageInfo = null;
        // body must be non-null; a body made only of '#' characters splits into an empty array,
        // which is the only case that returns null.
        String[] infoStrs = body.split("#");
        if (infoStrs != null && infoStrs.length != 0) {
            messageInfo = new MessageInfo();
            String lastInfo = infoStrs[infoStrs.length - 1];
            String senderName = "";
            String text = "";
            // A last segment starting with '[' still enters this branch, but the JSONObject
            // constructor then throws and the result keeps an empty sender and text with members
            // left null.
            if (lastInfo != null && (lastInfo.startsWith("{") || lastInfo.startsWith("["))) {
                try {
                    JSONObject json = new JSONObject(lastInfo);
                    // members is created only after the JSON parses, so an unparsable tail leaves
                    // it null while a later failure keeps the members and names collected so far.
                    messageInfo.members = new HashMap<String, CircleMember>();
                    JSONArray members = json.getJSONArray("memberlist");
                    int userCount = members.length();
                    for (int i = 0; i < userCount; ++i) {
                        JSONObject user = members.getJSONObject(i);
                        CircleMember member = (CircleMember) CircleMember.jsonCreator.parse(user);
                        // The contact display name wins over the name in the JSON; the current
                        // user is always shown as the localized "you", and the raw member name is
                        // used only when no display name exists.
                        String singleUserName = ContactRepository.getDisplayName(context, sp, member.getMemberId());
                        if (selfUserId.equals(member.getMemberId())) {
                            singleUserName = context.getString(R.string.you);
                        }
                        if (!TextUtils.isEmpty(singleUserName)) {
                            text += singleUserName;
                        } else {
                            text += member.getMemberName();
                        }
                        // Names are joined with commas and no trailing separator, for example
                        // "you,Ann,Bob" for three members.
                        if (i != userCount - 1) {
                            text += ",";
                        }
                        // Keyed by member id, so a repeated id keeps the last entry while its name
                        // still appears twice in the text.
                        messageInfo.members.put(member.getMemberId(), member);
                    }
                    if (json.has("userinfo")) {
                        CircleMember user = new CircleMember();
                        user.setMemberId(json.getJSONObject("userinfo").optString("id"));
                        user.setMemberName(json.getJSONObject("userinfo").optString("name"));
                        if (selfUserId.equals(user.getMemberId())) {
                            senderName = context.getString(R.string.you);
                        } else {
                            senderName = ContactRepository.getDisplayName(context, sp, user.getMemberId());
                        }
                        // Falls back to the JSON name when the contact lookup gives nothing, which
                        // also covers a localized "you" string that is empty.
                        if (TextUtils.isEmpty(senderName)) {
                            senderName = user.getMemberName();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messageInfo.senderName = senderName;
                messageInfo.text = text;
            } else {
                // Without a JSON tail the fourth segment is taken as the name shown in the
                // message, or an empty string when there are fewer than four segments.
                text = infoStrs.length > 3 ? infoStrs[3] : "";
                String userName = Session.getUserNickname(sp);
                if (userName != null) {
                    // An empty nickname makes the sender the localized "you"; a nickname equal to
                    // the shown name marks the message as the current user's own and swaps that
                    // name for "you".
                    if (userName.equals("")) {
                        senderName = context.getString(R.string.you);
                    } else if (userName.equals(text)) {
                        text = context.getString(R.string.you);
                        messageInfo.fromSelf = true;
                    }
                }
                messageInfo.senderName = senderName;
                messageInfo.text = text;
            }
        }
        return messageInfo;
    }

    public static String parseTips(String msgBody) {
        String tips = null;
        try {
            JSONObject json = new JSONObject(msgBody);
            // optString returns an empty string when "tips" is absent, so null comes back only
            // when the body is not valid JSON.
            tips = json.optString("tips");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tips;
    }

    public static String buildTipMessage(Context context, String action, String msgBody) {
        String tips = null;
        try {
            JSONObject json = new JSONObject(msgBody);
            // "request" uses the subjectName field and "apply" uses objectName; any other action
            // falls back to the raw "tips" value, and a matching action whose name field is
            // missing returns null.
            if ("request".equals(action)) {
                String userName = json.optString("subjectName", null);
                if (userName != null) {
                    tips = context.getString(R.string.match_battle_message, userName);
                }
            } else if ("apply".equals(action)) {
                String userName = json.optString("objectName", null);
                if (userName != null) {
                    tips = context.getString(R.string.match_apply_message, userName);
                }
            } else if (json.has("tips")) {
                tips = json.optString("tips");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tips;
    }

    /**
     * Returns null when no voice directory is available; otherwise it creates the directory if
     * needed and names the file by the current time with an .amr suffix.
     */
    static String getVoiceFilePath(Context context) {
        String filePath = StorageUtil.getVoiceDir(context);
        if (filePath == null) {
            filePath = null;
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath = filePath + File.separator + DateFormatUtil.getCurrentTimeString() + ".amr";
        }
        return filePath;
    }

}
