/*
 * Builds fade animations for Android views. The nested enum turns a named easing choice into a
 * fresh Interpolator. createAlphaAnimation combines that interpolator, a duration and an optional
 * listener into an AlphaAnimation that keeps its end opacity once finished. The shorter overload
 * always uses linear easing.
 */
package com.dranenor.speedtest.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class AnimationHelper {

    /**
     * Named easing curves; each createInterpolator call returns a new object, so animations never
     * share an interpolator instance.
     */
    public enum InterpolatorType {
        Default, Linear, Accelerate, Decelerate, AccelerateDecelerate, Anticipate, AnticipateOvershoot, Bounce, Overshoot;

        public Interpolator createInterpolator() {
            BaseInterpolator interpolator;
            switch (this) {
                default:
                // Default and Linear both yield a LinearInterpolator, so choosing Default gives
                // constant-speed fading.
                case Default:
                case Linear:
                    interpolator = new LinearInterpolator();
                    break;
                case Accelerate:
                    interpolator = new AccelerateInterpolator();
                    break;
                case Decelerate:
                    interpolator = new DecelerateInterpolator();
                    break;
                case AccelerateDecelerate:
                    interpolator = new AccelerateDecelerateInterpolator();
                    break;
                case Anticipate:
                    interpolator = new AnticipateInterpolator();
                    break;
                case AnticipateOvershoot:
                    interpolator = new AnticipateOvershootInterpolator();
                    break;
                case Bounce:
                    interpolator = new BounceInterpolator();
                    break;
                case Overshoot:
                    interpolator = new OvershootInterpolator();
                    break;
            }
            return interpolator;
        }
    }

    /**
     * Convenience overload using InterpolatorType.Default, which means linear easing; from and to
     * are alpha values, for example 0 to 1 fades a view in.
     */
    public static Animation createAlphaAnimation(float from, float to, long durationMillis, Animation.AnimationListener listener) {
        return createAlphaAnimation(from, to, durationMillis, listener, InterpolatorType.Default);
    }

    public static Animation createAlphaAnimation(float from, float to, long durationMillis,
                                                 Animation.AnimationListener listener, InterpolatorType interpolator) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // Fill-after keeps the view at the final alpha when the animation ends; without it the
        // view would return to its original opacity.
        animation.setFillAfter(true);
        animation.setDuration(durationMillis);
        // The interpolator argument must be non-null, since createInterpolator is called on it
        // directly.
        animation.setInterpolator(interpolator.createInterpolator());
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        return animation;
    }
}
