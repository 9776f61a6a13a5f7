/*
 * Single-method callback; SharePlatformActivity implements close() by finishing itself.
 */
package com.zebra.android.share;

interface ShareCloseListener {
    /**
     * 关闭分享界面
     */
    void close();
}
