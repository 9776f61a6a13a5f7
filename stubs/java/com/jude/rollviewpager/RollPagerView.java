/* Stand-in for RollViewPager (com.jude.rollviewpager, partly obfuscated), which is not served: a real paging widget, a ViewPager with a row of hint dots, timed auto-play and item clicks. */
package com.jude.rollviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A ViewPager with hint dots along its bottom. While attached and playDelay is above 0 it turns
 * to the next page every playDelay ms (a tap or drag restarts the wait); 0 stops it.
 */
public class RollPagerView extends RelativeLayout {
    /** Lets the adapter map pager positions to the hint (pager and hint counts may differ). */
    public interface HintViewDelegate {
        /** The pager moved to currentPosition. */
        void a(int currentPosition, com.jude.rollviewpager.HintView hintView);

        /** The hint is to be set up for length pages with this gravity. */
        void a(int length, int gravity, com.jude.rollviewpager.HintView hintView);
    }

    private static final int HINT_GRAVITY = Gravity.CENTER;

    private final ViewPager viewPager;
    private final DotHintView hintView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private HintViewDelegate hintViewDelegate = new HintViewDelegate() {
        public void a(int currentPosition, com.jude.rollviewpager.HintView hint) {
            hint.setCurrent(currentPosition);
        }

        public void a(int length, int gravity, com.jude.rollviewpager.HintView hint) {
            hint.a(length, gravity);
        }
    };
    private OnItemClickListener onItemClickListener;
    private int playDelay = 3000;

    private final Runnable playNext = new Runnable() {
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
            }
            schedulePlay();
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    /**
     * The attributes given are passed only to the layout, so a play delay, hint gravity or hint
     * colour set in XML is not read here, unlike the library, which takes them from its own
     * styleable attributes.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hintView = new DotHintView(context);
        LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(hintView, hintParams);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hintViewDelegate.a(position, hintView);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onItemClickListener != null && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0) {
                    onItemClickListener.onItemClick(viewPager.getCurrentItem());
                }
                return false;
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                initHint();
            }
        });
        initHint();
        schedulePlay();
    }

    public void setHintViewDelegate(HintViewDelegate delegate) {
        this.hintViewDelegate = delegate;
    }

    public void setPlayDelay(int playDelay) {
        this.playDelay = playDelay;
        schedulePlay();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
            schedulePlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedulePlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(playNext);
        super.onDetachedFromWindow();
    }

    private void initHint() {
        PagerAdapter adapter = viewPager.getAdapter();
        hintViewDelegate.a(adapter == null ? 0 : adapter.getCount(), HINT_GRAVITY, hintView);
        hintViewDelegate.a(viewPager.getCurrentItem(), hintView);
    }

    private void schedulePlay() {
        handler.removeCallbacks(playNext);
        if (playDelay > 0 && isAttachedToWindow()) {
            handler.postDelayed(playNext, playDelay);
        }
    }

    /** A row of dots; the current one is white, the others grey. */
    private static class DotHintView extends LinearLayout implements com.jude.rollviewpager.HintView {
        DotHintView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        public void a(int length, int gravity) {
            removeAllViews();
            setGravity(gravity);
            int size = Math.round(6 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < length; i++) {
                View dot = new View(getContext());
                LayoutParams params = new LayoutParams(size, size);
                params.setMargins(size / 2, size, size / 2, size);
                addView(dot, params);
            }
            setCurrent(-1);
        }

        public void setCurrent(int current) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setBackgroundColor(i == current ? Color.WHITE : Color.GRAY);
            }
        }
    }
}
