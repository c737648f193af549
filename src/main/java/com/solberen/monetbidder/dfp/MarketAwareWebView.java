package com.solberen.monetbidder.dfp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the ad browser; market links are handed to the store app instead of being loaded.
 */
public class MarketAwareWebView extends WebView {

    public MarketAwareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the market link in the app that handles it; false when no app does.
     */
    public static boolean openMarketUri(WebView view, Uri uri) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            // False lets the caller fall back when no installed app can open the link.
            return false;
        }
    }
}
