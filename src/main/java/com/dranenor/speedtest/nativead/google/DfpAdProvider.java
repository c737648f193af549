/*
 * Supplies banner ad requests whose ad unit id follows the client settings. The constructor
 * subscribes to config changes and applies the current config at once, so adUnitId is set before
 * the first createAd. Each createAd then builds a DfpBannerAdRequest with a new event reporter,
 * the current id and the shared decorator.
 */
package com.dranenor.speedtest.nativead.google;

import android.content.Context;
import android.text.TextUtils;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.nativead.AdEventReporter;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdRequest;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.Logger;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;

/**
 * Creates DFP banner ad requests, using the ad unit id from the client settings when one is set.
 */
public class DfpAdProvider
{
    private final Context context;
    private final Logger logger;

    /**
     * Placeholder id used until the settings supply a non-empty banner id, and restored whenever
     * they later supply an empty one.
     */
    private String adUnitId = "YOUR_AD_UNIT_ID";
    private final AnalyticsTracker analytics;
    private final AdRequestDecorator requestDecorator;

    public DfpAdProvider(Context context, Logger logger, AnalyticsTracker analytics, ConfigProvider
        configProvider, AdRequestDecorator requestDecorator)
    {
        this.context = context;
        this.logger = logger;
        this.analytics = analytics;
        this.requestDecorator = requestDecorator;

        Listener<ConfigProvider> listener = new Listener<ConfigProvider>() {
            @Override
            public void onEvent(ConfigProvider configProvider)
            {
                onConfigChanged(configProvider);
            }
        };
        configProvider.addConfigListener(listener);
        // Runs the listener once by hand so the settings already loaded take effect without
        // waiting for the next change event.
        listener.onEvent(configProvider);
    }

    @Unguarded
    protected void onConfigChanged(ConfigProvider configProvider)
    {
        ClientSettings clientSettings = configProvider.getClientSettings();
        // When no settings are loaded, the previous id is kept rather than reset.
        if (clientSettings != null) {
            String endpointId = clientSettings.getDfpBannerId();
            if (TextUtils.isEmpty(endpointId))
            {
                adUnitId = "YOUR_AD_UNIT_ID";
            }
            else
            {
                adUnitId = endpointId;
            }
        }
    }

    public NativeAdRequest createAd()
    {
        // The id is read at creation time, so a later config change does not alter requests
        // already created.
        return new DfpBannerAdRequest(context, createAdSource(), adUnitId, requestDecorator);
    }

    @Unguarded
    protected NativeAdListener createAdSource()
    {
        return new AdEventReporter(logger, analytics, "Dfp");
    }

    @Unguarded
    protected String getAdUnitId()
    {
        return adUnitId;
    }
}
