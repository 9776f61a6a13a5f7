/*
 * Receives each successful fresh network result directly, before onResult is posted.
 */
package app.http;

public interface CacheableCallback extends ResultCallback {
    void onCacheable(ApiResult result);
}
