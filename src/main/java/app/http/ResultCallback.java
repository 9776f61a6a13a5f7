/*
 * Receives the parsed ApiResult, failures included, on the handler's thread.
 */
package app.http;

public interface ResultCallback extends BaseCallback {
    void onResult(ApiResult result);
}
