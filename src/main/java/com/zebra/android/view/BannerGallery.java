package com.zebra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A banner Gallery that moves one page per swipe and can turn to the next page on its own every
 * few seconds.
 */
@SuppressWarnings("deprecation")
public class BannerGallery extends Gallery {

    private static final long AUTO_SCROLL_DELAY = 4000;

    private boolean fling = true;
    private boolean autoScroll;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // With one page or none there is nothing to turn to. The timer still runs, so pages
            // added later turn.
            if (autoScroll && getCount() > 1) {
                // A right key press moves the Gallery one item forward, as a swipe does.
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            if (autoScroll) {
                postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Drops any pending turn first, so repeated starts never run two timers.
        removeCallbacks(nextPage);
        postDelayed(nextPage, AUTO_SCROLL_DELAY);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(nextPage);
    }

    /** Whether the user may swipe between pages. */
    public void setFling(boolean fling) {
        this.fling = fling;
    }

    /**
     * A rightward swipe (positive velocityX) shows the previous page, a leftward one the next.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!fling) {
            return false;
        }
        // One page per swipe, whatever its speed.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // With swiping off, drags are consumed here, so the Gallery never follows the finger.
        return fling ? super.onScroll(e1, e2, distanceX, distanceY) : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The timer waits while a finger is down, and starts again from zero when it lifts.
        if (autoScroll) {
            removeCallbacks(nextPage);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                postDelayed(nextPage, AUTO_SCROLL_DELAY);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // autoScroll stays set, but nothing turns pages again until startAutoScroll or the next
        // touch.
        removeCallbacks(nextPage);
    }
}
