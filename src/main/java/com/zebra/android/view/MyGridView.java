/*
 * Grid view measured against an almost unlimited AT_MOST height, so it reports the height of all
 * its rows.
 */
package com.zebra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView{

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
		// Integer.MAX_VALUE >> 2 is 536870911, which fits within a MeasureSpec's size bits.
		int expandSpc =MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
		    super.onMeasure(widthMeasureSpec, expandSpc);  
		}  
}
