/*
 * Animates a highlight that travels around the start button. Two copies run half a cycle apart;
 * each slides along a band, turns half a circle about one end, slides back, and turns about the
 * other end. SweepAnimation repeats forever with linear timing, stores each interpolated time in
 * the view and invalidates it. onDraw then calls drawFrame once per copy. drawFrame gets a
 * mask-cut trail image and its transform values from renderTrail, then places that image and a
 * specular glint on the view canvas. Bitmaps are decoded during construction, recycled on detach
 * and decoded again on attach; hitTest reports whether a point lies in the band.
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
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.view.BitmapUtils;

import org.zwanoo.android.speedtesu.R;

public class StartButtonView extends View {

    private SweepAnimation highlightAnimation;

    private float interpolatedTime;

    private Bitmap maskBitmap;
    private Bitmap trailBitmap;
    private Bitmap specularBitmap;

    private Paint paint;

    /**
     * One full cycle in milliseconds; at this length each slide phase lasts about 5249 ms (0.313
     * of it) and each turn about 3136 ms (0.187 of it).
     */
    private int animationDuration = 16770;
    private float halfHeight;

    private float trailWidth;

    private float offsetY;

    private float offsetX;

    /**
     * Slide, turn, slide and turn add up to 0.313+0.187+0.313+0.187 = 1.0, so the last branch in
     * renderTrail and drawFrame covers the rest of each cycle.
     */
    private float rotateFraction = 0.187f;

    private float slideFraction = 0.313f;

    private float density;

    private boolean initialized;

    public StartButtonView(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        if (!initialized) {
            initialized = true;

            density = getResources().getDisplayMetrics().density;

            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_mask);
            trailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_trail);
            specularBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_specular);

            paint = new Paint();
            paint.setAntiAlias(true);

            highlightAnimation = new SweepAnimation(this, getContext(), null);
            highlightAnimation.setRepeatCount(Animation.INFINITE);
            highlightAnimation.setRepeatMode(Animation.RESTART);
            highlightAnimation.setDuration(animationDuration);
            highlightAnimation.setInterpolator(new LinearInterpolator());

            // applyTransformation in SweepAnimation drives the effect by updating
            // interpolatedTime, not by changing the view's transformation.
            setAnimation(highlightAnimation);

            // Trail geometry is derived from the start button background's bounds
            Rect rect = BitmapUtils.getScaledBounds(getResources(), R.drawable.btn_start_bg);
            // Example: bounds of 314 by 254 px give a trail height of 138 (halfHeight 69),
            // trailWidth 188, offsetY 57 and offsetX 28.5.
            float trailHeight = rect.height() * 0.54330707f;
            float trailLength = rect.width() * 0.5987261f;
            this.halfHeight = trailHeight / 2.0f;
            this.trailWidth = trailLength;
            this.offsetY = rect.height() * 0.22440945f;
            this.offsetX = rect.width() * 0.09076433f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float time = interpolatedTime;
        drawFrame(time, canvas);

        // Second highlight runs half a cycle behind the first
        time = interpolatedTime + 0.5f;
        // Wraps the value into 0..1: at 0.7 the second highlight uses 0.2. At exactly 0.5 there is
        // no wrap and it uses 1.0, which the last branch treats as the end of the final turn.
        if (interpolatedTime + 0.5 > 1.0) time -= 1.0f;

        drawFrame(time, canvas);
    }

    private void drawFrame(float time, Canvas canvas) {
        // renderTrail fills index 0 and 1 with the translation, 2 with the rotation and 3 and 4
        // with the pivot. In the first phase it sets only the first two, so the rotation stays 0
        // from this fresh array.
        float[] params = new float[5];
        Paint paint = new Paint(); paint.setAntiAlias(true); paint.setFilterBitmap(true);

        Bitmap frame = renderTrail(time, params);
        Matrix m1 = new Matrix();
        Matrix m3 = new Matrix();
        float pivotRot = (int) (0.0f * density);
        float pivotOffset = SpeedTestApplication.dpToPx(0.0f);
        // The phase boundaries match renderTrail's, so the placement here pairs with the transform
        // used inside the frame.
        if( time < slideFraction )
        {
            // m1 places the masked frame on the view and m3 places the specular glint; in the
            // first slide phase neither one rotates.
            m1.setTranslate(-params[0], offsetY - maskBitmap.getHeight() / 2);
            m3.setTranslate( pivotOffset - params[0] + frame.getWidth() / 2 - specularBitmap.getWidth() / 2,
                              offsetY - specularBitmap.getHeight() / 2 );
        }
        else if ( time < slideFraction + rotateFraction )
        {
            m1.setTranslate( -params[0], offsetY - maskBitmap.getHeight() / 2 );
            // Turns the frame by the trail's current angle about a point halfHeight below the
            // mask's vertical middle; preRotate applies this before the translation.
            m1.preRotate( -params[2], maskBitmap.getWidth() / 2, halfHeight + maskBitmap.getHeight() / 2 );
            m3.setTranslate(pivotOffset + offsetX + halfHeight + trailWidth - specularBitmap.getWidth() / 2,
                    offsetY - specularBitmap.getHeight() / 2);
            m3.preRotate(pivotRot - params[2], specularBitmap.getWidth() / 2, halfHeight + specularBitmap.getHeight() / 2);
        }
        else if ( time < slideFraction + rotateFraction + slideFraction )
        {
            m1.setTranslate(-params[0], -params[1]);
            m1.preRotate(-params[2], maskBitmap.getWidth() / 2, halfHeight + maskBitmap.getHeight() / 2);
            m3.setTranslate(pivotOffset - params[0] + frame.getWidth() / 2 - specularBitmap.getWidth() / 2,
                    offsetY - specularBitmap.getHeight() / 2);
            m3.preRotate(pivotRot - params[2], specularBitmap.getWidth() / 2, halfHeight + specularBitmap.getHeight() / 2);
        }
        else
        {
            m1.setTranslate(-params[0], offsetY - maskBitmap.getHeight() / 2);
            m1.preRotate(-params[2], maskBitmap.getWidth() / 2, halfHeight + maskBitmap.getHeight() / 2);
            m3.setTranslate(pivotOffset - params[0] + frame.getWidth() / 2 - specularBitmap.getWidth() / 2,
                    offsetY - specularBitmap.getHeight() / 2);
            m3.preRotate(pivotRot - params[2], specularBitmap.getWidth() / 2, halfHeight + specularBitmap.getHeight() / 2);
        }

        canvas.drawBitmap(frame, m1, paint);
        canvas.drawBitmap(specularBitmap, m3, paint);
    }

    private Bitmap renderTrail(float time, float[] params) {
        // The frame matches the mask's size so that the DST_OUT pass at the end lines up pixel for
        // pixel.
        Bitmap frame = BitmapUtils.createDensityBitmap(getContext(), maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(frame);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        Matrix m = new Matrix();

        if (time < slideFraction)
        {
            // The slide offset grows linearly across the phase and is truncated to whole pixels:
            // with trailWidth 188, time 0.1565 (half of 0.313) gives 94 px.
            int slideDistance = (int) (trailWidth * time / slideFraction);

            m.setTranslate( -offsetX - halfHeight + maskBitmap.getWidth() / 2 - slideDistance,
                            -offsetY + maskBitmap.getHeight() / 2 );

            params[0] = -offsetX - halfHeight + maskBitmap.getWidth() / 2 - slideDistance;
            params[1] = -offsetY + maskBitmap.getHeight() / 2;
            canvas.drawBitmap( trailBitmap, m, paint );
        }
        else if ( time < slideFraction + rotateFraction )
        {
            m.setTranslate( -offsetX - halfHeight + maskBitmap.getWidth() / 2 - trailWidth,
                            -offsetY + maskBitmap.getHeight() / 2);
            // rotateTime runs from 0 to 1 across the turn. Halfway, at time 0.4065, the trail is
            // turned -90 degrees about the point halfHeight in from the band's right edge, at its
            // vertical middle.
            float rotateTime = (time - slideFraction) / rotateFraction;
            m.preRotate( -180.0f * rotateTime, offsetX + halfHeight + trailWidth, offsetY + halfHeight );

            params[0] = - offsetX - halfHeight + maskBitmap.getWidth() / 2 - trailWidth;
            params[1] = - offsetY + maskBitmap.getHeight() / 2;
            params[2] = -rotateTime * 180.0f;
            params[3] = offsetX + halfHeight + trailWidth;
            params[4] = offsetY + halfHeight;

            canvas.drawBitmap( trailBitmap, m, paint );
        }
        else if ( time < slideFraction + rotateFraction + slideFraction )
        {
            // The second slide starts from a base already shifted by trailWidth and turned 180
            // degrees, and its offset reaches a full trailWidth at the end of the phase.
            int slideDistance = (int) ((time - slideFraction - rotateFraction) / slideFraction * trailWidth);

            m.setTranslate( -offsetX - halfHeight + maskBitmap.getWidth() / 2 - trailWidth - slideDistance,
                            -offsetY + maskBitmap.getHeight() / 2 );
            m.preRotate( -180.0f, offsetX + halfHeight + trailWidth, offsetY + halfHeight );

            params[0] = slideDistance + (-offsetX - halfHeight + maskBitmap.getWidth() / 2 - trailWidth);
            params[1] = -offsetY + maskBitmap.getHeight() / 2;
            params[2] = -180.0f;
            params[3] = offsetX + halfHeight + trailWidth;
            params[4] = offsetY + halfHeight;

            canvas.drawBitmap( trailBitmap, m, paint );
        }
        else
        {
            // In the final turn the angle falls from 180 to 0 about the left-end point. At its end
            // the translation and angle equal those at the start of the first slide, so the next
            // cycle continues seamlessly.
            float rotateTime = (time - slideFraction - rotateFraction - slideFraction) / rotateFraction;

            m.setTranslate( -offsetX - halfHeight + maskBitmap.getWidth() / 2,
                            - offsetY + maskBitmap.getHeight() / 2 );
            m.preRotate( 180.0f * (1.0f - rotateTime), offsetX + halfHeight, offsetY + halfHeight );

            params[0] = -offsetX - halfHeight + maskBitmap.getWidth() / 2;
            params[1] = -offsetY + maskBitmap.getHeight() / 2;
            params[2] = 180.0f * (1.0f - rotateTime);
            params[3] = offsetX + halfHeight;
            params[4] = offsetY + halfHeight;

            canvas.drawBitmap( trailBitmap, m, paint );
        }

        // DST_OUT removes the trail wherever the mask is opaque, so only the part outside the mask
        // stays visible in the frame.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap( maskBitmap, 0, 0, paint );

        return frame;
    }

    public float getInterpolatedTime() {
        return interpolatedTime;
    }

    public void setInterpolatedTime(float interpolatedTime) {
        this.interpolatedTime = interpolatedTime;
    }

    /**
     * With the geometry from the initialize example, the band spans x 28.5 to 354.5 and y 57 to
     * 195, bounds excluded; every call also logs the point under the SpeedTestDebug tag.
     */
    public boolean hitTest(float x, float y) {
        Log.d("SpeedTestDebug", "x=" + x + " y=" + y);

        return x > offsetX && x < offsetX + trailWidth + 2.0f * halfHeight &&
               y > offsetY && y < offsetY + 2.0f * halfHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // initialize does not run again because initialized stays true, so each bitmap is decoded
        // here only if it is missing or detach recycled it.
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_mask);
        }
        if (trailBitmap == null || trailBitmap.isRecycled()) {
            trailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_trail);
        }
        if (specularBitmap == null || specularBitmap.isRecycled()) {
            specularBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_start_highlight_specular);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmaps are decoded again when the view is reattached to a window, so they can be
        // released here.
        SpeedTestApplication.recycleBitmap(maskBitmap, false);
        SpeedTestApplication.recycleBitmap(trailBitmap, false);
        SpeedTestApplication.recycleBitmap(specularBitmap, false);

        // The fields keep pointing at the recycled bitmaps until onAttachedToWindow replaces them.
        System.gc();
    }

    private class SweepAnimation extends Animation {

        private StartButtonView owner;
        private Handler handler;

        private SweepAnimation(StartButtonView owner, Context context, AttributeSet attr) {
            super(context, attr);

            this.owner = owner;

            this.handler = new Handler();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Passes the linear 0..1 progress of the current repeat to the view and requests a
            // redraw; the Transformation is left as it is, so the view itself is neither moved nor
            // faded.
            owner.setInterpolatedTime(interpolatedTime);
            owner.invalidate();
        }
    }
}
