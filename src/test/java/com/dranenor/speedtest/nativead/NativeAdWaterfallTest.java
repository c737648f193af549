package com.dranenor.speedtest.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import bolts.Task;

import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.func.Func2;
import com.dranenor.speedtest.app.ConfigRepository;
import com.dranenor.speedtest.nativead.google.AdRequestDecorator;
import com.dranenor.speedtest.nativead.google.DfpAdProvider;
import com.dranenor.speedtest.nativead.google.DfpNativeAd;
import com.dranenor.speedtest.nativead.inmobi.InMobiAdSource;
import com.dranenor.speedtest.nativead.inmobi.InMobiNotInitializedRequest;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AppsFlyerSettings;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The native-ad waterfall: a failed source hands over to the next, and DFP loads its request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeAdWaterfallTest {

    /** Hands the request on unchanged, as the ad controller does without the bidder. */
    private static final AdRequestDecorator PASS_THROUGH = new AdRequestDecorator() {
        @Override
        public Task<PublisherAdRequest.Builder> decorateWithAdId(PublisherAdRequest.Builder builder) {
            return Task.forResult(builder);
        }

        @Override
        public Task<PublisherAdRequest.Builder> decorateWithAdIdLite(PublisherAdRequest.Builder builder) {
            return Task.forResult(builder);
        }

        @Override
        public void loadAd(PublisherAdView view, PublisherAdRequest request,
                           Func2<Void, PublisherAdView, PublisherAdRequest> listener) {
            listener.call(view, request);
        }
    };

    @Test
    public void failedSourceCascadesToDfpWhichLoadsTheAd() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsTracker analytics = new AnalyticsTracker(new AppsFlyerSettings(null));
        HandlerTaskExecutor main = new HandlerTaskExecutor();
        DfpAdProvider dfp = new DfpAdProvider(app, DevMetrics.getLogger(), analytics,
                new ConfigRepository(main), PASS_THROUGH);
        CascadingAdRequest waterfall = new CascadingAdRequest(main, CascadingAdRequest.createLogger(analytics),
                Arrays.<NativeAdRequest>asList(
                        new InMobiNotInitializedRequest(main, new InMobiAdSource(DevMetrics.getLogger(), analytics)),
                        dfp.createAd()));

        waterfall.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NativeAdRequest.RequestState.Done_Ok, waterfall.getState());
        assertTrue(waterfall.getAd() instanceof DfpNativeAd);
    }
}
