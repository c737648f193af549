/*
 * Animates the gauge on a SurfaceHolder as a Layer2 that adds itself to a DrawThread while it has
 * work. Each draw() samples three animators for one timestamp. DampedValue gives the needle angle,
 * NeedleAnimator a 0..1 value used as the gauge's alpha, and NeedleAnimator2 an integer level used
 * as the vertical offset and to size the glow. When the alpha is 1 and the angle sits at zero
 * speed, it replays a cached frame held in a BitmapHolder; otherwise it draws the full gauge
 * through GaugeRenderer. The nested Action classes wrap each command as a Runnable that schedules
 * the layer before applying the change.
 */
package com.dranenor.speedtest.softfacade.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.dranenor.speedtest.renderer.DrawThread;
import com.dranenor.speedtest.renderer.Layer2;
import com.dranenor.speedtestengine.SpeedUnit;

public class GaugeSurfaceRenderer implements Layer2 {

    private final DrawThread scheduler;

    private final BitmapHolder frameCache;
    private final GaugeRenderer gaugeRenderer;

    private final DampedValue smoother;
    private final NeedleAnimator needle;
    private final NeedleAnimator2 levelAnimator;

    /**
     * Angle for zero speed; the cached-frame path is taken only while the smoothed angle equals it
     * exactly.
     */
    private final float initialValue;

    private final int width;
    private final int height;
    /**
     * True while the layer is added to the scheduler; schedule() checks it so the layer is not
     * added twice.
     */
    private boolean scheduled = false;

    private SurfaceHolder holder = null;
    /**
     * Set by stop(); once it is true, draw() does nothing, so the recycled renderer bitmaps are
     * never touched.
     */
    private boolean stopped = false;

    /**
     * Values from the previous frame. They start at MAX_VALUE so the first frame never counts as
     * unchanged.
     */
    private int lastLevel = Integer.MAX_VALUE;
    private float lastValue = Float.MAX_VALUE;
    private float lastNeedle = Float.MAX_VALUE;

    /**
     * Starts at the zero-speed angle, with the alpha value at 0 and a level target of 0; nothing
     * is drawn until a surface is attached.
     */
    public GaugeSurfaceRenderer(DrawThread scheduler, int width, int height,
                                NeedleAnimator needleAnimator,
                                DampedValue smoother,
                                NeedleAnimator2 levelAnimator,
                                BitmapHolder bitmapCache, GaugeRenderer renderer) {
        this.scheduler = scheduler;
        this.width = width;
        this.height = height;
        this.needle = needleAnimator;
        this.smoother = smoother;
        this.levelAnimator = levelAnimator;
        this.frameCache = bitmapCache;
        this.gaugeRenderer = renderer;
        this.initialValue = GaugeView.speedToAngle(0);

        smoother.reset(initialValue);
        needleAnimator.jumpTo(0f);
        levelAnimator.setTarget(0);
    }

    public void attachSurface(SurfaceHolder holder) {
        this.holder = holder;
        schedule();
    }

    public void detachSurface() {
        this.holder = null;
        unschedule();
    }

    /**
     * stopped is set before the bitmaps are recycled, so any later draw() skips them.
     */
    public void stop() {
        this.stopped = true;
        gaugeRenderer.recycleAll();
        unschedule();
    }

