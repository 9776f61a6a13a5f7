/*
 * Routes the text context menu's paste item through a single listener, called before the platform
 * inserts the clipboard text.
 */
package com.zebra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the user pastes, just before the pasted text goes in.
 */
public class ClipboardEditTtext extends EditText {

    public interface OnPasteListener {
        void onPaste();
    }

    private OnPasteListener onPasteListener;

    public ClipboardEditTtext(Context context) {
        super(context);
    }

    public ClipboardEditTtext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipboardEditTtext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPasteListener(OnPasteListener listener) {
        this.onPasteListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only the paste item is reported; cut, copy and select-all go straight through, and with
        // no listener set, paste behaves as in a plain EditText.
        if (id == android.R.id.paste && onPasteListener != null) {
            onPasteListener.onPaste();
        }
        return super.onTextContextMenuItem(id);
    }
}
