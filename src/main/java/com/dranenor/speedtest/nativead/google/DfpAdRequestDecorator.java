/*
 * Fills ad manager request builders with targeting data and loads built requests through the ad
 * controller. Both decorate methods look up the advertising id on a background thread, then run
 * the targeting steps on the UI thread executor and resolve their task with the same builder that
 * was passed in. The full path adds test devices, GPS location, telephony and active network, the
 * advertising id, a content URL, a download speed bucket from the last test result and each key of
 * the configured targeting map. The lite path differs only by skipping the speed bucket. Keys and
 * values are URI-encoded before they reach the builder.
 */
package com.dranenor.speedtest.nativead.google;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranenor.appcommon.R;
import com.dranenor.func.Func2;
import com.dranenor.speedtest.ads.AdController;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.LocationProvider;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class DfpAdRequestDecorator implements AdRequestDecorator
{
    private final Context context;
    private final NetworkLocationManager engineState;
    private final SpeedTestController resultProvider;
    protected final ConfigProvider config;
    private final AdController adLoader;

    public DfpAdRequestDecorator(Context context,
                                 NetworkLocationManager engineState,
                                 SpeedTestController resultProvider,
                                 ConfigProvider config,
                                 AdController adLoader)
    {
        this.context = context;
        this.engineState = engineState;
        this.resultProvider = resultProvider;
        this.config = config;
        this.adLoader = adLoader;
    }

    @Override
    public Task<PublisherAdRequest.Builder> decorateWithAdId(final PublisherAdRequest.Builder builder)
    {
        final Context context1 = context;
        // The advertising id lookup runs as a background task and may block, so it is kept off the
        // caller's thread; the continuation then decorates the builder on the executor given by
        // Task.UI_THREAD_EXECUTOR.
        return Task.callInBackground(new Callable<AdvertisingIdClient.Info>()
        {
            @Override
            public AdvertisingIdClient.Info call() throws Exception
            {
                return fetchAdvertisingInfo(context1);
            }
        }).continueWith(new Continuation<AdvertisingIdClient.Info, PublisherAdRequest.Builder>()
        {
            @Override
            public PublisherAdRequest.Builder then(Task<AdvertisingIdClient.Info> task) throws Exception
            {
                // info is null when fetchAdvertisingInfo caught a lookup failure; decoration still
                // runs and only the advertising id keys are left out.
                AdvertisingIdClient.Info info = task.getResult();
                decorateRequest(builder, info);
                return builder;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public Task<PublisherAdRequest.Builder> decorateWithAdIdLite(final PublisherAdRequest.Builder builder)
    {
        final Context context1 = context;
        // Same background lookup and UI thread continuation as decorateWithAdId, ending in
        // decorateRequestLite instead.
        return Task.callInBackground(new Callable<AdvertisingIdClient.Info>()
        {
            @Override
            public AdvertisingIdClient.Info call() throws Exception
            {
                return fetchAdvertisingInfo(context1);
            }
        }).continueWith(new Continuation<AdvertisingIdClient.Info, PublisherAdRequest.Builder>()
        {
            @Override
            public PublisherAdRequest.Builder then(Task<AdvertisingIdClient.Info> task) throws Exception
            {
                AdvertisingIdClient.Info info = task.getResult();
                decorateRequestLite(builder, info);
                return builder;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void loadAd(final PublisherAdView view,
                final PublisherAdRequest adRequest,
                final Func2<Void, PublisherAdView, PublisherAdRequest> listener)
    {
        // The controller reports back through this ValueCallback; its value, not the adRequest
        // passed in here, is what reaches the listener, paired with the same view.
        adLoader.loadAd(view, adRequest, 3000, new ValueCallback<PublisherAdRequest>() {
            @Override
            public void onReceiveValue(PublisherAdRequest value)
            {
                deliver(value);
            }

            public void deliver(PublisherAdRequest adRequest)
            {
                listener.call(view, adRequest);
            }
        });
    }

    /**
     * Adds all targeting data to the request.
     */
    protected void decorateRequest(PublisherAdRequest.Builder builder, AdvertisingIdClient.Info info)
    {
        // addConfigTargeting runs last, so any configured key is added after the built-in keys
        // such as stGAID.
        addTestDevices(builder);
        addLocationTargeting(builder);
        addTelephonyTargeting(builder);
        addAdvertisingIdTargeting(builder, info);
        setContentUrl(builder);
        addSpeedTargeting(builder);
        addConfigTargeting(builder);
    }

    protected void decorateRequestLite(PublisherAdRequest.Builder builder, AdvertisingIdClient.Info info)
    {
        // Same steps as decorateRequest without addSpeedTargeting, so no stDownloadSpeed key is
        // sent.
        addTestDevices(builder);
        addLocationTargeting(builder);
        addTelephonyTargeting(builder);
        addAdvertisingIdTargeting(builder, info);
        setContentUrl(builder);
        addConfigTargeting(builder);
    }

    protected void setContentUrl(PublisherAdRequest.Builder builder)
    {
        // A fixed content URL; subclasses can override setContentUrl to send another.
        builder.setContentUrl("http://www.netmeter.example");
    }

    private void addTestDevices(PublisherAdRequest.Builder builder)
    {
        // The emulator is always registered as a test device; further ids come from the
        // comma-separated admob_test_devices string, trimmed, with blank entries skipped, so " a1
        // , ,b2" adds a1 and b2.
        builder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);
        String[] devices = context.getString(R.string.admob_test_devices).split(",");
        for (String device : devices) {
            device = device.trim();
            if (!TextUtils.isEmpty(device)) {
                builder.addTestDevice(device);
            }
        }
    }

    /**
     * Add meta information about the current telephony configuration. Currently this includes the
     * network type, current carrier, and active network.
     */
    protected void addTelephonyTargeting(PublisherAdRequest.Builder builder)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);

        // The network type is sent as the raw integer from TelephonyManager, turned into a string.
        addCustomTargeting(builder, "androidCellNetwork", String.valueOf(getNetworkType
            (telephonyManager)));

        String carrier = telephonyManager.getNetworkOperatorName();
        // An empty operator name adds no carrier key.
        if (!TextUtils.isEmpty(carrier)) {
            addCustomTargeting(builder, "stMobileCarrier", carrier);
        }

        Integer activeNetwork = getActiveNetworkType();
        // Null means no active network, in which case androidActiveNetwork is omitted; otherwise
        // the ConnectivityManager type integer is sent as text.
        if (activeNetwork != null) {
            addCustomTargeting(builder, "androidActiveNetwork", activeNetwork.toString());
        }
    }

    private void addAdvertisingIdTargeting(PublisherAdRequest.Builder builder,
                                           AdvertisingIdClient.Info info)
    {
        // With no advertising info, neither stGAID nor stGAIDOptOut is sent; the opt-out value is
        // the limit ad tracking flag as "true" or "false".
        if (info != null) {
            addCustomTargeting(builder, "stGAID", info.getId());
            addCustomTargeting(builder, "stGAIDOptOut", Boolean.toString(info
                .isLimitAdTrackingEnabled()));
        }
    }

    protected void addSpeedTargeting(PublisherAdRequest.Builder builder)
    {
        TestResult result = resultProvider.getResult();
        if (result != null) {
            long downloadBytes = result.getDownload();
            // A negative download value is treated as no measurement and adds no speed key.
            if (downloadBytes >= 0) {
                double mbps = SpeedUnit.Mbps.bytesToUnits(downloadBytes);
                // Speeds of 250 Mbps and above all share the "250plus" segment.
                String targetingSegment = "250plus";
                if (mbps < 250.0) {
                    // Speeds below 250 Mbps go into 5 Mbps buckets up to 20 Mbps, 10 Mbps buckets
                    // up to 100 Mbps and 50 Mbps buckets above that.
                    int bucketsWidth;
                    if (mbps < 20.0) {
                        bucketsWidth = 5;
                    } else if (mbps < 100.0) {
                        bucketsWidth = 10;
                    } else {
                        bucketsWidth = 50;
                    }
                    // The cast truncates before the integer division, so 37.4 Mbps gives width 10,
                    // 37 / 10 = 3, start 30 and segment "30-39"; 12 Mbps gives "10-14" and 180
                    // Mbps gives "150-199".
                    int startOfBucket = ((int) mbps / bucketsWidth) * bucketsWidth;
                    targetingSegment = String.format(Locale.CANADA, "%d-%d", startOfBucket,
                        startOfBucket + bucketsWidth - 1);
                }
                addCustomTargeting(builder, "stDownloadSpeed", targetingSegment);
            }
        }
    }

    protected void addConfigTargeting(PublisherAdRequest.Builder builder)
    {
        ClientSettings clientSettings = config.getClientSettings();
        if (clientSettings != null) {
            Map<String, String> headers = clientSettings.getTargeting();
            if (headers != null) {
                // Each key of the server targeting map is copied unless isExcludedKey rejects it;
                // this class excludes none, and subclasses can override the check.
                for (String key : headers.keySet()) {
                    if (!isExcludedKey(key)) {
                        addCustomTargeting(builder, key, headers.get(key));
                    }
                }
            }
        }
    }

    protected boolean isExcludedKey(String key)
    {
        return false;
    }

    protected void addLocationTargeting(PublisherAdRequest.Builder builder)
    {
        Location loc = engineState.getLastLocation();
        // Only a location whose source is GPS is attached; locations from other sources, or no
        // location, leave the request without one.
        if (loc != null && LocationProvider.Gps == engineState.getLocationSource()) {
            builder.setLocation(loc);
        }
    }

    private int getNetworkType(TelephonyManager tmanager)
    {
        return tmanager.getNetworkType();
    }

    private Integer getActiveNetworkType()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ? info.getType() : null;
    }

    private void addCustomTargeting(PublisherAdRequest.Builder builder, String key,
                                    String value)
    {
        // Both parts are URI-encoded, so a carrier name with a space reaches the request with %20
        // in its place.
        builder.addCustomTargeting(Uri.encode(key), Uri.encode(value));
    }

    protected AdvertisingIdClient.Info fetchAdvertisingInfo(Context context)
    {
        AdvertisingIdClient.Info info;
        try {
            // getAdvertisingIdInfo blocks and must not be called on the main thread; the decorate
            // methods run it through Task.callInBackground.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException |
            GooglePlayServicesRepairableException e) {
            // The listed lookup failures yield null, which callers read as no advertising id.
            info = null;
        }
        return info;
    }
}
