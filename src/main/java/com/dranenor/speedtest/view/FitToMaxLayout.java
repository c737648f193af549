package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranenor.appcommon.R;

/**
 * Sizes itself to the intrinsic size of its first child's drawable,
 * scaled to the max width and, if that is too tall, to the max height.
 */
public class FitToMaxLayout extends FrameLayout {
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FitToMaxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public FitToMaxLayout(Context context) {
        this(context, null);
    }

    public FitToMaxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point bounds = getChildIntrinsicBounds();
        if (bounds == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int height = bounds.y;
        int width = bounds.x;

        // Scales width to maxWidth; e.g. a 200x100 drawable with maxWidth 400 gives scale 2.0, so
        // 400x200. With maxWidth -1 the scale is 1.
        float scaleMax = computeScale(width, maxWidth);
        int scaleWidth = (int)Math.ceil(width * scaleMax);
        int scaleHeight = (int)Math.ceil(height * scaleMax);

        // A maxHeight of -1 is unset, so the height branch runs only when a max height is set and
        // exceeded.
        if (maxHeight != -1 && scaleHeight > maxHeight) {
            // e.g. 400x200 with maxHeight 150 gives factor 1.5 from the drawable's 200x100, so
            // 300x150.
            float scaleHeightFactor = computeScale(height, maxHeight);

            scaleWidth = (int)Math.ceil(width * scaleHeightFactor);
            scaleHeight = (int)Math.ceil(height * scaleHeightFactor);

            setMeasuredDimension(scaleWidth, scaleHeight);
            // Children are measured with exact specs so they fill the computed box.
            super.onMeasure(MeasureSpec.makeMeasureSpec(scaleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaleHeight, MeasureSpec.EXACTLY));
            return;
        }

        setMeasuredDimension(scaleWidth, scaleHeight);
        super.onMeasure(MeasureSpec.makeMeasureSpec(scaleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(scaleHeight, MeasureSpec.EXACTLY));
    }

    private Point getChildIntrinsicBounds() {
        // No child or a child that is not an ImageView with a drawable yields null, and onMeasure
        // falls back to FrameLayout sizing.
        if (getChildCount() < 1) {
            return null;
        }
        Point bounds = null;
        View child = getChildAt(0);
        try {
            // A non-ImageView child throws here and is treated as having no intrinsic bounds.
            ImageView contentImageView = (ImageView)child;
            Drawable drawable = contentImageView.getDrawable();
            if (drawable != null) {
                bounds = new Point(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        } catch (ClassCastException e) {
            // ignore
        }

        return bounds;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FitToMaxLayout, defStyle, 0);
        try {
            if (a.hasValue(R.styleable.FitToMaxLayout_android_maxHeight)) {
                maxHeight = a.getDimensionPixelSize(R.styleable.FitToMaxLayout_android_maxHeight, -1);
            }
            if (a.hasValue(R.styleable.FitToMaxLayout_android_maxWidth)) {
                maxWidth = a.getDimensionPixelSize(R.styleable.FitToMaxLayout_android_maxWidth, -1);
            }

        } finally {
            a.recycle();
        }
    }

    /**
     * Returns 0 when either value is 0, which collapses the measured size to 0; a max of -1
     * returns 1 as the factor.
     */
    private float computeScale(float num, float max) {
        if (num == 0 || max == 0) {
            return 0;
        }
        // A max of -1 leaves the size unscaled
        num = (float)max != -1 ? max / num : 1;

        return num;
    }
}
