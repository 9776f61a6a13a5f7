package com.zebra.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a banner, with the current page's dot filled in white and the
 * others dimmed.
 */
public class XCircleIndicator extends View {

    private int pageCount;
    private int currentPage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XCircleIndicator(Context context) {
        this(context, null);
    }

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the number of dots and the page shown first. */
    public void setPageCount(int count, int current) {
        pageCount = count;
        // Set after pageCount, so the wrap uses the new count.
        setCurrentPage(current);
    }

    /** Highlights the given page; positions past the last page wrap round. */
    public void setCurrentPage(int page) {
        // E.g. with 5 pages, page 7 gives dot 2. A negative page leaves a negative index, so no
        // dot is filled.
        currentPage = pageCount > 0 ? page % pageCount : 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        // Radius is 4 dp, less in a view under 8 dp tall. Centres are 3 radii apart, leaving one
        // radius clear between dots. E.g. density 2 and height 20 give radius 8 and gap 24. Five
        // dots in a 200 px view then start at x = 52.
        float radius = Math.min(getHeight() / 2f, getResources().getDisplayMetrics().density * 4);
        float gap = radius * 3;
        float x = (getWidth() - gap * (pageCount - 1)) / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? 0xffffffff : 0x80ffffff);
            canvas.drawCircle(x + gap * i, getHeight() / 2f, radius, paint);
        }
    }
}
