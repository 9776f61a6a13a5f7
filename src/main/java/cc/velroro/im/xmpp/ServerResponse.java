/*
 * Holds one parsed server reply. The return code, message, optional message id and send time are
 * read once from the JSON. Payload and extra are slots that callers may set after parsing.
 */
package cc.velroro.im.xmpp;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    private final int returnCode;

    private final String returnMsg;

    private final String messageId;

    private final long sendTimeMillis;

    /**
     * Mutable, unlike the fields above; the fetch requests store their message list here.
     */
    private Object payload;

    private Object extra;

    public ServerResponse(JSONObject json) throws JSONException {

        // returnCode is required, so getInt throws JSONException if it is missing or not numeric.
        // The other fields fall back to empty text, null or 0.
        returnCode = json.getInt("returnCode");
        returnMsg = json.optString("returnMsg");
        // messageId stays null when the key is absent.
        if (json.has("id")) {
            messageId = json.getString("id");
        } else {
            messageId = null;
        }
        sendTimeMillis = json.optLong("sendTimeMillis");
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public long getSendTimeMillis() {
        return sendTimeMillis;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }
}