    /**
     * Paints a frame when a canvas is available, then removes the layer once every animator
     * reports settled and the sampled values equal the previous frame's. Requiring that repeat
     * means the final resting state has been drawn at least once before drawing stops.
     */
    @Override
    public void draw() {

        Canvas canvas = null;

        if (holder != null && !stopped) {
            final long now = SystemClock.elapsedRealtime();

            final float value = smoother.update(now);
            final boolean smootherSettling = smoother.isSettled();

            final float needleValue = needle.getValue(now);
            final boolean needleSettling = needle.isSettled();

            final int level = levelAnimator.valueAt(now);
            final boolean levelSettling = levelAnimator.isSettled();
            // The glow bar is as wide as the gauge's chord at the level.
            final float glowWidth = (level != 0) ? computeArcHeight(level) : 0;

            final boolean needlePath;

            // At full alpha and at the start value the cached frame can be reused
            if (needleValue == 1 && value == initialValue) {
                needlePath = true;
            } else {
                // Any frame off the cached path frees the cached frame, so it is rebuilt the next
                // time that path is taken.
                frameCache.recycle();
                needlePath = false;
            }

            try {
                // lockCanvas can return null when the surface is not ready; then nothing is drawn
                // or posted.
                canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    if (needlePath) {
                        // After recycling, the frame is rebuilt lazily; createFrame returns a new
                        // bitmap that the BitmapHolder then owns.
                        if (frameCache.getBitmap() == null) {
                            Bitmap frame = gaugeRenderer.createFrame();
                            frameCache.setBitmap(frame);
                        }
                        // The level is the frame's offset.
                        gaugeRenderer.drawCutout(canvas, frameCache.getBitmap(), level, (int) glowWidth);
                    } else {
                        // needleValue is passed as the alpha, so the NeedleAnimator fades the
                        // whole gauge; level is the y offset.
                        gaugeRenderer.drawGauge(canvas, value, needleValue, (level > 0), level, (int) glowWidth);
                    }
                }
            } finally {
                // The canvas is posted even if drawing throws, so the surface is not left locked.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            if (needleSettling && smootherSettling && levelSettling &&
                    lastNeedle == needleValue && lastValue == value && lastLevel == level) {
                unschedule();
            }

            lastLevel = level;
            lastValue = value;
            lastNeedle = needleValue;
        }
    }

    /**
     * Jumps the smoothed angle straight to value with no animation. This method and the setters
     * below do not schedule the layer; the Action wrappers call schedule() first so the change
     * gets drawn.
     */
    public void setValue(float value) {
        smoother.setSmoothingMode(1);
        smoother.reset(value);
    }

    /**
     * Animates toward value at up to 0.8 units per ms.
     */
    public void setTarget(float value) {
        smoother.setSmoothingMode(1);
        smoother.setTarget(Float.valueOf(value));
    }

    public void setLevel(int value) {
        levelAnimator.setTarget(value);
    }

    /**
     * Moves the NeedleAnimator value, drawn as alpha, to 0 over the quick duration;
     * animateToFullSlow uses the slow duration instead.
     */
    public void animateToZero() {
        needle.animateQuick(0, SystemClock.elapsedRealtime());
    }

    public void animateToFull() {
        needle.animateQuick(1f, SystemClock.elapsedRealtime());
    }

    public void animateToFullSlow() {
        needle.animateSlow(1f, SystemClock.elapsedRealtime());
    }

    public void resetNeedle() {
        needle.jumpTo(0);
    }

    /**
     * Eases the angle back to zero speed at the slower rate of 0.2 units per ms.
     */
    public void resetLevel() {
        smoother.setSmoothingMode(2);
        smoother.setTarget(Float.valueOf(GaugeView.speedToAngle(0)));
    }

    /**
     * Passes NeedleAnimator2 the current time, the level drawn in the last frame, and 0.
     */
    public void startLevelAnimation() {
        levelAnimator.start(SystemClock.elapsedRealtime(), lastLevel, 0);
    }

    public void setUnit(SpeedUnit unit) {
        // Small text is currently only rendered for Megabits per
        // second.
        gaugeRenderer.setSmallLabels(unit == SpeedUnit.Mbps);
    }

    /**
     * The guard makes repeated calls add the layer only once.
     */
    protected void schedule() {
        if (!scheduled) {
            scheduled = true;
            scheduler.addLayer(this);
        }
    }

    /**
     * Calls removeLayer even when the layer is not scheduled.
     */
    private void unschedule() {
        scheduled = false;
        scheduler.removeLayer(this);
    }

    /**
     * Computes 2 * sqrt(r² - d²), the chord length of a circle of radius height at distance d =
     * |height + level - width| from its center. Example: height 800, width 600 and level 0 give d
     * 200 and 2 * sqrt(600000) ≈ 1549. If d exceeds height, the square root is NaN, the int cast
     * makes it 0, and no glow is drawn.
     */
    private int computeArcHeight(int level) {
        int offset = Math.abs(height + level - width);
        double result = 2f * Math.sqrt(height * height - offset * offset);
        return (int)result;
    }

    // Commands that schedule the gauge and then apply a change to it.
    private static abstract class Action implements Runnable {
        protected final GaugeSurfaceRenderer gauge;

        /**
         * A null gauge is rejected when the command is built, not when it runs.
         */
        protected Action(GaugeSurfaceRenderer gauge) {
            if (gauge == null) {
                throw new NullPointerException("gauge == null");
            }
            this.gauge = gauge;
        }

        /**
         * schedule() runs before apply(), so the layer is registered when the change lands; Stop2
         * and Detach therefore add the layer and then remove it in apply().
         */
        @Override
        public void run() {
            gauge.schedule();
            apply();
        }

        protected abstract void apply();
    }

    public static class SetValue extends Action {
        private final float value;

        protected SetValue(GaugeSurfaceRenderer gauge, float value) {
            super(gauge);
            this.value = value;
        }

        protected void apply() {
            gauge.setValue(value);
        }
    }

    public static class SetUnit extends Action {
        private final SpeedUnit unit;

        protected SetUnit(GaugeSurfaceRenderer gauge, SpeedUnit unit) {
            super(gauge);
            this.unit = unit;
        }

        protected void apply() {

            gauge.setUnit(unit);
        }
    }

    public static class AttachSurface extends Action {

        private final SurfaceHolder holder;

        protected AttachSurface(GaugeSurfaceRenderer gauge, SurfaceHolder holder) {
            super(gauge);
            this.holder = holder;
        }

        protected void apply() {
            gauge.attachSurface(holder);
        }
    }

    public static class Stop2 extends Action {
        protected Stop2(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.stop();
        }
    }

    public static class Detach extends Action {

        protected Detach(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.detachSurface();
        }
    }

    public static class AnimateToZero extends Action {
        public AnimateToZero(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.animateToZero();
        }
    }

    public static class AnimateToFull extends Action {
        public AnimateToFull(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.animateToFull();
        }
    }

    public static class AnimateToFullSlow extends Action {
        public AnimateToFullSlow(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.animateToFullSlow();
        }
    }

    public static class ResetNeedle extends Action {
        public ResetNeedle(GaugeSurfaceRenderer gauge) {
            super(gauge);
        }

        protected void apply() {
            gauge.resetNeedle();
        }
    }

    public static class SetTarget extends Action {
        private final float target;

        public SetTarget(GaugeSurfaceRenderer gaugeSurfaceRenderer, float target) {
            super(gaugeSurfaceRenderer);
            this.target = target;
        }

        @Override
        protected void apply() {
            gauge.setTarget(target);
        }
    }

    public static class ResetLevel extends Action {
        public ResetLevel(GaugeSurfaceRenderer gaugeSurfaceRenderer) {
            super(gaugeSurfaceRenderer);
        }

        @Override
        protected void apply() {
            gauge.resetLevel();
        }
    }

    public static class SetLevel extends Action {
        private final int level;

        public SetLevel(GaugeSurfaceRenderer gaugeSurfaceRenderer, int level) {
            super(gaugeSurfaceRenderer);
            this.level = level;
        }

        @Override
        protected void apply() {
            gauge.setLevel(level);
        }
    }

    public static class StartLevelAnimation extends Action {
        public StartLevelAnimation(GaugeSurfaceRenderer gaugeSurfaceRenderer) {
            super(gaugeSurfaceRenderer);
        }

        @Override
        protected void apply() {
            gauge.startLevelAnimation();
        }
    }

}
