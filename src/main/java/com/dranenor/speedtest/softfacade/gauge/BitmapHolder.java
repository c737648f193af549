/*
 * Owns at most one Bitmap. Setting a different bitmap recycles the previous one first, recycle()
 * frees the bitmap and clears the field, and getBitmap() returns null instead of a recycled
 * bitmap.
 */
package com.dranenor.speedtest.softfacade.gauge;

import android.graphics.Bitmap;

public class BitmapHolder {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.bitmap) {
            recycle();
        }
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;

            System.gc();
        }
    }
}
