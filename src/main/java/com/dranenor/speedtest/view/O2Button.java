/*
 * A button whose font comes from its dranenorFont and dranenorFontForcePrimary attributes,
 * resolved through a FontHelper and the shared FontManager. The helper is created before the
 * attributes are read, because reading them applies the font at once; applyFont changes it later.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.dranenor.appcommon.R;

public class O2Button extends AppCompatButton implements TypefaceTarget, EditModeAware {

    private final FontHelper<O2Button> fontHelper;

    public O2Button(Context context) {
        this(context, null);
    }

    public O2Button(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.o2ButtonStyle);
    }

    public O2Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fontHelper = new FontHelper<O2Button>(context, this);
        readAttributes(context, attrs, defStyle);
    }

    public void applyFont(FontRequest request) {
        fontHelper.applyRequest(request);
    }

    @Override
    public void setTypefaceStyle(int style) {
        // Keeps the current typeface and changes only its style, which is what FontManager asks
        // for when it does not load the full typeface.
        setTypeface(getTypeface(), style);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.O2Button, defStyle, 0);
        try {
            fontHelper.applyAttributes(a, R.styleable.O2Button_dranenorFont,
                    R.styleable.O2Button_dranenorFontForcePrimary);
        } finally {
            a.recycle();
        }
    }
}
