/*
 * Plots a filled graph. addSample appends points to a Path whose x is a completion fraction and
 * whose y is the sample time scaled by chartHeight. getBitmap turns that path into a mask over a
 * decorative layer image. reset empties the path and marks that the next accepted sample must
 * start it with moveTo; until that sample arrives, onDraw draws nothing. The vertical scale
 * follows the largest time added after that starting point.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.dranenor.speedtest.view.BitmapUtils;

import org.zwanoo.android.speedtesu.R;

public class SpeedGraphView extends View {

    private Path path = null;
    private Paint paint;

    private boolean needsMoveTo = false;

    private float lastX = 0;
    private float lastY;
    private long lastTime = 0;

    private boolean initialized;

    private Bitmap layerBitmap;

    private float scaleY = 1.0f;

    private int chartHeight = 0;
    private int chartWidth = 0;

    private float updateRate;

    public SpeedGraphView(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        if (!initialized) {
            reset();

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);

            layerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speed_test_ic_graph_layer_1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!needsMoveTo) {
            canvas.drawBitmap(getBitmap(), 0, 0, null);
        }
    }

    private Bitmap getBitmap() {
        Bitmap fill = BitmapUtils.createDensityBitmap(getContext(), chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        // Maps path units to pixels: x in 0..1 is multiplied by chartWidth, and y is flipped and
        // scaled by scaleY from the bottom edge. With chartHeight 200 and lastTime 1.5e6, a sample
        // at 1.5e6 has y 100 and scaleY 1.94, so it lands 194 px up.
        Canvas c = new Canvas(fill); c.translate(0, chartHeight); c.scale(chartWidth, -scaleY);
        // The copy keeps the closing lines below out of the stored path that later samples extend.
        Path path = new Path(this.path);
        // Dropping to y -1, just under the bottom edge after the flip, then back to x 0 closes an
        // area that covers everything beneath the curve.
        path.lineTo(lastX, -1);
        path.lineTo(0, -1);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF00FF00); c.drawPath(path, paint);

        Bitmap frame = BitmapUtils.createDensityBitmap(getContext(), chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        c = new Canvas( frame );
        Paint p = new Paint(); p.setFilterBitmap(true);
        c.drawBitmap(layerBitmap, 0, 0, p);
        // DST_IN keeps the layer image only where the fill is opaque, which cuts it to the area
        // under the curve.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(fill, 0, 0, p);

        return frame;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (h != chartHeight) {
            chartHeight = h;
        }

        if (w != chartWidth) {
            chartWidth = w;
        }
    }

    /**
     * The view is not invalidated here, so accepted samples show up only at the next redraw.
     */
    public void addSample(long time, float percentage) {
        // The first sample and samples at the ends of the range are always taken
        boolean force = false;

        if (lastX == 0) {
            force = true;
        } else if (percentage <= 0.0f || percentage >= 1.0f) {
            force = true;
        }

        // Other samples are kept only once progress has advanced by updateRate: with lastX 0.5 and
        // updateRate 0.25, 0.7 is dropped and 0.75 is kept.
        if (force || percentage >= lastX + updateRate) {
            lastX = percentage;

            // chartHeight is read when the sample is taken, so a later size change does not
            // rescale earlier points.
            lastY = (float) time / 3e6f * chartHeight;

            // The first accepted sample after reset only sets the start point and leaves lastTime
            // and scaleY untouched.
            if (needsMoveTo) {
                path.moveTo(lastX, lastY);
                needsMoveTo = false;
            }
            else {
                path.lineTo(lastX, lastY);

                if (time > lastTime) {
                    lastTime = time;
                    // Chosen so that the largest time so far reaches 97 percent of chartHeight
                    // once getBitmap multiplies it back; scaleY falls as lastTime grows.
                    scaleY = (3e6f / (float) lastTime) * 0.97f;
                }
            }
        }
    }

    public void reset() {
        path = new Path();
        // onDraw skips drawing while this is set, so a reset graph stays empty until a sample
        // arrives.
        needsMoveTo = true;
        lastTime = 0;
        scaleY = 1.0f;
        lastX = 0.0f;

        invalidate();
    }

    public void setUpdateRate(float updateRate) {
        this.updateRate = updateRate;
    }

    /**
     * Overrides the height from onSizeChanged for later samples and for the bitmap size.
     */
    public void setChartHeight(int height) {
        chartHeight = height;
    }
}
