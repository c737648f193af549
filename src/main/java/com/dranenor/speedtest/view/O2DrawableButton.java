/*
 * A button built from an inflated image button and an O2TextView label, configured from styled
 * attributes. The constructor inflates the content first, since reading attributes writes into the
 * label and applies its font through a FontHelper aimed at the label. Source image, text, text
 * size, colour, shadow and font come from standard attributes; textBBoxXPct and textBBoxYPct,
 * given as 0 to 100, cap the label's width and height at that share of the image button's measured
 * size during each measure pass.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dranenor.appcommon.R;

public class O2DrawableButton extends FrameLayout {

    /**
     * Targets the inner label, not this layout, so font requests change only the label's text.
     */
    private FontHelper<O2TextView> fontHelper;

    private O2TextView textView;
    private ImageButton drawableButton;
    // Marks a percentage that was not set
    final int unsetValue = -1;
    private float widthPercent = -1;
    private float heightPercent = -1;

    public O2DrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateContent(context);
        readAttributes(context, attrs, defStyle);
    }

    public O2DrawableButton(Context context) {
        this(context, null);
    }

    public O2DrawableButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.o2DrawableButtonStyle);
    }

    public void applyFont(FontRequest request) {
        fontHelper.applyRequest(request);
    }

    public void setImageResource(int res) {
        drawableButton.setImageResource(res);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
            int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Caps the label before FrameLayout measures it, using whatever size the image button
        // holds from its own measure; a size of 0 skips the cap. E.g. a button 200 px high with
        // textBBoxYPct 50 gives heightPercent 0.5 and a max height of 100 px.
        if (child == textView) {
            int buttonHeight = drawableButton.getMeasuredHeight();
            int buttonWidth = drawableButton.getMeasuredWidth();
            if (buttonHeight > 0 && heightPercent != unsetValue) {
                textView.setMaxHeight(Math.round(buttonHeight * heightPercent));
            }
            if (buttonWidth > 0 && widthPercent != unsetValue) {
                textView.setMaxWidth(Math.round(buttonWidth * widthPercent));
            }
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    private void inflateContent(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.o2_drawablebutton_content, this, true);
        setTextHandle((O2TextView)findViewById(R.id.o2_button_text));
        // Must follow setTextHandle, since the helper is bound to the label when it is created.
        fontHelper = new FontHelper<O2TextView>(context, textView);
        setDrawableHandle((ImageButton)findViewById(R.id.o2_button_button));
    }

    /**
     * Called from inflateContent during construction, so a subclass override runs before the
     * subclass's own fields are set.
     */
    protected void setDrawableHandle(ImageButton imageButton) {
        drawableButton = imageButton;
    }

    protected void setTextHandle(O2TextView textView) {
        this.textView = textView;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = obtainThemedArray(context, attrs,
                R.styleable.O2DrawableButton, defStyle);
        try {
            fontHelper.applyAttributes(a, R.styleable.O2DrawableButton_dranenorFont,
                    R.styleable.O2DrawableButton_dranenorFontForcePrimary);
            int imageResource = a.getResourceId(R.styleable.O2DrawableButton_android_src, -1);
            if (imageResource != -1) {
                setImageResource(imageResource);
            }

            setText(a.getText(R.styleable.O2DrawableButton_android_text));
            // Only a set size is applied, in raw pixels, since getDimensionPixelSize has already
            // converted it.
            float textSize = a.getDimensionPixelSize(R.styleable.O2DrawableButton_android_textSize, -1);
            if (textSize != -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (a.hasValue(R.styleable.O2DrawableButton_android_textColor)) {
                ColorStateList colorStateList = a.getColorStateList(
                        R.styleable.O2DrawableButton_android_textColor);
                textView.setTextColor(colorStateList);
            }
            applyShadow(a);

            // Float.MIN_VALUE marks an absent attribute; a set value must lie in 0 to 100 or
            // construction fails with IllegalArgumentException. E.g. 80 becomes a widthPercent of
            // 0.8.
            float offsetX = a.getFloat(R.styleable.O2DrawableButton_textBBoxXPct, Float.MIN_VALUE);
            if (offsetX != Float.MIN_VALUE) {
                if (offsetX < 0 || offsetX > 100) {
                    throw new IllegalArgumentException("textBBoxXPct out of bounds: " + offsetX);
                }
                widthPercent = offsetX / 100;
            }
            float offsetY = a.getFloat(R.styleable.O2DrawableButton_textBBoxYPct, Float.MIN_VALUE);
            if (offsetY != Float.MIN_VALUE) {
                if (offsetY < 0 || offsetY > 100) {
                    throw new IllegalArgumentException("textBBoxYPct out of bounds: " + offsetY);
                }
                heightPercent = offsetY / 100;
            }
        } finally {
            a.recycle();
        }
    }

    private void applyShadow(TypedArray a) {
        // Unset shadow attributes fall back to a transparent colour and zero offsets and radius,
        // so the label shows no visible shadow.
        int shadowColor = a.getColor(
                R.styleable.O2DrawableButton_android_shadowColor,
                getResources().getColor(android.R.color.transparent));
        float dx = a.getFloat(R.styleable.O2DrawableButton_android_shadowDx, 0);
        float dy = a.getFloat(R.styleable.O2DrawableButton_android_shadowDy, 0);
        float radius = a.getFloat(R.styleable.O2DrawableButton_android_shadowRadius, 0);
        setTextShadow(radius, dx, dy, shadowColor);
    }

    protected void setTextShadow(float radius, float dx, float dy, int shadowColor) {
        textView.setShadowLayer(radius, dx, dy, shadowColor);
    }

    private TypedArray obtainThemedArray(Context context, AttributeSet attrs,
            int[] attrList, int defStyleAttr) {
        // Resolves through the context's theme with the given default style attribute and no
        // default style resource.
        return context.getTheme().obtainStyledAttributes(attrs, attrList, defStyleAttr, 0);
    }
}
