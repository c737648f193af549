/*
 * Animates a PingProgressView's progress from one value to another. Each frame computes the
 * interpolated value and posts it to the view through a Handler, and the static helper sizes the
 * duration from the distance travelled.
 */
package com.dranenor.speedtest.softfacade.util;

import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dranenor.speedtest.softfacade.view.PingProgressView;

public class ProgressAnimation extends Animation {

    private float          progress;
    private float          to, from;
    private PingProgressView view;

    public static long startAnimation(PingProgressView view, float from, float to) {
        view.getAnimation();
        ProgressAnimation animation = new ProgressAnimation(from, to, view);
        // The duration grows with distance at 500 ms per unit of progress. For example, 0.2 to 0.7
        // gives 0.5 / 0.002 = 250 ms, and equal values give 0 ms.
        animation.setDuration((long) (Math.abs(from - to) / 0.002));
        view.setAnimation(animation);
        animation.start();
        return animation.getDuration();
    }

    public ProgressAnimation(float from, float to, PingProgressView view) {
        this.from = from;
        this.to = to;
        this.view = view;
    }

    public ProgressAnimation() {
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs from 0 to 1, so progress moves from 'from' to 'to'. The posted
        // runnable reads the field when it runs, not the value from this frame.
        this.progress = from + (to - from) * interpolatedTime;

        new Handler()
            .post(new Runnable() {

                @Override
                public void run() {
                    view.setProgress(ProgressAnimation.this.progress);
                }
        });
    }
}
