/*
 * Receives the unparsed response body, or null after a network failure.
 */
package app.http;

public interface RawCallback extends BaseCallback {
    void onRawResponse(String text);
}
