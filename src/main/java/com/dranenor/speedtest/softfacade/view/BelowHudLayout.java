/*
 * On every measure pass, sets the bottom margin of the button panel either to the margin it was
 * inflated with or to zero. When an ad pane exists and the panel is visible, the choice depends on
 * how much height the ad leaves. Otherwise compact mode alone decides. The default margin is
 * captured once, after inflation.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.zwanoo.android.speedtesu.R;

public class BelowHudLayout extends RelativeLayout {
    private final int threshold;
    private boolean compactMode;
    private int      defaultBottomMargin;
    private View     buttonPanel;

    public BelowHudLayout(Context context) {
        this(context, null);
    }

    public BelowHudLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelowHudLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // 120 dp converted to pixels; a density of 2, for example, gives 240 px.
        threshold = (int)(120 * density);
    }

    @Override
    protected void onFinishInflate() {
        buttonPanel = findViewById(R.id.buttonPanel);
        // Needs a child with id buttonPanel. Its inflated bottom margin becomes the value restored
        // whenever the margin is not zeroed.
        defaultBottomMargin = ((LayoutParams)buttonPanel.getLayoutParams()).bottomMargin;
        super.onFinishInflate();
    }

    public void setCompactMode(final boolean value) {
        if (value != compactMode) {
            compactMode = value;
            // A real change requests layout, and the next onMeasure then applies the matching
            // margin.
            requestLayout();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final View view = findViewById(R.id.adPane);
        if ((view != null) && (buttonPanel.getVisibility() == VISIBLE)) {
            // Compact mode is ignored on this branch, because the ad's measured height decides
            // instead.
            applyAdMargin(view, heightMeasureSpec);
        } else {
            if (compactMode) {
                setButtonPanelBottomMargin(0);
            } else {
                setButtonPanelBottomMargin(defaultBottomMargin);
            }
        }
    }

    private void applyAdMargin(final View adPane, final int heightMeasureSpec) {
        final int adHeight = adPane.getMeasuredHeight();
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Half the height left beside the ad. For example, 1000 px tall with a 150 px ad gives
        // 425, which keeps the default margin at a 240 px threshold; 600 px tall gives 225, which
        // zeroes the margin.
        int available = (height - adHeight) / 2;
        if (available < threshold) {
            setButtonPanelBottomMargin(0);
        } else {
            setButtonPanelBottomMargin(defaultBottomMargin);
        }
    }

    /**
     * Writes the margin straight into the panel's LayoutParams without calling requestLayout.
     */
    private void setButtonPanelBottomMargin(final int bottom) {
        ((LayoutParams)buttonPanel.getLayoutParams()).bottomMargin = bottom;
    }
}
