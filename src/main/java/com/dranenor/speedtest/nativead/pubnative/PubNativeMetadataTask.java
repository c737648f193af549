/*
 * Fetches PubNative ad metadata on an executor and exposes the outcome through Request2. start
 * moves the state from Idle to Active and runs the task. runInBackground builds and sends the
 * request, then picks one ad, ending in Done_Ok with that ad or in Done_Error with one tracked
 * event. onResult then notifies the listener given to setListener, which reads getState and
 * getNativeAd. state and nativeAd are volatile because runInBackground sets them and the listener
 * reads them through those getters.
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.dranenor.android.PackageUtils;
import com.dranenor.framework.Listener;
import com.dranenor.framework.Request2;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdListener.AdEvent;
import com.dranenor.speedtest.nativead.util.Size;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.tasks.CompatTask;
import com.dranenor.speedtestengine.tasks.TaskListener;

import java.util.List;
import java.util.concurrent.ExecutorService;

import net.pubnative.library.model.response.NativeAd;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubNativeMetadataTask extends CompatTask<Void, Void, Void>
        implements Request2<PubNativeMetadataTask, NativeAd>, TaskListener<Void, Void, Void> {

    /**
     * Starts Idle, and start allows only one move out of Idle, so each task runs at most once.
     */
    private volatile RequestState state = RequestState.Idle;
    private volatile NativeAd nativeAd;

    /**
     * Receives the Request2 completion in onResult; if it stays null, completion goes unreported.
     */
    private Listener<PubNativeMetadataTask> listener2;

    private final static String TAG = PubNativeMetadataTask.class.getSimpleName();

    private final Context context;

    private final NativeAdListener adListener;

    private final Size config;

    private static final String apiKey = "YOUR_PUBNATIVE_APP_TOKEN";

    // Number of ads requested per call
    private static final int ADS_COUNT = 3;
    /**
     * Reset on each run. When true, pickAd falls back to an installed app instead of failing.
     */
    private boolean allowInstalledApp = false;

    public PubNativeMetadataTask(Context context, ExecutorService executor,
            NativeAdListener adListener, Size config) {
        super(executor);
        this.context = context;
        this.adListener = adListener;
        this.config = config;
    }

    ///////////////////
    // Implement Request2
    ///////////////////

    @Override
    public RequestState getState() {
        return state;
    }

    @Override
    public void setListener(Listener<PubNativeMetadataTask> listener) {
        this.listener2 = listener;
    }

    @Override
    public void start() {
        // A second start, whether direct or through execute, throws because the state has already
        // left Idle.
        if (state != RequestState.Idle) {
            throw new IllegalStateException("Not idle");
        }
        state = RequestState.Active;

        setListener(this);

        // super.execute is called directly because this class's execute override calls start,
        // which would throw on reentry.
        super.execute();
    }

    // Executing the task starts the request; cancelling is not supported

    @Override
    public void execute(Void... params) {
        start();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException("Cancel not supported");
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    ///////////////////
    // Implement CompatTask in terms of Request2
    ///////////////////

    @Override
    public Void runInBackground(Void... params) {
        net.pubnative.library.model.request.a request = buildRequest();
        org.droidparts.net.http.RESTClient2 client = createHttpClient(context);
        // True only when the request's no_user_id value is the string "0"; any other value, or
        // null, forbids installed apps.
        allowInstalledApp = hasNoUserId(request);
        try {
            List<NativeAd> ads = requestAds(request, client);
            // An empty ad list is reported as NoFill rather than as an error.
            if (ads.isEmpty()) {
                reportFailure(AdEvent.NoFill);
            } else {
                NativeAd ad = pickAd(ads);
                // Null here means every returned app is installed and installed apps are not
                // allowed.
                if (ad == null) {
                    reportFailureWithDetails(AdEvent.PubNativeMetadataFail, "All apps installed");
                } else {
                    nativeAd = ad;
                    state = RequestState.Done_Ok;
                }
            }
        } catch (Exception e) {
            // Failures while sending, parsing or picking are reported with LogFormat's description
            // of the exception. buildRequest and createHttpClient run before the try block.
            String errorDetails = LogFormat.describe(e);
            reportFailureWithDetails(AdEvent.PubNativeMetadataFail,  errorDetails);
        }
        return null;
    }

    private boolean hasNoUserId(net.pubnative.library.model.request.a request) {
        return "0".equals(request.a("no_user_id"));
    }

    protected net.pubnative.library.model.request.a buildRequest() {
        net.pubnative.library.model.request.a request = createRequest();
        configureRequest(request);
        onRequestCreated(request);
        return request;
    }

    private void configureRequest(net.pubnative.library.model.request.a request) {
        request.a(ADS_COUNT);
        request.a(context);
        // Icon size comes from config.width and image size from config.height; PubNativeSizes
        // picks each one.
        Point iconSize = getIconSize();
        Point imageSize = getImageSize();
        request.b(imageSize.x, imageSize.y);
        request.a(iconSize.x, iconSize.y);
    }

    protected List<NativeAd> requestAds(net.pubnative.library.model.request.a request,
            org.droidparts.net.http.RESTClient2 client) throws Exception {
        JSONObject responseBody = client.getJSONObject(request.a().toString());
        // The response must contain an "ads" array; a missing key throws JSONException, which
        // runInBackground reports as PubNativeMetadataFail.
        JSONArray adsArray = responseBody.getJSONArray("ads");
        org.droidparts.persist.serializer.JSONSerializer<NativeAd> serializer =
                new org.droidparts.persist.serializer.JSONSerializer<>(NativeAd.class, context);
        List<NativeAd> ads = serializer.deserializeAll(adsArray);
        return ads;
    }

    /**
     * Example: for ads [A installed, B not installed], B is chosen. If both are installed, A is
     * chosen only when allowInstalledApp is true, after PubNativeSelectInstalledApp is tracked;
     * otherwise the result is null.
     */
    private NativeAd pickAd(List<NativeAd> ads) {
        NativeAd ad = null;
        // Prefer the first ad whose app is not installed yet
        for (NativeAd nativeAd : ads) {
            if (!isInstalled(context, nativeAd.j)) {
                ad = nativeAd;
                break;
            }
        }
        if (ad == null && allowInstalledApp) {
            adListener.trackEvent(AdEvent.PubNativeSelectInstalledApp);
            ad = ads.get(0);
        }
        return ad;
    }

    private Point getIconSize() {
        return PubNativeSizes.getSmallSize(config.width);
    }

    private Point getImageSize() {
        return PubNativeSizes.getLargeSize(config.height);
    }

    protected net.pubnative.library.model.request.a createRequest() {
        return new net.pubnative.library.model.request.a(apiKey, net.pubnative.library.model.a.NATIVE);
    }

    /**
     * Hook that runs after configuration and before the request is sent; empty here.
     */
    protected void onRequestCreated(net.pubnative.library.model.request.a request) {
    }

    protected org.droidparts.net.http.RESTClient2 createHttpClient(Context context) {
        return new org.droidparts.net.http.RESTClient2(context);
    }

    protected boolean isInstalled(Context context, String packageName) {
        return PackageUtils.isPackageInstalled(context, packageName);
    }

    ///////////////////
    // Overriding CompatTask methods to empty
    ///////////////////

    @Override
    public void onPreExecute2() {
    }

    @Override
    public void onProgress(Void... progress) {
    }

    @Override
    public void onCancelled2() {
    }

    ///////////////////
    // CompatTask event consumption with Request2 callback
    ///////////////////

    @Override
    public void onResult(Void result) {
        // Forwards completion to the Request2 listener, which tells success from failure by
        // getState.
        if (listener2 != null) {
            listener2.onEvent(this);
        }
    }

    private void reportFailure(AdEvent adEvent) {
        reportFailureWithDetails(adEvent, null);
    }

    private void reportFailureWithDetails(AdEvent adEvent, String details) {
        // Only the first failure while Active is recorded. Once the state leaves Active, later
        // calls neither change it nor track events.
        if (state == RequestState.Active) {
            state = RequestState.Done_Error;
            // When details are present, they go to both the log and the tracked event.
            if (details == null) {
                Log.i(TAG, "Failed: " + adEvent);
                adListener.trackEvent(adEvent);
            } else {
                Log.i(TAG, "Failed: " + adEvent + ". Details: " + details);
                adListener.trackEvent(adEvent, details);
            }
        }
    }

}
