/*
 * A text view whose font comes from its dranenorFont and dranenorFontForcePrimary attributes
 * through a FontHelper and the shared FontManager. The constructor builds the helper before
 * reading attributes, because reading them applies the font right away; applyFont lets code change
 * the font later.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dranenor.appcommon.R;

public class O2TextView extends AppCompatTextView implements TypefaceTarget, EditModeAware {

    private final FontHelper<O2TextView> fontHelper;

    public O2TextView(Context context) {
        this(context, null);
    }

    public O2TextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.o2TextViewStyle);
    }

    public O2TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fontHelper = new FontHelper<O2TextView>(context, this);
        readAttributes(context, attrs, defStyle);
    }

    public void applyFont(FontRequest request) {
        fontHelper.applyRequest(request);
    }

    @Override
    public void setTypefaceStyle(int style) {
        // Keeps the current typeface and changes only its style, which FontManager asks for when
        // it skips loading the full typeface.
        setTypeface(getTypeface(), style);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.O2TextView, defStyle, 0);
        try {
            fontHelper.applyAttributes(a, R.styleable.O2TextView_dranenorFont, R.styleable.O2TextView_dranenorFontForcePrimary);
        } finally {
            a.recycle();
        }
    }
}
