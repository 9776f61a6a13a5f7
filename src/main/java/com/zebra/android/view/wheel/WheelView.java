/*
 * Shows a vertical wheel of rows from a TextWheelAdapter, with the current row centred between two
 * lines, and moves it by touch. A drag feeds finger movement to doScroll, which shifts
 * scrollingOffset and changes currentItem each time a whole row passes. On release, a fling or a
 * snap (justify) is run by a Scroller that the animation runnable steps every FRAME_DELAY ms. When
 * a fling ends it snaps, and when the snap ends the scroll finishes. Each draw rebuilds the rows
 * near the current one in an off-screen LinearLayout and reuses old row views. Row height is
 * measured once from row 0 and cached until the adapter or its data changes.
 */
package com.zebra.android.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of rows from a TextWheelAdapter. The row in the middle, between the two lines,
 * is the current item; dragging or flinging turns the wheel, a tap on a row brings it to the
 * middle, and the wheel always comes to rest on a row.
 */
public class WheelView extends View {

    /**
     * onMeasure makes the wheel this many rows tall, plus padding.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /**
     * Milliseconds between animation frames, passed to postDelayed.
     */
    private static final int FRAME_DELAY = 16;

    private TextWheelAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    /**
     * Zero means not measured yet; getItemHeight fills it in, and adapter or data changes reset it
     * to zero.
     */
    private int itemHeight;
    /** How far, in pixels, the rows are moved down from their rest place. */
    private int scrollingOffset;
    private boolean scrollingEnabled = true;
    /**
     * True between the started and finished reports to scroll listeners, so each is sent once per
     * turn.
     */
    private boolean scrolling;
    /**
     * True while the animation is the snap to a row rather than a fling; the runnable uses it to
     * pick its next step.
     */
    private boolean justifying;
    private boolean moved;
    private float lastTouchY;
    /**
     * Scroller position at the previous frame; it is reset to 0 before each fling or snap because
     * both start the scroller at 0.
     */
    private int lastScrollerY;
    private VelocityTracker velocityTracker;
    private final Scroller scroller;
    /**
     * In pixels per second, the same unit as the velocity read in onTouchEvent.
     */
    private final int minFlingVelocity;
    /** Holds the shown rows while they are measured and drawn; never attached. */
    private final LinearLayout itemsLayout;
    /**
     * Row views taken off itemsLayout at each draw and handed back to the adapter for reuse.
     */
    private final LinkedList<View> recycledViews = new LinkedList<View>();
    private final Paint linePaint = new Paint();
    private final List<WheelChangeListener> changeListeners = new ArrayList<WheelChangeListener>();
    private final List<WheelScrollListener> scrollListeners = new ArrayList<WheelScrollListener>();

