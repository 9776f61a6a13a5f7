package com.zebra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings screens: the platform Switch, checked state and
 * OnCheckedChangeListener included.
 */
public class SwitchButton extends Switch {

    /**
     * No behaviour of its own; attributes, checked state and listeners are all Switch's.
     */
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
