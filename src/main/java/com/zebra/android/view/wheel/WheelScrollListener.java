package com.zebra.android.view.wheel;

/**
 * Told when the wheel starts moving under a finger and when it has come to rest on an item.
 */
public interface WheelScrollListener {
    /**
     * Called once per drag, on its first move; not called for taps.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Called only when a drag had started, once the wheel stops.
     */
    void onScrollingFinished(WheelView wheel);
}
