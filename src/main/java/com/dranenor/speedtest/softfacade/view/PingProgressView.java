/*
 * Draws a ping gauge made of a fixed background image and, once progress is above zero, a glowing
 * ring built off-screen from decoded image resources. setProgress turns progress into a sweep
 * angle and invalidates the view. onDraw then calls renderRing, which erases a pie wedge from the
 * glow and line images and cuts the ring's moving end with a rotated mask. initialize decodes the
 * bitmaps during construction. Detaching recycles them and clears the initialized flag, so the
 * next attach decodes them again.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.view.BitmapUtils;

import org.zwanoo.android.speedtesu.R;

public class PingProgressView extends View {

    private Bitmap glowBitmap;
    private Bitmap lineBitmap;
    private Bitmap maskBitmap;
    private Bitmap specularBitmap;

    private Bitmap backgroundBitmap;

    private boolean initialized;
    private float density;
    private float centerOffset;

    private int arcSize;

    private float progress;

    /**
     * Sweep in degrees of the erased wedge when progress is zero; onDraw skips the ring while the
     * sweep is at or above this value.
     */
    private final float sweepMax = 210f;
    private final float sweepMin = 0f;
    private float sweepAngle = sweepMax;

    public PingProgressView(Context context) {
        super(context);

        initialize();
    }


    public void setProgress(float progress) {
        this.progress = progress;

        // Progress 0 gives 210 degrees and hides the ring, 0.5 gives 105, and 1 gives 0, so the
        // erased wedge shrinks as progress grows.
        sweepAngle = (1f-progress)*sweepMax;

        invalidate();
    }

    private void initialize() {
        if (!initialized) {
            initialized = true;

            density = getResources().getDisplayMetrics().density;

            glowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ping_progress_glow);
            lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ping_progress_line);
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ping_mask);
            specularBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ping_progress_specular);

            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_ping);

            centerOffset = (int) (93 * density);

            // These dp sizes are truncated to whole pixels; on a density-2 screen arcSize is 342
            // px, and renderRing works in a square twice that size.
            arcSize = (int) (171 * density);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(); paint.setAntiAlias(true); paint.setFilterBitmap(true);
        // The background sits 3.5 dp left of and 26 dp below the origin, while the ring is drawn
        // at the origin.
        canvas.drawBitmap(backgroundBitmap, -3.5f * density, 26f * density, paint);

        if (sweepAngle < sweepMax)
            canvas.drawBitmap(renderRing(sweepAngle), 0, 0, paint);
    }

    private Bitmap renderRing( float sweepAngle ) {
        // A new square bitmap is built on every call, so each redraw composes the ring from
        // scratch.
        Bitmap frame = BitmapUtils.createDensityBitmap(getContext(), arcSize * 2, arcSize * 2, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas( frame );

        Paint arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setFilterBitmap(false);
        canvas.drawBitmap( glowBitmap, 0, 0, arcPaint );
        // From here arcPaint erases instead of painting, because DST_OUT clears the destination
        // where the source is opaque; only the full alpha of the colour below matters.
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        arcPaint.setColor( 0xFF0000FF );
        arcPaint.setStyle(Paint.Style.FILL);
        // The wedge runs clockwise from 30-sweepAngle to 30 degrees; for sweepAngle 105 it spans
        // -75 to 30 and removes that slice of glow.
        canvas.drawArc( new RectF(0, 0, arcSize * 2, arcSize * 2), (30f-sweepAngle),  sweepAngle,
                        true, arcPaint);

        Paint tip = new Paint();
        tip.setAntiAlias(true);
        tip.setFilterBitmap(false);
        tip.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix m = new Matrix();
        float pivotOffsetX = ( int ) ( 142.f * density );
        float pivotMarginX = ( int ) ( 27.f * density );
        float pivotOffsetY = ( int ) ( 27.f * density );
        float pivotAngle = 120.f;
        // The translation puts the mask's right edge at 169 dp (27+142) and its vertical middle at
        // 27 dp, so the rotation pivot, given in mask coordinates, lands near (169 dp, 169 dp) and
        // the mask swings on a 142 dp radius.
        m.setTranslate( pivotMarginX + pivotOffsetX - maskBitmap.getWidth(),
                        pivotOffsetY - maskBitmap.getHeight() / 2 );
        // The angle follows the wedge edge: sweepAngle 105 gives 120-105+1 = 16 degrees. preRotate
        // applies this rotation before the translation.
        m.preRotate( pivotAngle - sweepAngle + 1,
                     maskBitmap.getWidth(),
                     maskBitmap.getHeight() / 2 + pivotOffsetX );
        canvas.drawBitmap( maskBitmap, m, tip );

        // The line image gets its own layer so that erasing it leaves the glow already composed in
        // frame untouched.
        Bitmap arcFrame = BitmapUtils.createDensityBitmap( getContext(), arcSize * 2, arcSize * 2, Bitmap.Config.ARGB_8888 );
        Canvas arcCanvas = new Canvas( arcFrame );
        arcCanvas.drawBitmap( lineBitmap, 0, 0, null );
        // arcPaint still carries DST_OUT, so this wedge erases the line layer 5 degrees wider than
        // the glow wedge; for sweepAngle 105 it spans -80 to 30.
        float arcSweep = sweepAngle + 5f;
        arcCanvas.drawArc( new RectF(0, 0, arcSize * 2, arcSize * 2), 30f + -arcSweep, arcSweep, true, arcPaint);
        canvas.drawBitmap( arcFrame, 0, 0, null );

        float certifyPage = 0.5f * density;
        float rotateAngle = 1f + arcSweep;

        float tipY = pivotOffsetY - specularBitmap.getHeight() / 2 +
                (int) ( pivotOffsetX - pivotOffsetX * Math.cos( Math.toRadians( rotateAngle - pivotAngle ) ) ) -
                certifyPage;

        float tipX = (int) (pivotOffsetX - Math.sin( Math.toRadians( rotateAngle - pivotAngle ) ) * pivotOffsetX) +
                pivotMarginX - specularBitmap.getWidth() / 2;

        m = new Matrix();
        m.setTranslate( pivotMarginX + pivotOffsetX - specularBitmap.getWidth() / 2,
                pivotOffsetY - specularBitmap.getHeight() / 2);
        m.preRotate( pivotAngle - arcSweep + 1,
                specularBitmap.getWidth() / 2, pivotOffsetX + specularBitmap.getHeight() / 2 );

        return frame;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already set initialized, so this decodes only after a detach has cleared
        // the flag.
        initialize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmaps are decoded again when the view is reattached to a window.
        initialized = false;
        SpeedTestApplication.recycleBitmap(glowBitmap, false);
        SpeedTestApplication.recycleBitmap(lineBitmap, false);
        SpeedTestApplication.recycleBitmap(maskBitmap, false);
        SpeedTestApplication.recycleBitmap(specularBitmap, false);
        SpeedTestApplication.recycleBitmap(backgroundBitmap, false);

        // The fields still refer to the recycled bitmaps until the next attach calls initialize
        // and replaces them.
        System.gc();
    }
}
