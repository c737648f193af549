/*
 * Puts the NativeAdManager's current ad into a container view and relays view events back to the
 * manager. show first syncs the locally held ad with the manager's, tearing down the old renderer
 * when they differ; on the first show for an ad it creates and prepares a renderer, attaches it,
 * centres its pane, optionally fades it in and reports the attach. hide detaches the interaction
 * listener and reports the hide, while clicks and dismissals reach the manager only through the
 * callback installed by the latest show.
 */
package com.dranenor.speedtest.nativead;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.dranenor.speedtest.nativead.google.DfpNativeAd;
import com.dranenor.utils.ObjectUtils;

import org.zwanoo.android.speedtesu.R;

public class NativeAdViewHolder {

    private final NativeAdManager controller;
    private final int containerId;
    private final Activity activity;

    private NativeAdRenderer adHolder;
    private NativeAd2 currentAd;

    private NativeAdRenderer.AdInteractionListener callbackRef;

    private boolean bound = false;
    private boolean shown = false;

    public NativeAdViewHolder(Activity activity, NativeAdManager controller, int viewId) {
        this.activity = activity;
        this.controller = controller;
        containerId = viewId;
    }

    public boolean hasAd() {
        return (controller.getAd() != null);
    }

    public boolean isNonGoogleAd() {
        // Also true when the manager holds no ad, since instanceof is false for null.
        return !(controller.getAd() instanceof DfpNativeAd);
    }

    public void show(boolean anim) {
        // If the manager now holds a different ad, refreshAd hides and discards the displayed one
        // first, so the check below lets the new ad be shown even on a repeated call.
        refreshAd();

        if (!isShown()) {
            /*
             * Locate the container
             */
            ViewGroup container = (ViewGroup) findContainer();

            /*
             * Bind the view
             */
            bindAdView(container);

            /*
             * Set the state
             */
            callbackRef = new AdViewCallback(currentAd);
            // A fresh callback per show; older callbacks fail their check against callbackRef and
            // go silent.
            adHolder.setListener(callbackRef);

            /*
             * Attach
             */
            adHolder.attach(container);

            /*
             * Center the ad pane in its container.
             */
            centerAdPane(container);

            /*
             * Animate in
             */
            if (anim) {
                // Fades the container from transparent to opaque over 1000 ms.
                AlphaAnimation anim2 = new AlphaAnimation(0, 1);
                anim2.setDuration(1000);
                container.setAnimation(anim2);
                anim2.start();
            }

            shown = true;
            // Lets the manager record the shown count for this ad and count one request against
            // the cap.
            controller.onAdAttached(currentAd);
        }
    }

    public void unbind() {
        currentAd = null;

        // The field is nulled before shutdown, so nothing reached during shutdown finds the old
        // renderer here.
        final NativeAdRenderer temp = adHolder;
        adHolder = null;
        if (temp != null) {
            temp.shutdown();
        }
    }

    private void refreshAd() {
        final NativeAd2 curr = controller.getAd();
        // When the manager has no ad, currentAd ends up null once the old one is cleared.
        if (!ObjectUtils.safeEquals(currentAd, curr)) {
            if (currentAd != null) {
                clearCurrentAd();
            }
            currentAd = curr;
        }
    }

    private void bindAdView(ViewGroup container) {
        // show needs currentAd to be non-null here. A renderer is created once per ad;
        // clearCurrentAd resets bound so the next ad gets its own.
        if (!bound) {
            adHolder = currentAd.createHolder();
            adHolder.prepare(activity, container);

            bound = true;
        }
    }

    private void clearCurrentAd() {
        // hide runs first because it still needs adHolder and currentAd.
        hide(); // notify the ad that it is being hidden
        final NativeAdRenderer temp = adHolder;
        adHolder = null;
        currentAd = null;
        bound = false;
        if (temp != null) {
            temp.shutdown();
        }
    }

    public void hide() {
        if (isShown()) {
            // The listener is removed before hiding, so the renderer cannot report clicks or
            // dismissals for an ad that is off screen.
            adHolder.setListener((NativeAdRenderer.AdInteractionListener) null);
            callbackRef = null;

            adHolder.hide();
            shown = false;
            controller.onAdHidden(currentAd);
        }
    }

    private boolean isShown() {
        return shown;
    }

    private class AdViewCallback implements NativeAdRenderer.AdInteractionListener {

        private final NativeAd2 ad;

        public AdViewCallback(NativeAd2 ad) {
            this.ad = ad;
        }

        @Override
        public void onAdClicked() {
            // Only the callback installed by the latest show forwards events.
            if (this == callbackRef) {
                controller.onAdClicked(ad);
            }
        }

        @Override
        public void onAdDismissed() {
            if (this == callbackRef) {
                controller.onAdDismissed(ad);
            }
        }

    }

    private void centerAdPane(ViewGroup parent) {
        View pane = findAdPane(parent);
        ViewGroup.LayoutParams orig = pane.getLayoutParams();
        // Keeps the pane's width and height but replaces its layout parameters with FrameLayout
        // ones using centre gravity.
        pane.setLayoutParams(new FrameLayout.LayoutParams(orig.width, orig.height,
                Gravity.CENTER));
    }

    protected View findContainer() {
        return activity.findViewById(containerId);
    }

    protected View findAdPane(ViewGroup container) {
        return container.findViewById(R.id.adPane);
    }

    /*
     * Protected methods for use by delegates
     */

    protected NativeAd2 getCurrentAd() {
        return currentAd;
    }

    protected NativeAdRenderer getAdHolder() {
        return adHolder;
    }

}
