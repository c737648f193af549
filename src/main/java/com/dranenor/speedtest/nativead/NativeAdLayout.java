/*
 * A RelativeLayout that fixes its height at the first size it receives. When its size changes
 * while the layout height is wrap-content, it stores the new height as a fixed value and notifies
 * an optional listener. The callback therefore fires once, unless the height is set back to
 * wrap-content.
 */
package com.dranenor.speedtest.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dranenor.framework.Listener;

public class NativeAdLayout extends RelativeLayout {

    private Listener<NativeAdLayout> enterFixedHeightListener;

    public NativeAdLayout(Context context) {
        super(context);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnterFixedHeightListener(Listener<NativeAdLayout> listener) {
        enterFixedHeightListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Once the height is fixed this branch stops running; for example, a first height of 300
        // stays 300 in the params even if the content later grows.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            getLayoutParams().height = h;
            if (enterFixedHeightListener != null) {
                enterFixedHeightListener.onEvent(this);
            }
        }
    }
}
