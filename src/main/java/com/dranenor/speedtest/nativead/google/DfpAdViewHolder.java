/*
 * Renders a loaded banner inside the non-native DFP layout with a dismiss button. The
 * PublisherAdView is placed into the adFrame container once the layout is inflated. The click
 * listener is held only while the ad is attached, and shutdown destroys the view and drops the
 * reference.
 */
package com.dranenor.speedtest.nativead.google;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.zwanoo.android.speedtesu.R;

import com.dranenor.speedtest.nativead.NativeAdRenderer;

public class DfpAdViewHolder extends NativeAdRenderer implements View.OnClickListener
{
    private View dismissButton;
    private PublisherAdView adView2;

    public DfpAdViewHolder(PublisherAdView adView2)
    {
        super(R.layout.non_native_dfp_layout);
        this.adView2 = adView2;
    }

    @Override
    protected void onViewInflated(View root)
    {
        dismissButton = root.findViewById(R.id.non_native_ad_btn_dismiss);

        // add another layer of layouts...
        if(adView instanceof ViewGroup)
        {
            FrameLayout frame = ((FrameLayout) adView.findViewById(R.id.adFrame));
            frame.addView(adView2);
        }
    }

    @Override
    protected void onAdAttached()
    {
        dismissButton.setOnClickListener(this);
    }

    @Override
    protected void onAdDetached()
    {
        dismissButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view)
    {
        // Only the dismiss button triggers notifyDismissed; other views passed here are ignored.
        if (view == dismissButton)
        {
            notifyDismissed();
        }
    }

    @Override
    protected void onShutdown()
    {
        adView2.destroy();
        adView2 = null;
    }
}
