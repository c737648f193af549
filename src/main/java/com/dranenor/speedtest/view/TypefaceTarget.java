/*
 * Receives a loaded typeface, or only a style, from FontManager.
 */
package com.dranenor.speedtest.view;

import android.graphics.Typeface;

public interface TypefaceTarget {
    public void setTypeface(Typeface typeface);
    public void setTypefaceStyle(int style);
}
