/*
 * Measures both children to the layout's full size, puts the second a full height below the first,
 * and switches pages by scrolling the layout itself: scrollY 0 shows the first page, scrollY equal
 * to the height shows the details. Interception decides when a vertical pull belongs to the layout
 * rather than to the page's own scrolling content. onTouchEvent then follows the finger, and on
 * release moveTo snaps to one state through the Scroller driven from computeScroll.
 */
package com.zebra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two pages stacked: the first child fills the layout, the second (the details) waits below it.
 * Pulling up at the end of the first page, or pullUp(), slides the details in (OPEN); pulling down
 * at the top of the details slides back (CLOSE).
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum State {
        OPEN, CLOSE
    }

    public interface OnSlideDetailsListener {
        void onSlideStateChanged(State state);
    }

    /** Part of the height that a pull must pass for the page to change. */
    private static final float SWITCH_FRACTION = 0.2f;

    /**
     * Decides where onLayout leaves the scroll and which child current() returns; only moveTo
     * changes it.
     */
    private State state = State.CLOSE;
    private OnSlideDetailsListener listener;
    private final Scroller scroller;
    private final int touchSlop;
    /**
     * downY is where the gesture began, for the slop test; lastY is the last position applied, so
     * each move scrolls by its own increment.
     */
    private float downY;
    private float lastY;
    private boolean dragging;

    public SlideDetailsLayout(Context context) {
        this(context, null);
    }

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideDetailsListener(OnSlideDetailsListener listener) {
        this.listener = listener;
    }

    /** Opens the details, sliding when smooth is true. */
    public void pullUp(boolean smooth) {
        if (state != State.OPEN) {
            moveTo(State.OPEN, smooth);
        }
    }

    private void moveTo(State newState, boolean smooth) {
        // The target depends on the height. A call before the first layout therefore scrolls to 0
        // even for OPEN, and onLayout restores the open position once the size is known.
        int target = newState == State.OPEN ? getHeight() : 0;
        scroller.forceFinished(true);
        if (smooth) {
            scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), 300);
            postInvalidate();
        } else {
            scrollTo(0, target);
        }
        // The state is set and reported at once, before a smooth slide ends; a call with the
        // current state, as in the snap-back after a short pull, only animates.
        if (newState != state) {
            state = newState;
            if (listener != null) {
                listener.onSlideStateChanged(state);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // Child i spans i*height to (i+1)*height, e.g. height 800 puts the details from 800 to
        // 1600.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
        }
        if (changed) {
            scrollTo(0, state == State.OPEN ? height : 0);
        }
    }

    private View current() {
        return getChildAt(state == State.OPEN ? 1 : 0);
    }

    /** Whether the view or a view inside it can still scroll in the direction (1 down, -1 up). */
    private static boolean canScroll(View view, int direction) {
        // Recurses into visible children, so a list nested inside the page still counts; the
        // layout may take the pull only when nothing can scroll further that way.
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Takes over only for a pull past the slop toward the other page while the current
                // page is at its end: upward (dy negative) from a first page that cannot scroll
                // down, or downward from details that cannot scroll up.
                if (state == State.CLOSE && dy < -touchSlop && !canScroll(current(), 1)
                        || state == State.OPEN && dy > touchSlop && !canScroll(current(), -1)) {
                    dragging = true;
                    // Resetting here makes the first move in onTouchEvent start from this point,
                    // so the slop distance is not jumped.
                    lastY = ev.getY();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A finger moving up, to a smaller Y, raises scrollY; clamping to 0..height keeps
                // the pages from moving past either end.
                int scrollY = (int) (getScrollY() - (ev.getY() - lastY));
                scrollTo(0, Math.max(0, Math.min(getHeight(), scrollY)));
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Distance moved from the starting state. Example: height 1000 needs more than
                // 200; closed and pulled to scrollY 250 it opens, while at 150 it slides back
                // closed.
                float pulled = state == State.CLOSE ? getScrollY() : getHeight() - getScrollY();
                boolean change = pulled > getHeight() * SWITCH_FRACTION;
                State target = change ? (state == State.OPEN ? State.CLOSE : State.OPEN) : state;
                moveTo(target, true);
                break;
        }
        return true;
    }
}
