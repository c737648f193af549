/*
 * Draws a horizontal glow of adjustable width from three bitmaps chosen by a GlowStyle: a left
 * cap, a tiled centre and a right cap. loadBitmaps decodes one set per attachment. Detaching
 * recycles the bitmaps and clears the loaded flag, and reattaching reloads the last style. onDraw
 * places the glow at a fixed offset or centres it, and falls back to two half-caps when the width
 * is too small for both caps. Visibility changes can fade over the set duration, and fadeIn and
 * fadeOut move the opacity between 70% and full.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.dranenor.speedtest.SpeedTestApplication;

import org.zwanoo.android.speedtesu.R;

public class GlowView extends View {
    public static enum GlowStyle {
        tab,
        list,
        listRotated
    }

    private boolean  loaded;
    private GlowStyle style = GlowStyle.list;
    private Bitmap   leftBitmap;
    private Bitmap   centerBitmap;
    private Bitmap   rightBitmap;
    private int      glowWidth;
    /**
     * -1 means no offset, which centres the glow. Any value of 0 or more is used as the glow's
     * left edge.
     */
    private int      glowLeftOffset = -1;
    /**
     * Used only by the fade in setGlowVisible, and 0 until it is set.
     */
    private long     duration;

    public GlowView(Context c) {
        super(c);
    }

    public GlowView(Context c, AttributeSet a) {
        super(c, a);
    }

    public GlowView(Context c, AttributeSet a, int defStyle) {
        super(c, a, defStyle);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setGlowWidth(int newWidth) {
        glowWidth = newWidth;
        invalidate();
    }

    /**
     * Only required if the glow needs to be drawn at a position different to 
     * the center of the canvas
     */
    public void setGlowLeftOffset(int newOffset) {
        // Unlike setGlowWidth, this does not invalidate, so the new position appears at the next
        // draw.
        glowLeftOffset = newOffset;
    }


    public void loadBitmaps(GlowStyle style) {
        // Once the bitmaps are loaded, further calls are ignored, even with a different style,
        // until the view is detached.
        if (!loaded) {
            loaded = true;
            this.style = style;
            if (style == GlowStyle.tab) {
                leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.results_tabbar_btn_left_hightlighted);
                rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.results_tabbar_btn_right_hightlighted);
                centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.results_tabbar_btn_center_hightlighted);
            } else if (style == GlowStyle.list) {
                leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_left);
                rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_right);
                centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_center);
            } else
            if (style == GlowStyle.listRotated) {
                leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_left_rotated);
                rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_right_rotated);
                centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_list_glow_center_rotated);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of 0 or less draws nothing. A positive width needs loadBitmaps to have run,
        // because all three bitmaps are read.
        if (glowWidth > 0) {
            int left = 0;
            if (glowLeftOffset >= 0) {
                left = glowLeftOffset;
            } else {
                left = (getWidth() - glowWidth) / 2;
            }
            // Wide enough for both caps. For example, with 20 px caps, a 25 px centre and a width
            // of 100, the left cap is drawn at 0, centre tiles at 20 and 45, a 10 px slice at 70,
            // and the right cap at 80, all relative to left.
            if (glowWidth > leftBitmap.getWidth() + rightBitmap.getWidth()) {
                canvas.drawBitmap(leftBitmap, left, 0, null);
                for (int x = left + leftBitmap.getWidth(); x < left + glowWidth - rightBitmap.getWidth(); ) {
                    // A tile is drawn whole only if more than its width remains. Otherwise the
                    // left part of the centre bitmap fills the remainder and the loop ends.
                    if (((left + glowWidth) - rightBitmap.getWidth()) - x > centerBitmap.getWidth()) {
                        canvas.drawBitmap(centerBitmap, x, 0, null);
                        x += centerBitmap.getWidth();
                    } else {
                        Rect src = new Rect(0, 0, (left + glowWidth) - rightBitmap.getWidth() - x, centerBitmap.getHeight());
                        
                        Rect dest = new Rect(x, 0, (left + glowWidth) - rightBitmap.getWidth(), centerBitmap.getHeight());
                        canvas.drawBitmap(centerBitmap, src, dest, null);
                        break;
                    }
                }
                canvas.drawBitmap(rightBitmap, (left + glowWidth) - rightBitmap.getWidth(), 0, null);
            } else {
                // Too narrow for both caps, so the left half of the glow comes from the left cap's
                // left side and the right half from the right cap's right side. A width of 30, for
                // example, uses 15 px of each.
                Rect src = new Rect(0, 0, glowWidth / 2, leftBitmap.getHeight());
                Rect dest = new Rect(left, 0, glowWidth / 2 + left, leftBitmap.getHeight());
                canvas.drawBitmap(leftBitmap, src, dest, null);
                src = new Rect(rightBitmap.getWidth() - glowWidth / 2, 0, rightBitmap.getWidth(), rightBitmap.getHeight());
                dest = new Rect(glowWidth / 2 + left, 0, left + glowWidth, rightBitmap.getHeight());
                canvas.drawBitmap(rightBitmap, src, dest, null);
            }
        }
    }

    public void setGlowVisible(boolean visible, boolean fade) {
        boolean currentlyVisible = getVisibility() == View.VISIBLE;
        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
        // Visibility is set at once. The fade runs only when it is asked for and the visibility
        // actually flips. INVISIBLE, rather than GONE, keeps the view's space.
        if (fade && currentlyVisible != visible) {
            AlphaAnimation anim = new AlphaAnimation(visible ? 0f : 1f,visible ? 1f : 0f);
            anim.setDuration(duration);
            setAnimation(anim);
            anim.start();
        }
    }

    public void fadeIn() {
        AlphaAnimation anim = new AlphaAnimation(0.7f,1f);
        anim.setDuration(350);
        anim.setFillAfter(true);
        // Skipped while the view is INVISIBLE. Fill-after keeps the end alpha once the 350 ms are
        // over, so fadeOut leaves the view at 70% until another animation replaces it.
        if (getVisibility() != View.INVISIBLE) {
            setAnimation(anim);
            anim.start();
        }
    }

    public void fadeOut() {
        AlphaAnimation anim = new AlphaAnimation(1,0.7f);
        anim.setDuration(350);
        anim.setFillAfter(true);
        if (getVisibility() != View.INVISIBLE) {
            setAnimation(anim);
            anim.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads only if bitmaps were decoded before, which is the case after a detach, and
        // reuses the stored style.
        if (!loaded && leftBitmap != null) {
            loadBitmaps(style);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Bitmaps are freed on detach and the loaded flag is cleared, so a reattached view
        // reloads them.
        loaded = false;
        SpeedTestApplication.recycleBitmap(centerBitmap, false);

        SpeedTestApplication.recycleBitmap(rightBitmap, false);

        SpeedTestApplication.recycleBitmap(leftBitmap, false);

        System.gc();
    }
}
