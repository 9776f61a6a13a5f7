/*
 * Pairs a bitmap with a rotation in degrees and derives the rotated image's width, height and
 * drawing matrix.
 */
package com.zebra.android.ui.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {

    private Bitmap mBitmap;
    private int mRotation;

    public RotatableBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        // Only the constructor reduces the angle modulo 360, so 450 becomes 90; setRotation stores
        // its value unchanged.
        mRotation = rotation % 360;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public int getRotation() {
        return mRotation;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Moves the bitmap centre to the origin, rotates, then moves it to the centre of the rotated
     * bounds. For a 100x50 bitmap at 90 degrees that is a shift of (-50,-25), the rotation, then a
     * shift of (+25,+50). A missing bitmap or a zero rotation gives the identity matrix.
     */
    public Matrix buildMatrix() {
        Matrix result = new Matrix();
        if (mBitmap != null && mRotation != 0) {
            result.preTranslate(-(mBitmap.getWidth() / 2),
                    -(mBitmap.getHeight() / 2));
            result.postRotate(mRotation);
            result.postTranslate(getRotatedWidth() / 2,
                    getRotatedHeight() / 2);
        }
        return result;
    }

    public boolean isSideways() {
        // 90 and 270 give an odd count of quarter turns and so true; 0 and 180 give false.
        return mRotation / 90 % 2 != 0;
    }

    public int getRotatedHeight() {
        return (mBitmap == null ? 0 : (isSideways() ? mBitmap.getWidth()
                : mBitmap.getHeight()));
    }

    public int getRotatedWidth() {
        return (mBitmap == null ? 0 : (isSideways() ? mBitmap.getHeight()
                : mBitmap.getWidth()));
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