    /**
     * Row sizes may have changed, so only the height is forgotten; the cached views are kept.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemHeight = 0;
            invalidateWheel(false);
        }
    };

    /**
     * Runs one frame: the scroller's movement since the last frame goes to doScroll, then the
     * runnable either posts itself again, snaps once a fling is over, or finishes once a snap is
     * over.
     */
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            // For example, positions 0, 30 and 55 on three frames give steps of 30 and 25 pixels.
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                doScroll(delta);
                // A fling stops at the first or the last row.
                if (!justifying && scrollingOffset == 0 && (currentItem == 0 && delta > 0
                        || currentItem == viewAdapter.getItemsCount() - 1 && delta < 0)) {
                    scroller.forceFinished(true);
                    more = false;
                }
            }
            if (more) {
                postDelayed(this, FRAME_DELAY);
            } else if (!justifying) {
                justify();
            } else {
                justifying = false;
                // Puts the rows exactly at rest before listeners hear that scrolling has finished.
                scrollingOffset = 0;
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        linePaint.setColor(0xffcccccc);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(TextWheelAdapter adapter) {
        // Unhooks the old adapter so its changes no longer redraw this wheel.
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        // The cached height and the views came from the old adapter, so both are dropped.
        itemHeight = 0;
        invalidateWheel(true);
    }

    public TextWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Makes the given row the current one (clamped to the rows there are) and tells the listeners. */
    public void setCurrentItem(int index) {
        // With no rows, the call does nothing and currentItem keeps its old value.
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // With 7 rows, index 9 becomes 6 and index -2 becomes 0.
        index = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, index));
        // Any partial drag is dropped, so the chosen row sits exactly in the middle.
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChanged(old, index);
        }
        // Redraws even when the index is unchanged, because the offset may have been reset.
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // The measured height depends on the row count, so the layout is redone.
        requestLayout();
    }

    /** Whether a quick swipe carries the wheel on (flings) after the finger lifts. */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    /** Redraws the rows from the adapter; clearCaches also drops the row views kept for reuse. */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            recycledViews.clear();
            itemsLayout.removeAllViews();
        }
        invalidate();
    }

    public void addChangeListener(WheelChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addScrollListener(WheelScrollListener listener) {
        scrollListeners.add(listener);
    }

    private void notifyChanged(int oldValue, int newValue) {
        // Loops over a copy, so a listener can add listeners during the callback without breaking
        // the loop.
        for (WheelChangeListener listener : new ArrayList<WheelChangeListener>(changeListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (WheelScrollListener listener : new ArrayList<WheelScrollListener>(scrollListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        // Always redraws, but listeners are told only if a start was reported, so a plain tap
        // sends no finish.
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (WheelScrollListener listener : new ArrayList<WheelScrollListener>(scrollListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /**
     * Measures row 0 at most as wide as the wheel, or unbounded before layout, with unbounded
     * height. With no rows or a zero height it falls back to 40 dp, e.g. 80 px at density 2.0, and
     * that value is cached too.
     */
    private int getItemHeight() {
        if (itemHeight == 0) {
            View view = viewAdapter != null && viewAdapter.getItemsCount() > 0
                    ? viewAdapter.getItemView(0, null, itemsLayout) : null;
            if (view != null) {
                view.measure(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = view.getMeasuredHeight();
            }
            if (itemHeight <= 0) {
                itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    /** Moves the rows by delta pixels, changing the current item each time a whole row has passed. */
    private void doScroll(int delta) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        scrollingOffset += delta;
        // Java division truncates toward zero. With height 50, currentItem 5 and offset 60, pos is
        // 4 and the offset becomes 10. With offset -60, pos is 6 and the offset becomes -10. So
        // the offset always stays within one row.
        int pos = currentItem - scrollingOffset / height;
        pos = Math.max(0, Math.min(count - 1, pos));
        int offset = scrollingOffset - (currentItem - pos) * height;
        // No moving past the first or the last row.
        if ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0)) {
            offset = 0;
        }
        scrollingOffset = offset;
        if (pos != currentItem) {
            int old = currentItem;
            currentItem = pos;
            // One notice per call, so a step across several rows reports only the first and last
            // index.
            notifyChanged(old, pos);
        }
        invalidate();
    }

    /** Turns the wheel the rest of the way to the nearest row. */
    private void justify() {
        int height = getItemHeight();
        // With height 50 and offset 30 on row 3, the distance is 20, and doScroll then steps to
        // row 2 with offset 0. With offset 20 the distance is -20, back to rest. Row 0 never snaps
        // upward and the last row never snaps downward.
        int distance = -scrollingOffset;
        if (scrollingOffset > height / 2 && currentItem > 0) {
            distance = height - scrollingOffset;
        } else if (scrollingOffset < -height / 2 && currentItem < viewAdapter.getItemsCount() - 1) {
            distance = -height - scrollingOffset;
        }
        if (distance == 0) {
            // The wheel is already at rest, so nothing is animated.
            finishScrolling();
            return;
        }
        justifying = true;
        lastScrollerY = 0;
        // A 200 ms scroll over exactly the missing distance.
        scroller.startScroll(0, 0, 0, distance, 200);
        postDelayed(animation, FRAME_DELAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // This may run before the wheel has a width, so getItemHeight then measures the row
        // without a width limit.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        int height = getItemHeight();
        float center = getHeight() / 2f;
        if (count > 0) {
            // Keeps currentItem in range after the data has shrunk; listeners are not told.
            if (currentItem >= count) {
                currentItem = count - 1;
            }
            // Rows needed on each side, plus one for the row that shows partly while the offset is
            // nonzero. With a 250 px wheel, 50 px rows and current row 10, half is 3, so rows 7 to
            // 13 are drawn.
            int half = getHeight() / height / 2 + 1;
            int first = Math.max(0, currentItem - half);
            int last = Math.min(count - 1, currentItem + half);
            // All old rows go into the queue first. poll returns null when the queue is empty, so
            // the adapter then makes a new view.
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                recycledViews.add(itemsLayout.getChildAt(i));
            }
            itemsLayout.removeAllViews();
            for (int i = first; i <= last; i++) {
                View view = viewAdapter.getItemView(i, recycledViews.poll(), itemsLayout);
                itemsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            }
            // The layout is never attached, so it is measured and laid out by hand: exactly the
            // wheel's width, with a height that is the sum of the rows.
            itemsLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemsLayout.layout(0, 0, getWidth(), itemsLayout.getMeasuredHeight());
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            // Puts the top of the current row at the top line, moved by the offset. With height
            // 250, 50 px rows, current row 10 and first row 7, the shift is 125 - 25 - 150 = -50,
            // so row 10 spans 100 to 150, between the lines.
            canvas.translate(0, center - height / 2f - (currentItem - first) * height + scrollingOffset);
            itemsLayout.draw(canvas);
            canvas.restore();
        }
        // The two lines bound the middle row and are drawn even when there are no rows.
        canvas.drawLine(0, center - height / 2f, getWidth(), center - height / 2f, linePaint);
        canvas.drawLine(0, center + height / 2f, getWidth(), center + height / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the parent while the wheel is disabled or empty.
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            // One tracker per gesture; it is recycled on up or cancel.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling or snap where it is. The offset is kept, so a new drag
                // carries on from that spot.
                scroller.forceFinished(true);
                removeCallbacks(animation);
                justifying = false;
                moved = false;
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Stops an enclosing view from taking over the gesture while the wheel is
                    // being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The step is cut to whole pixels, and lastTouchY moves only by that amount, so
                // fractions add up instead of being lost. From 100.0, a move to 100.7 does
                // nothing, and a move to 101.4 moves one pixel and sets 101.0.
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    moved = true;
                    startScrolling();
                    doScroll(delta);
                    lastTouchY += delta;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (!moved && event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap brings the tapped row to the middle.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
                    setCurrentItem(currentItem + rows);
                    // If this tap stopped an earlier scroll, scrolling is still true, so this is
                    // when the finish is reported.
                    finishScrolling();
                } else if (scrollingEnabled && Math.abs(velocity) > minFlingVelocity) {
                    justifying = false;
                    lastScrollerY = 0;
                    // The bounds are effectively unlimited; the animation runnable stops the fling
                    // at the first or last row.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -0x7fffffff, 0x7fffffff);
                    postDelayed(animation, FRAME_DELAY);
                } else {
                    // A slow release, or a cancel, snaps to the nearest row instead.
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending frames so the runnable stops posting once the view is detached.
        removeCallbacks(animation);
    }
}
