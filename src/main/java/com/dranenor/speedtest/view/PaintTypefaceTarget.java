/*
 * Lets FontManager apply a FontRequest to a TextPaint instead of a view: a loaded typeface is set
 * on the paint, and a style-only result becomes fake bold. The paint may be swapped with setPaint
 * and must be set before applyRequest.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.dranenor.framework.ServiceLocatorProvider;

public class PaintTypefaceTarget implements TypefaceTarget {

    private final FontManager fontManager;
    private TextPaint paint;

    public PaintTypefaceTarget(Context context, TextPaint paint) {
        this(context);
        this.paint = paint;
    }

    public PaintTypefaceTarget(Context context) {
        fontManager = (FontManager)ServiceLocatorProvider.getServiceLocator(context).get(
                "serviceRegister.FontManager");
    }

    public void setPaint(TextPaint paint) {
        this.paint = paint;
    }

    public void applyRequest(FontRequest request) {
        fontManager.applyFont(request, this);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    @Override
    public void setTypefaceStyle(int style) {
        // Any style other than BOLD switches fake bold off.
        paint.setFakeBoldText(style == Typeface.BOLD);
    }
}
