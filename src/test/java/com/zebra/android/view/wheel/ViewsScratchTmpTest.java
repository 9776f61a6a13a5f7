package com.zebra.android.view.wheel;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zebra.android.util.BlurUtil;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.view.LetterBarView;
import com.zebra.android.view.coverflowview.CoverFlowAdapter;
import com.zebra.android.view.coverflowview.CoverFlowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsScratchTmpTest {

    private static MotionEvent ev(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void wheel() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> items = new ArrayList<String>();
        for (int i = 0; i < 20; i++) items.add("item" + i);
        TextWheelAdapter ad = new TextWheelAdapter(a, 0, 0) {
            protected CharSequence getItemText(int index) { return items.get(index); }
            public int getItemsCount() { return items.size(); }
        };
        WheelView w = new WheelView(a);
        w.setViewAdapter(ad);
        FrameLayout root = new FrameLayout(a);
        root.addView(w, new FrameLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        a.setContentView(root);
        final List<String> log = new ArrayList<String>();
        w.addChangeListener(new WheelChangeListener() {
            public void onChanged(WheelView wheel, int o, int n) { log.add(o + ">" + n); }
        });
        w.addScrollListener(new WheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) { log.add("start"); }
            public void onScrollingFinished(WheelView wheel) { log.add("finish"); }
        });
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 400, root.getMeasuredHeight());
        System.out.println("wheel h=" + w.getHeight());
        Bitmap bmp = Bitmap.createBitmap(400, Math.max(1, w.getHeight()), Bitmap.Config.ARGB_8888);
        w.draw(new android.graphics.Canvas(bmp));
        w.setScrollingEnabled(false);
        w.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 200));
        for (int y = 200; y >= 20; y -= 20) w.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, y));
        w.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 20));
        for (int i = 0; i < 100; i++) ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("wheel log " + log + " current=" + w.getCurrentItem());
        assertTrue(w.getCurrentItem() > 0);
        assertEquals("finish", log.get(log.size() - 1));
        w.setCurrentItem(50);
        assertEquals(19, w.getCurrentItem());
        w.draw(new android.graphics.Canvas(bmp));
    }

    @Test
    public void letterBarAndBlurAndHtml() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LetterBarView bar = new LetterBarView(a);
        bar.setOrder(false);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 270);
        final List<String> got = new ArrayList<String>();
        bar.setOnLetterSelectListener(new LetterBarView.LetterSelectListener() {
            public void onLetterSelected(String letter) { got.add(letter); }
        });
        bar.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 20, 5));
        bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 20, 15));
        bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 20, 265));
        bar.onTouchEvent(ev(MotionEvent.ACTION_UP, 20, 265));
        assertEquals("[#, A, Z]", got.toString());

        Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        b.setPixel(15, 15, Color.WHITE);
        Bitmap out = BlurUtil.blur(b, 9f);
        System.out.println("blur " + Integer.toHexString(out.getPixel(15, 15)) + " " + Integer.toHexString(out.getPixel(17, 15)) + " src " + Integer.toHexString(b.getPixel(15,15)));
        assertNotEquals(Color.WHITE, out.getPixel(15, 15));
        assertNotEquals(Color.BLACK, out.getPixel(17, 15));

        assertTrue(HtmlUtil.isHtml("<p>hi</p>"));
        assertFalse(HtmlUtil.isHtml("a < b > c"));
        CharSequence f = new HtmlUtil.HtmlInputFilter().filter("x<b>y", 0, 5, new android.text.SpannableString(""), 0, 0);
        assertEquals("xby", f.toString());
    }

    @Test
    public void coverFlow() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CoverFlowView v = new CoverFlowView(a);
        final List<String> tops = new ArrayList<String>();
        v.setOnViewOnTopListener(new CoverFlowView.OnViewOnTopListener() {
            public void onViewOnTop(int position, View view) { tops.add(position + ":" + ((TextView) view).getText()); }
        });
        v.setOnTopViewClickListener(new CoverFlowView.OnTopViewClickListener() {
            public void onTopViewClick(int position, View view) { tops.add("click" + position); }
        });
        v.setAdapter(new CoverFlowAdapter() {
            public int getCount() { return 4; }
            public ViewHolder onCreateViewHolder(ViewGroup parent) { TextView t = new TextView(parent.getContext()); t.setText("x"); t.setMinHeight(50); t.setMinWidth(100); return new ViewHolder(t); }
            public void onBindViewHolder(ViewHolder h, int position) { ((TextView) h.itemView).setText("c" + position); }
        });
        a.setContentView(v, new ViewGroup.LayoutParams(600, 200));
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 200);
        v.scrollToPosition(2, false);
        assertEquals(2, v.getTopViewPosition());
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 500, 100));
        v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 300, 100));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 200, 100));
        for (int i = 0; i < 30; i++) ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, v.getTopViewPosition());
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 300, 100));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 300, 100));
        System.out.println("cover " + tops);
    }
}
