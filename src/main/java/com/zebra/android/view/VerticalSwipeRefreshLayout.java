/*
 * A SwipeRefreshLayout that stops taking over a gesture once the finger has drifted sideways more
 * than the touch slop plus 60 pixels from where it went down. Below that distance, the base class
 * decides as usual.
 */
package com.zebra.android.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

	private int touchSlop;

	private float downX;

	public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// E.g. with a slop of 24, a horizontal drift above 84 px returns false, so the pull to
			// refresh doesn't take the gesture.
			if (Math.abs(ev.getX() - downX) > (touchSlop + 60)) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
