/*
 * Renders an InMobi ad into the shared native ad layout and links that layout to the InMobi SDK
 * object. Text and images are filled in when the view is inflated. The SDK object is attached only
 * once the layout fires its enter-fixed-height callback, and it is detached on shutdown only if it
 * was attached. A click is reported to the SDK and the base renderer, and then opens the ad's
 * landing URL.
 */
package com.dranenor.speedtest.nativead.inmobi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.nativead.DefaultNativeAdRenderer;
import com.dranenor.speedtest.nativead.NativeAdLayout;
import com.dranenor.speedtest.view.BitmapUtils;

public class InMobiNativeAdView extends DefaultNativeAdRenderer {

    private static final String TAG = InMobiNativeAdView.class.getSimpleName();

    private InMobiAdData adData;
    private boolean attached = false;

    public InMobiNativeAdView(InMobiAdData data) {
        adData = data;
    }

    private final Listener<NativeAdLayout> attachListener = new Listener<NativeAdLayout>() {
        @Override
        public void onEvent(NativeAdLayout object) {
            // The listener unregisters itself before attaching, so later callbacks from the same
            // layout do not attach the ad a second time.
            object.setEnterFixedHeightListener(null);
            attachToView(object);
        }
    };

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);

        headerText.setText(adData.metadata.getTitle());
        descriptionText.setText(adData.metadata.getSubtitle());
        installButton.setText(adData.metadata.getCallToAction());

        // A null bitmap from missing or undecodable bytes leaves the image view unchanged.
        Bitmap bmp = BitmapUtils.decodeBytes(adData.iconBytes);
        if (bmp != null) {
            iconImage.setImageBitmap(bmp);
        }

        bmp = BitmapUtils.decodeBytes(adData.imageBytes);
        if (bmp != null) {
            mainImage.setImageBitmap(bmp);
        }

        // Drop the raw bytes once they are decoded.
        adData.iconBytes = null;
        adData.imageBytes = null;

        ((NativeAdLayout) view).setEnterFixedHeightListener(attachListener);
    }

    @Override
    protected void onShutdown() {
        // The flag keeps detachFromView from running when the layout never reached fixed height,
        // or when the ad was already detached.
        if (attached) {
            attached = false;
            adData.nativeAd.detachFromView();
        }
    }

    @Override
    protected void notifyAdClicked() {
        // This will notify the InMobi SDK of the ad click
        adData.nativeAd.handleClick(null);

        String landingUrl = adData.metadata.getLandingUrl();

        // The activity is read into a local before the base click handler runs, and that saved
        // reference is the one used to open the URL.
        Activity activity = this.activity;

        super.notifyAdClicked();

        // Without a landing URL the click is only reported and nothing is opened.
        if (landingUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity, intent);
        }
    }

    private void attachToView(View view) {
        attached = true;

        Log.v(TAG, "Attaching: " + adData.nativeAd);
        adData.nativeAd.attachToView((ViewGroup) view);
    }

    protected void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

}
