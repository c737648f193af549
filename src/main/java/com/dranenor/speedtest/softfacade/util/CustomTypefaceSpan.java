/*
 * Applies a FontRequest's typeface to the TextPaint for a span of text, both when the text is
 * drawn and when it is measured, by lending that paint briefly to a PaintTypefaceTarget.
 */
package com.dranenor.speedtest.softfacade.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtest.view.PaintTypefaceTarget;

public class CustomTypefaceSpan extends TypefaceSpan
{
    private final PaintTypefaceTarget fontApplier;
    private final FontRequest         fontSpec;

    public CustomTypefaceSpan(Context ctx, FontRequest spec) {
        super("");
        fontApplier = new PaintTypefaceTarget(ctx);
        fontSpec = spec;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // A null request leaves the paint untouched. Otherwise the paint is attached, styled and
        // then detached, so the target holds no reference to it afterwards.
        if (fontSpec != null) {
            fontApplier.setPaint(paint);
            fontApplier.applyRequest(fontSpec);
            fontApplier.setPaint(null);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (fontSpec != null) {
            fontApplier.setPaint(paint);
            fontApplier.applyRequest(fontSpec);
            fontApplier.setPaint(null);
        }
    }
}
