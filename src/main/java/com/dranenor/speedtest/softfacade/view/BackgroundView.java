/*
 * Paints a two-band fill with a centred image overlay into a bitmap once, caches it as a drawable,
 * and redraws that drawable on every draw with an optional highlight colour filter. One instance
 * can be kept in a static slot so other code can reach it. The overlay's vertical position is
 * worked out from fixed dp sizes of the surrounding tabs, gauge and stats row. The cached bitmap
 * is released when the view leaves its window and rebuilt on the next draw, and each layout pass
 * reports the view height to the application.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.gfx.ColorFilters;
import com.dranenor.speedtest.view.BitmapUtils;

import org.zwanoo.android.speedtesu.R;

public class BackgroundView extends View {
    /**
     * Shared slot written by setCurrentBackgroundView and returned by both static getters. It
     * holds whatever view was set last, including null.
     */
    private static BackgroundView current;
    public static BackgroundView getCurrentBackgroundView() {
        return current;
    }
    public static void setCurrentBackgroundView(final BackgroundView backgroundView) {
        BackgroundView.current = backgroundView;
    }
    private BitmapDrawable cachedDrawable;
    private boolean highlighted = false;
    private ColorFilter colorFilter;


    public BackgroundView(Context ctx) {
        super(ctx);
    }

    public BackgroundView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public BackgroundView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public static BackgroundView getBackgroundView() {
        return current;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built lazily at the first draw, at the size the view has at that moment. Later size
        // changes do not rebuild it until the bitmap is released on detach.
        if (cachedDrawable == null) {
            cachedDrawable = createBackground();
        }
        // The filter is applied again on every draw, so a setHighlighted change shows at the next
        // invalidate, for example through refresh().
        cachedDrawable.setColorFilter(colorFilter);
        cachedDrawable.draw(canvas);
    }


    private BitmapDrawable createBackground() {
        Bitmap bm = BitmapUtils.createDensityBitmap(getContext(), getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF001920);
        // The top and bottom halves are filled separately. With an odd height, say 101, integer
        // division gives rows 0 to 50 to the top and 50 to 101 to the bottom.
        Rect r = new Rect(0, 0, getWidth(), getHeight() / 2);
        c.drawRect(r, p);
        p.setColor(0xFF00161E);
        r = new Rect(0, getHeight() / 2, getWidth(), getHeight());
        c.drawRect(r, p);
        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.bg_screen);
        // The overlay is centred horizontally and placed vertically by getAdjustForTop, which can
        // be negative and crop the overlay's top. It is recycled right after being copied into the
        // bitmap.
        c.drawBitmap(overlay, (bm.getWidth() - overlay.getWidth()) / 2, getAdjustForTop(), null);
        overlay.recycle();
        BitmapDrawable res = new BitmapDrawable(getResources(), bm);
        res.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        return res;
    }

    // Vertical position of the overlay, placing the gauge in the space left between the tabs and the stats row
    public int getAdjustForTop() {
        // Worked example at 1 px per dp with a height of 640: availableHeight is 588, and
        // 588-46-82-60-15 = 385 is not below 250, so the else branch runs.
        int heightParent = getHeight();
        final int offsetButtonHeight = SpeedTestApplication.dpToPx(82);
        final int gaugeHeight = SpeedTestApplication.dpToPx(250);
        final int statsHeight = SpeedTestApplication.dpToPx(60);
        final int tabHeight = SpeedTestApplication.dpToPx(46);
        final int startTabs = offsetButtonHeight + tabHeight + SpeedTestApplication.dpToPx(10);
        final int statsPad = SpeedTestApplication.dpToPx(15);
        final int statsPadHide = SpeedTestApplication.dpToPx(52);
        final int availableHeight = heightParent-statsPadHide;
        int t;
        // This branch runs when the room left after the button offset, tabs and stats is shorter
        // than the gauge. The gauge then sits just below the tabs, moved down by half of any spare
        // room over 10 dp. For example, a height of 500 gives availableHeight 448, extra
        // (448-128-250)/2 = 35, and t = 173.
        if( availableHeight -tabHeight-offsetButtonHeight-statsHeight-statsPad < gaugeHeight ) {
            t = startTabs;
            int extra = (availableHeight - (offsetButtonHeight + tabHeight) - gaugeHeight) / 2;
            if (extra > SpeedTestApplication.dpToPx(10)) {
                t += extra;
            }
        } else {
            // Continuing the 640 example: t = (588-138-60-15-250)/2 = 62, which is positive, so t
            // becomes 200 and the returned y is 200+234-456 = -22.
            t = (availableHeight - startTabs-statsHeight-statsPad - gaugeHeight)/2;
            if(t > 0 ) {
                t+= startTabs;
            } else t =  startTabs;
        }
        int y= t + SpeedTestApplication.dpToPx(234) - SpeedTestApplication.dpToPx(456);
        return y;
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Only stores the filter and does not invalidate, so callers use refresh() to make the change
     * visible.
     */
    public void setHighlighted(boolean b) {
        highlighted = b;
        if (highlighted) {
            colorFilter = ColorFilters.createColorFilter(0, 34, 0, 162);
        } else {
            colorFilter = null;
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int height = getHeight();
        // Hands the laid-out height to the application on every layout pass, not just when the
        // size changes.
        SpeedTestApplication.instance.setOrientation(height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmap();
    }

    /**
     * The field is cleared before recycling, so the next draw builds a fresh bitmap instead of
     * drawing a recycled one.
     */
    private void recycleBitmap() {
        if (cachedDrawable != null) {
            Bitmap b = cachedDrawable.getBitmap();
            cachedDrawable = null;
            SpeedTestApplication.recycleBitmap(b, true);
        }
    }
}
