package com.zebra.android.view.wheel;

/**
 * Told each time the wheel's current item changes.
 */
public interface WheelChangeListener {
    /**
     * Called after the wheel already holds newValue; oldValue never equals newValue.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
