package com.dranenor.speedtest.nativead;

import android.text.TextUtils;

import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.google.DfpAdProvider;
import com.dranenor.speedtest.nativead.inmobi.InMobiAdFactory;
import com.dranenor.speedtest.nativead.pubnative.PubNativeAdProvider;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates native ad requests based off the string holding the ad sources to
 * be used in a cascading manner, i.e in case of failure try the next in the list.
 */
public class NativeAdRequestFactory {

    private final InMobiAdFactory inmobiProvider;
    private final PubNativeAdProvider pubnativeProvider;
    private final DfpAdProvider googleProvider;
    private final TaskExecutor handler;
    private final AnalyticsTracker analytics;

    public NativeAdRequestFactory(
            TaskExecutor handler,
            AnalyticsTracker analytics,
            InMobiAdFactory inmobiProvider,
            PubNativeAdProvider pubnativeProvider,
            DfpAdProvider dfpProvider) {
        this.handler = handler;
        this.analytics = analytics;
        this.inmobiProvider = inmobiProvider;
        this.pubnativeProvider = pubnativeProvider;
        this.googleProvider = dfpProvider;
    }

    /**
     * Request native ads cascading in order specified from top.
     * @param order List of the identifiers ("im", "pn", "dfp")
     * @return NativeAdRequest as specified by the input
     */
    public NativeAdRequest buildRequest(List<String> order) {
        // A null order is treated as empty, which gives a cascade that always fails.
        List<String> input = order == null ? Collections.<String>emptyList() : order;
        ArrayList<NativeAdRequest> output = new ArrayList<NativeAdRequest>();
        for (String strn: input) {
            // Unknown or empty identifiers are skipped, so "im,xx,pn" yields two requests in that
            // order.
            NativeAdRequest request = requestFor(strn);
            if (request != null) {
                output.add(request);
            }
        }
        return createCascade(CascadingAdRequest.createLogger(analytics), output);
    }

    /**
     * Returns null for a name not in "im", "pn" or "dfp".
     */
    protected NativeAdRequest requestFor(String name) {
        NativeAdRequest request = null;
        if (!TextUtils.isEmpty(name)) {
            if ("im".equals(name)) {
                request = inmobiProvider.createAdRequest();
            } else if ("pn".equals(name)) {
                request = pubnativeProvider.create();
            } else if ("dfp".equals(name)) {
                request = this.googleProvider.createAd();
            }
        }
        return request;
    }

    /**
     * Overridable so another cascade can be built from the same request list.
     */
    protected CascadingAdRequest createCascade(NativeAdListener logger, List<NativeAdRequest> requests) {
        return new CascadingAdRequest(handler, logger, requests);
    }
}
