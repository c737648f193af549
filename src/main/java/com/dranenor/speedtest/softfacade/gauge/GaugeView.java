/*
 * Drives a speedometer-style gauge drawn on its own SurfaceView, with all drawing done by a shared
 * DrawThread taken from the hosting context. Each public control method wraps the shared
 * GaugeSurfaceRenderer in a small command object and posts it to that thread, so commands reach
 * the controller in posting order instead of running on the caller's thread. The surface callbacks
 * attach and detach the holder the same way. The static speedToAngle maps a byte rate to a dial
 * angle through a piecewise-linear table.
 */
package com.dranenor.speedtest.softfacade.gauge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.renderer.DrawThread;
import com.dranenor.speedtest.softfacade.DrawThreadProvider;
import com.dranenor.speedtestengine.SpeedUnit;

public class GaugeView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Rows are {needle angle in degrees, speed in kbit/s} with ascending speeds; speedToAngle
     * interpolates between neighbouring rows, so each 30° step covers a different speed span.
     */
    protected static int[][] scaleTable = new int[][]{
            {-120, 0},
            {-90, 1000},
            {-60, 2000},
            {-30, 3000},
            {0, 5000}, //5 Mbps
            {30, 10000},
            {60, 20000},
            {90, 30000},
            {120, 50000}
    };
    private DrawThread renderer;
    private final GaugeSurfaceRenderer controller;


    /**
     * Construct a GaugeView instance.
     *
     * @param context Context of the containing view
     * @param pointer A NeedleAnimator instance to handle pointer animation
     */
    public GaugeView(Context context,
                     NeedleAnimator pointer,
                     DampedValue level,
                     NeedleAnimator2 pointer2,
                     BitmapHolder bh,
                     int gaugeMaxLevel,
                     int gaugeMaxBounce
    ) {
        super(context);
        // Add a listener to this surface view. We'll need to know when the surface view
        // is created so that we can notify the renderer thread.
        getHolder().addCallback(this);

        // An alpha-capable format plus on-top Z order lets transparent gauge pixels show the
        // window content beneath the surface.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setZOrderOnTop(true);

        // The hosting context must implement DrawThreadProvider, or this cast throws
        // ClassCastException during construction.
        renderer = ((DrawThreadProvider) context).getDrawThread();
        int[] pivot = new int[2];
        // The needle pivot is fixed at 244 x 155 dp, converted to pixels for the display density.
        pivot[0] = SpeedTestApplication.dpToPx(244);
        pivot[1] = SpeedTestApplication.dpToPx(155);
        GaugeRenderer gaugeRenderer = new GaugeRenderer(getContext(), gaugeMaxLevel, gaugeMaxBounce);
        // Small labels depend on the app-wide unit at construction time; later unit changes arrive
        // through setSpeedUnit.
        gaugeRenderer.setSmallLabels(SpeedTestApplication.instance.getSpeedUnit() == SpeedUnit.Mbps);

        controller = new GaugeSurfaceRenderer(renderer,
                pivot[0],
                pivot[1],
                pointer,
                level,
                pointer2,
                bh,
                gaugeRenderer
        );
    }

    /**
     * Like every control method here, this only enqueues a command; the gauge changes when the
     * draw thread runs it, after any commands posted earlier.
     */
    public void setNeedle(float value) {
        renderer.post(new GaugeSurfaceRenderer.SetValue(controller, value));
    }

    public void setSpeedUnit(SpeedUnit speedUnit) {
        renderer.post(new GaugeSurfaceRenderer.SetUnit(controller, speedUnit));
    }

    public void reset() {
        renderer.post(new GaugeSurfaceRenderer.AnimateToZero(controller));
    }

    public void start() {
        renderer.post(new GaugeSurfaceRenderer.AnimateToFull(controller));
    }

    public void stop() {
        renderer.post(new GaugeSurfaceRenderer.AnimateToFullSlow(controller));
    }

    public void hide() {
        renderer.post(new GaugeSurfaceRenderer.ResetNeedle(controller));
    }

    public void setProgress(float percent) {
        renderer.post(new GaugeSurfaceRenderer.SetTarget(controller, percent));
    }

    public void pause() {
        renderer.post(new GaugeSurfaceRenderer.ResetLevel(controller));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("SpeedTestDebug", "GaugeView:surfaceCreated");
        renderer.post(new GaugeSurfaceRenderer.AttachSurface(controller, getHolder()));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("SpeedTestDebug", "GaugeView:surfaceChanged:format=" + format + " width=" + width + " height=" + height);

        Log.d("SpeedTestDebug", "GaugeView:surfaceChanged:visibility=" + getVisibility());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("SpeedTestDebug", "GaugeView:surfaceDestroyed");
        Log.d("SpeedTestDebug", "GaugeView:surfaceChanged:visibility=" + getVisibility());
        // Posted instead of run directly, so commands queued before it still run before the
        // surface is detached.
        renderer.post(new GaugeSurfaceRenderer.Detach(controller));
    }

    public static float speedToAngle(long Bps) {
        SpeedUnit baseUnit = SpeedTestApplication.instance.getSpeedUnit();
        // Integer division turns bytes/s into kbit/s; kBps mode scales by 10/8 so one table serves
        // both units. Example: 1,000,000 B/s gives 8000, between 5000 (0°) and 10000 (30°), so
        // part = 3000/5000 = 0.6 and the angle is 18°; in kBps the same rate gives 10000 and lands
        // exactly on 30°.
        long speed = (Bps * 8) / 1000;
        if (baseUnit == SpeedUnit.kBps) {
            speed = speed * 10 / 8;
        }
        if (speed > 0) {
            int prevIndex;
            float rslt;
            for (int i = 1; i < scaleTable.length; i++) {
                if (speed < scaleTable[i][1]) {
                    prevIndex = i - 1;
                    float deltaSpeed = scaleTable[i][1] - scaleTable[prevIndex][1];
                    float deltaAngle = scaleTable[i][0] - scaleTable[prevIndex][0];
                    // The long difference is divided by a float, so part keeps its fraction
                    // between 0 and 1.
                    float part = (speed - scaleTable[prevIndex][1]) / deltaSpeed;
                    rslt = scaleTable[prevIndex][0] + part * deltaAngle;
                    return rslt;
                }
            }
            // Speeds at or above 50000 clamp to the last row's 120°, just as zero or negative
            // speeds fall through to -120°.
            prevIndex = scaleTable.length - 1;
            rslt = scaleTable[prevIndex][0];
            return rslt;
        }
        return scaleTable[0][0];
    }

    public void setGaugeVertical(int progress) {
        renderer.post(new GaugeSurfaceRenderer.SetLevel(controller, progress));
    }

    public void showIdle() {
        renderer.post(new GaugeSurfaceRenderer.StartLevelAnimation(controller));
    }

    public void resume() {
        renderer.post(new GaugeSurfaceRenderer.Stop2(controller));
    }
}
