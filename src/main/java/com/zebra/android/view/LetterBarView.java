/*
 * Builds a 27-entry index, draws it as equal-height cells down the view, and maps the finger's Y
 * to a cell. The touched index is kept between events, so a letter is highlighted and reported
 * only when the cell changes, and lifting the finger clears it.
 */
package com.zebra.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of the letters A-Z and "#"; touching or sliding over it reports the letter under
 * the finger, once each time it changes.
 */
public class LetterBarView extends View {

    public interface LetterSelectListener {
        void onLetterSelected(String letter);
    }

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private String[] letters;
    private LetterSelectListener listener;
    /**
     * -1 while no finger is down; otherwise 0 to 26, the highlighted cell.
     */
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterBarView(Context context) {
        this(context, null);
    }

    public LetterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setOrder(true);
    }

    public void setOnLetterSelectListener(LetterSelectListener listener) {
        this.listener = listener;
    }

    /** true: A-Z then "#" at the bottom; false: "#" at the top, then A-Z. */
    public void setOrder(boolean lettersFirst) {
        letters = new String[LETTERS.length() + 1];
        int offset = lettersFirst ? 0 : 1;
        for (int i = 0; i < LETTERS.length(); i++) {
            letters[i + offset] = String.valueOf(LETTERS.charAt(i));
        }
        // With lettersFirst the loop fills 0-25 and "#" takes 26; otherwise the loop fills 1-26
        // and "#" takes 0.
        letters[lettersFirst ? LETTERS.length() : 0] = "#";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) letters.length;
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == touchedIndex ? Color.rgb(0x2e, 0x9f, 0x5a) : Color.DKGRAY);
            canvas.drawText(letters[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
            return true;
        }
        // Example: height 540 gives 27 cells of 20 px, and y = 105 gives 105 / 540 * 27 = 5.25,
        // index 5, "F" in A-Z-first order. Sliding past either end gives out-of-range values,
        // which the next line clamps.
        int index = (int) (event.getY() / getHeight() * letters.length);
        index = Math.max(0, Math.min(letters.length - 1, index));
        if (action == MotionEvent.ACTION_DOWN) {
            setBackgroundColor(0x22000000);
        }
        // Moves within one cell call the listener once; because up or cancel resets the index to
        // -1, touching the same letter again reports it again.
        if (index != touchedIndex) {
            touchedIndex = index;
            invalidate();
            if (listener != null) {
                listener.onLetterSelected(letters[index]);
            }
        }
        return true;
    }
}
