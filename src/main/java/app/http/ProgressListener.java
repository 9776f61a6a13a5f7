/*
 * Receives transfer progress as bytes done and the expected total.
 */
package app.http;

public interface ProgressListener {
    void onProgress(long progress, long max);
}
