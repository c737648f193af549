/*
 * Scrolls its content horizontally with a decelerating Scroller over 500 ms.
 * smoothScrollHorizontal starts the scroll and invalidates. Each computeScroll then jumps to the
 * scroller's current position and posts another invalidate, repeating until the scroller is done.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SmoothScrollLayout extends LinearLayout {

	private Scroller scroller;

	private Handler mHandler;

	private boolean initialized;

	public SmoothScrollLayout(Context ctx) {
		super(ctx);
		initScroller();
	}

	private void initScroller() {
		// The guard makes sure the scroller and handler are created only once.
		if (!initialized) {
			initialized = true;
			scroller = new Scroller(getContext(), new DecelerateInterpolator());
			mHandler = new Handler();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void computeScroll() {
		// Ends the cycle once the scroller is finished or has no new offset, and no further
		// invalidate is posted.
		if (scroller == null || scroller.isFinished()
				|| !scroller.computeScrollOffset()) {
			setScrollingCacheEnabled(false);
			return;
		}

		final int x = getScrollX();
		final int y = getScrollY();
		final int newX = scroller.getCurrX();
		final int newY = scroller.getCurrY();

		if (x != newX || y != newY) {
			scrollTo(newX, newY);
		}

		// Posting the invalidate schedules another frame, and that frame calls computeScroll
		// again.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void smoothScrollHorizontal(int startScrollX, int deltaX) {
		setScrollingCacheEnabled(true);
		// Scrolls from startScrollX by deltaX pixels with y kept at 0. A positive deltaX raises
		// scrollX, which moves the content left.
		scroller.startScroll(startScrollX, 0, deltaX, 0, 500);
		invalidate();
	}

	private void setScrollingCacheEnabled(boolean b) {
		if (b) {
			// Only the enable case acts: it turns on the drawing cache for each child that is not
			// GONE.
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != View.GONE)
					child.setDrawingCacheEnabled(b);
			}
		}
	}
}
