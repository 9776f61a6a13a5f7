/*
 * Draws a view into a new ARGB bitmap, shifted by an offset and reduced by an integer factor: a
 * 1000x800 view with offset 100,0 and scale 2 gives a 450x400 bitmap starting at view x 100.
 */
package com.zebra.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewCapture {
	
	/** 默认边距 */
	private static final int DEFAULT_MARGIN = 10;
	
	public static Bitmap captureView(View v,int viewWidth,int viewHeight,float offsetX,float offsetY,int scale){
		float zoomScaleInverse = 1f / scale;
		Bitmap mBitmap = Bitmap.createBitmap((int) (viewWidth * zoomScaleInverse - offsetX/scale), (int) (viewHeight* zoomScaleInverse - offsetY/scale), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(mBitmap);
		mCanvas.translate(- offsetX/scale,  - offsetY/scale);
		// At scale 1 no scaling is applied; the translation alone handles the offset.
		if(scale > 1){
			mCanvas.scale(zoomScaleInverse, zoomScaleInverse);
		}
		v.draw(mCanvas);
		return mBitmap;
	}

}
