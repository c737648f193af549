/*
 * Manages the lifecycle of an ad view. prepare inflates the layout once against a sample parent,
 * attach adds that view to a parent of a compatible type, and hide removes it again. Subclasses
 * bind their views in onViewInflated and wire or unwire listeners in onAdAttached and
 * onAdDetached. After one prepare, attach and hide may alternate; shutdown notifies onShutdown
 * only the first time. Taps are forwarded to an optional AdInteractionListener.
 */
package com.dranenor.speedtest.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.zwanoo.android.speedtesu.R;

public abstract class NativeAdRenderer {

    private final int layoutResId;

    protected AdInteractionListener listener;
    protected Activity activity;

    protected View adView;
    protected ViewGroup parent;
    /**
     * Recorded in prepare; attach accepts only parents that are instances of this class, so the
     * inflated LayoutParams suit the parent.
     */
    private Class<?> parentClass;
    private boolean prepared = false;
    private boolean displayed = false;
    /**
     * Once set, a later prepare throws.
     */
    private boolean shutdown = false;

    /**
     * Construct the renderer with the specified layout.
     * The renderer requires a ViewGroup parent to attach to. The view is added with its
     * inflated LayoutParams, and attach() only accepts a parent of the same type as the
     * one used in prepare(). Implementers can access the attached parent through the
     * "parent" variable.
     * @param layoutResId layout resource inflated for the ad view
     */
    public NativeAdRenderer(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public NativeAdRenderer() {
        this(R.layout.native_ad);
    }


    public void prepare(Activity activity, ViewGroup parent) {
        if ( prepared) {
            throw new IllegalStateException("Already prepared");
        }
        else if ( shutdown ) {
            throw new IllegalStateException("Already shutdown");
        }
        this.activity = activity;
        this.parentClass = parent.getClass();
        // Inflating with attachToRoot false gives the view LayoutParams for this parent type
        // without adding it, so it can be attached later.
        this.adView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
        onViewInflated(this.adView);
        this.prepared = true;
    }
    public void shutdown() {
        if ( !this.shutdown ) {
            this.shutdown = true;
            onShutdown();
        }
    }
    protected void onShutdown() {}

    public void attach(ViewGroup parent) {
        if ( !this.prepared ) {
            throw new IllegalStateException("View not instantiated");
        }
        else if ( this.displayed ) {
            throw new IllegalStateException("Already displayed");
        }
        // For example, a view prepared against a RelativeLayout cannot be attached to a
        // FrameLayout, but NativeAdLayout, a RelativeLayout subclass, is accepted.
        if ( !this.parentClass.isInstance(parent) ) {
            throw new IllegalArgumentException("Parent is not compatible with original parent type: " +
                    parentClass + " " + parent.getClass());
        }
        this.parent = parent;
        // Reuses the LayoutParams created during inflation.
        this.parent.addView(this.adView, this.adView.getLayoutParams());
        // Runs after addView, so adView is already in the parent when subclasses wire their
        // listeners.
        onAdAttached();
        this.displayed = true;
    }

    protected void onViewInflated(View view) {}

    public void hide() {
        if ( !this.displayed ) {
            throw new IllegalStateException("Not displayed");
        }
        // The subclass unwires before the view is removed, while parent is still set.
        onAdDetached();
        this.parent.removeView(adView);
        this.parent = null;
        this.displayed = false;
    }


    public void setListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    protected abstract void onAdAttached();
    protected abstract void onAdDetached();
    /**
     * With no listener set, clicks and dismissals are dropped.
     */
    protected void notifyAdClicked() {
        if (this.listener != null) {
            this.listener.onAdClicked();
        }
    }
    protected void notifyDismissed() {
        if (this.listener != null) {
            this.listener.onAdDismissed();
        }
    }

    public interface AdInteractionListener {
        void onAdClicked();
        void onAdDismissed();
    }
}
