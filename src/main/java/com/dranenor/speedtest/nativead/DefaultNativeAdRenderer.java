/*
 * Renders a native ad with a header, description, icon, main image and install button, and turns
 * taps into listener callbacks. The text and image views are looked up once after inflation so
 * subclasses can fill them. Click handlers are set when the view is attached and cleared when it
 * is detached. A tap on the dismiss button reports a dismissal; a tap on the ad body, scroll area
 * or install button reports a click.
 */
package com.dranenor.speedtest.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenor.speedtest.view.O2TextView;

import org.zwanoo.android.speedtesu.R;

public class DefaultNativeAdRenderer  extends NativeAdRenderer
        implements View.OnClickListener {

    /**
     * Protected so subclasses can fill them; each stays null if the layout lacks its id.
     */
    protected ImageView iconImage;
    protected TextView headerText;
    protected TextView descriptionText;
    protected ImageView mainImage;
    protected O2TextView installButton;
    private View dismissView;
    private View scrollClickTarget;
    private View installView;

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        headerText = (TextView) view.findViewById(R.id.ad_txt_header);
        descriptionText = (TextView) view.findViewById(R.id.ad_txt_description);
        installButton = (O2TextView) view.findViewById(R.id.native_ad_btn_install);
        iconImage = (ImageView) view.findViewById(R.id.ad_icon_img);
        mainImage = (ImageView) view.findViewById(R.id.ad_main_img);
    }

    @Override
    protected void onAdAttached() {
        // The layout must contain the scroll area, install and dismiss ids, otherwise the
        // setOnClickListener calls below throw NullPointerException.
        this.adView.setOnClickListener(this);
        this.scrollClickTarget = adView.findViewById(R.id.scroll_area_click_target);
        this.scrollClickTarget.setOnClickListener(this);
        this.installView = adView.findViewById(R.id.native_ad_btn_install);
        this.installView.setOnClickListener(this);
        this.dismissView = adView.findViewById(R.id.native_ad_btn_dismiss);
        this.dismissView.setOnClickListener(this);
    }

    @Override
    protected void onAdDetached() {
        // Clearing all four handlers stops a hidden ad from reporting taps.
        this.adView.setOnClickListener(null);
        this.scrollClickTarget.setOnClickListener(null);
        this.installView.setOnClickListener(null);
        this.dismissView.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        // Compared by identity with the stored dismiss view; any other registered view counts as a
        // click.
        if ( view == this.dismissView ) {
            notifyDismissed();
        }
        else {
            notifyAdClicked();
        }
    }
}
