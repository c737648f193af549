/*
 * Renders a PubNative ad into the shared native ad layout. Texts come from the ad's c, d and i
 * fields, and the icon and main image are decoded from the raw bytes. A click notifies the base
 * renderer and then opens the URL in field b in a new task.
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dranenor.speedtest.nativead.DefaultNativeAdRenderer;
import com.dranenor.speedtest.view.BitmapUtils;

public class PubNativeAdView extends DefaultNativeAdRenderer {

    private static final String TAG = PubNativeAdView.class.getSimpleName();

    private PubNativeAdData adData;

    public PubNativeAdView(PubNativeAdData data) {
        adData = data;
    }

    @Override
    protected void onViewInflated(View itemView) {
        super.onViewInflated(itemView);

        headerText.setText(adData.nativeAd.c);
        descriptionText.setText(adData.nativeAd.d);
        installButton.setText(adData.nativeAd.i);

        // A null bitmap from missing or undecodable bytes leaves that image view unchanged.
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
    }

    @Override
    protected void notifyAdClicked() {
        String landingUrl = adData.nativeAd.b;

        // The activity is read into a local before the base click handler runs, so that saved
        // reference is the one that starts the intent.
        Activity activity = this.activity;

        super.notifyAdClicked();

        // Without a landing URL the click is only reported and nothing is opened.
        if (landingUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity, intent);
        }
    }

    protected void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

}
