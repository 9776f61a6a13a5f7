package app.http;

import java.util.Date;

import org.json.JSONObject;

/**
 * The envelope of an API reply: {"errno":0,"status":"success","message":"success", ...payload}.
 * The parsed payload goes in data; a network failure carries the message "failed".
 */
public class ApiResult<T> {
    private int errorCode;
    private String status;
    private String message;
    private String error;
    private Object data;
    private String tag;
    private String url;
    private Object payload;
    private JSONObject json;
    private Date date;
    private Object extra;
    private Object article;

    /**
     * Takes the status fields from the top level of the reply.
     */
    public void setJson(JSONObject json) {
        this.json = json;
        // A missing errno reads as 0; a missing status or message stays null.
        errorCode = json.optInt("errno");
        status = json.optString("status", null);
        message = json.optString("message", null);
    }


    /**
     * The status says success; a result built without one (no status) goes by its message.
     */
    public boolean isSuccess() {
        // A status, when present, decides alone: status "fail" with message "success" is not a
        // success. A network failure has the message "failed", so it gives false.
        return "success".equals(status != null ? status : message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        // Unchecked cast: if T does not match the stored data, a ClassCastException is thrown
        // where the caller uses the value.
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setPayload(Object payload) {
        this.payload = payload;
    }


    public void setDate(Date date) {
        this.date = date;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getArticle() {
        return article;
    }

    public void setArticle(Object article) {
        this.article = article;
    }
}
