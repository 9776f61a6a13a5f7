/*
 * Makes three card views from the adapter, once in setAdapter, and shows positions by rebinding
 * them: the left, right and top slots hold topPosition - 1, + 1 and topPosition itself, wrapping
 * round the ends. bind() fills and shows the slots, onLayout places them at fixed centres, and
 * moveTo changes topPosition, rebinds and slides the top card in. Touches are taken from children
 * once a horizontal move passes the slop; on release a long swipe steps one card, a short one
 * snaps back, and a tap inside the top card is reported.
 */
package com.zebra.android.view.coverflowview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Cards in a row: the top card in the middle, its neighbours smaller and half behind it on each
 * side. A swipe brings the next or previous card to the top (going round past the ends), a tap on
 * the top card is reported, and so is each card that comes to the top.
 */
public class CoverFlowView extends ViewGroup {

    public interface OnTopViewClickListener {
        void onTopViewClick(int position, View view);
    }

    public interface OnViewOnTopListener {
        void onViewOnTop(int position, View view);
    }

    /** Distance of a side card's centre from the middle, as a part of the width. */
    private static final float SIDE_OFFSET = 0.28f;
    private static final float SIDE_SCALE = 0.8f;

    private CoverFlowAdapter adapter;
    /** Holders for the left, right and top card; the top one is added last so it is drawn on top. */
    private final CoverFlowAdapter.ViewHolder[] holders = new CoverFlowAdapter.ViewHolder[3];
    /**
     * Position step for each slot in holders' order: left -1, right +1, top 0; onLayout uses it
     * for the centre offset too. Child i matches holder i because setAdapter adds them in this
     * order.
     */
    private static final int[] SLOT_STEPS = {-1, 1, 0};
    /**
     * Kept within 0..count-1 by moveTo and bind, and 0 when the adapter is empty.
     */
    private int topPosition;
    private OnTopViewClickListener topViewClickListener;
    private OnViewOnTopListener viewOnTopListener;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bind();
        }
    };

    public CoverFlowView(Context context) {
        this(context, null);
    }

    public CoverFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(CoverFlowAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        removeAllViews();
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        for (int i = 0; i < holders.length; i++) {
            holders[i] = adapter.onCreateViewHolder(this);
            addView(holders[i].itemView);
        }
        topPosition = 0;
        bind();
    }

    public void setOnTopViewClickListener(OnTopViewClickListener listener) {
        topViewClickListener = listener;
    }

    public void setOnViewOnTopListener(OnViewOnTopListener listener) {
        viewOnTopListener = listener;
    }

    public int getTopViewPosition() {
        return topPosition;
    }

    /** Brings the card at position to the top, sliding it in when smooth is true. */
    public void scrollToPosition(int position, boolean smooth) {
        // The direction comes from comparing positions, not from the shorter way round: going from
        // 9 to 0 in ten cards slides in from the left.
        moveTo(position, smooth, position >= topPosition ? 1 : -1);
    }

    /** direction: 1 when the card comes in from the right, -1 from the left. */
    private void moveTo(int position, boolean smooth, int direction) {
        if (adapter == null || adapter.getCount() == 0) {
            topPosition = 0;
            return;
        }
        // Clamped, not wrapped: 12 with ten cards becomes 9; the swipe path wraps before calling.
        position = Math.max(0, Math.min(adapter.getCount() - 1, position));
        topPosition = position;
        bind();
        final View top = holders[2].itemView;
        if (smooth) {
            // The rebound top card starts off by the side offset, e.g. 280 px to the right in a
            // 1000 px view for direction 1, then slides to its slot; the listener hears of it when
            // the slide ends.
            top.setTranslationX(direction * getWidth() * SIDE_OFFSET);
            top.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    notifyOnTop();
                }
            });
        } else {
            notifyOnTop();
        }
    }

    private void notifyOnTop() {
        if (viewOnTopListener != null && adapter != null && adapter.getCount() > 0) {
            viewOnTopListener.onViewOnTop(topPosition, holders[2].itemView);
        }
    }

    /** Binds the top card and its neighbours; with two cards only the right neighbour shows. */
    private void bind() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Handles a shrunken data set: topPosition 7 with a new count of 5 becomes 4, and with
        // count 0 it becomes 0.
        if (topPosition >= count) {
            topPosition = Math.max(0, count - 1);
        }
        for (int i = 0; i < holders.length; i++) {
            int step = SLOT_STEPS[i];
            // One card shows only the top slot; two show top and right, since both neighbours
            // would be the same card; three or more show all slots.
            boolean shown = count > 0 && (step == 0 || count >= 3 || count == 2 && step == 1);
            View view = holders[i].itemView;
            view.setVisibility(shown ? VISIBLE : GONE);
            // Clears any drag offset from onTouchEvent, which is how a short swipe snaps back.
            view.setTranslationX(0);
            if (shown) {
                // Wraps both ways: with count 5 and topPosition 0 the left slot gets ((0 - 1) % 5
                // + 5) % 5 = 4 and the right slot 1.
                adapter.onBindViewHolder(holders[i], ((topPosition + step) % count + count) % count);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec((int) (width * 0.6f), MeasureSpec.AT_MOST);
        int childHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidth, childHeight);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount() && i < holders.length; i++) {
            View child = getChildAt(i);
            int step = SLOT_STEPS[i];
            // Example: width 1000 puts the left centre at 500 - 280 = 220, the top at 500 and the
            // right at 780; each card is centred vertically.
            int cx = (int) (width / 2f + step * width * SIDE_OFFSET);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            child.layout(cx - cw / 2, (height - ch) / 2, cx - cw / 2 + cw, (height - ch) / 2 + ch);
            float scale = step == 0 ? 1f : SIDE_SCALE;
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(step == 0 ? 1f : 0.7f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        // Measured from the down point saved by either handler, so dx is the whole drag so far,
        // not the last step.
        float dx = ev.getX() - downX;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(dx) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        // Keeps parents such as a scrolling page from taking the gesture while the
                        // cards are dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    for (CoverFlowAdapter.ViewHolder holder : holders) {
                        holder.itemView.setTranslationX(dx);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int count = adapter.getCount();
                // A swipe longer than a sixth of the width steps one card, e.g. over 100 px when
                // 600 wide: leftward (dx negative) brings the next card, rightward the previous.
                // With a single card, nothing moves.
                if (dragging && count > 1 && Math.abs(dx) > getWidth() / 6f) {
                    int step = dx < 0 ? 1 : -1;
                    moveTo(((topPosition + step) % count + count) % count, true, step);
                } else if (dragging) {
                    // A short drag rebinds, which resets the translations and snaps the cards
                    // back.
                    bind();
                } else if (ev.getAction() == MotionEvent.ACTION_UP && topViewClickListener != null) {
                    View top = holders[2].itemView;
                    // Hit test against the top card's laid-out bounds in this view's coordinates;
                    // a tap outside them is not reported.
                    if (ev.getX() >= top.getLeft() && ev.getX() <= top.getRight()
                            && ev.getY() >= top.getTop() && ev.getY() <= top.getBottom()) {
                        topViewClickListener.onTopViewClick(topPosition, top);
                    }
                }
                dragging = false;
                break;
        }
        return true;
    }
}
