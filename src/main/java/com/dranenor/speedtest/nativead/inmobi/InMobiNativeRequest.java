/*
 * Fetches one InMobi native ad in two stages and reports at most one outcome to the base request.
 * startFetch creates the SDK object and loads it. The SDK's success callback parses the ad's JSON
 * content, requires a non-empty landing URL, and then downloads the image and icon as one batch.
 * When both downloads return bytes, the SDK object, bytes and metadata are moved into an
 * InMobiPendingAd and passed to onAdLoaded3. Every other ending goes through reportFailure. The
 * finished and metadataPending flags guard against SDK callbacks that arrive unrequested or more
 * than once.
 */
package com.dranenor.speedtest.nativead.inmobi;

import android.text.TextUtils;
import android.util.Log;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;
import com.dranenor.framework.Listener;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.AbstractNativeAdRequest;
import com.dranenor.speedtest.nativead.NativeAd2;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdListener.AdEvent;
import com.dranenor.speedtest.nativead.util.BatchAssetDownloader;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiNativeRequest extends AbstractNativeAdRequest
    implements IMNativeListener, Listener<BatchAssetDownloader> {

    private static final String TAG = InMobiNativeRequest.class.getSimpleName();

    private final TaskExecutor scheduler;
    private final ExecutorService executor;

    private byte [] iconBytes;
    private byte [] imageBytes;
    private IMNative imNative;
    private InMobiAdMetadata metadata;
    /**
     * Holds the current downloader. onAssetsLoaded ignores callbacks from any other instance and
     * clears this field, so a repeated callback is dropped.
     */
    private BatchAssetDownloader assetLoader;

    // Can get two completions, like spurious failures or success and failure
    private boolean finished = false;

    // Spurious events are received from InMobiNative, so ensure we're
    // waiting for one before processing it
    private boolean metadataPending;

    public InMobiNativeRequest(TaskExecutor scheduler, ExecutorService executor,
            NativeAdListener listener) {
        super(listener);
        this.scheduler = scheduler;
        this.executor = executor;
    }

    @Override
    protected void onAdLoaded3(NativeAd2 ad) {
        // Once finished is set, a later success is dropped silently, so whichever outcome is
        // reported first wins.
        if (!finished) {
            Log.d(TAG, "Ad fetch ok");
            finished = true;
            super.onAdLoaded3(ad);
        }
    }

    @Override
    protected void onAdFailed() {
        // Base-class failures pass through reportFailure with no event, so the finished guard
        // applies to them as well.
        reportFailure((AdEvent)null);
    }

    private void reportFailure(AdEvent event) {
        if (!finished) {
            finished = true;
            Log.i(TAG, "Ad fetch fail");
            // A null event means only the base failure is reported, with no extra tracked event.
            if (event != null) {
                getLogger().trackEvent(event);
            }
            super.onAdFailed();
        }
    }

    @Override
    protected void startFetch() {
        // The SDK object stays in a field so buildAdData can hand it over later. metadataPending
        // is set before loadAd, so a callback that arrives during loadAd is still accepted.
        imNative = notifyCompletion();
        metadataPending = true;
        IMNative request = imNative;
        request.loadAd();
    }

    /**
     * Returns a new SDK ad object that calls back into this request; it is protected, so a
     * subclass can supply a different object.
     */
    protected IMNative notifyCompletion() {
        return new IMNative(this);
    }

    protected BatchAssetDownloader createAssetLoader(ExecutorService executor, TaskExecutor scheduler,
            NativeAdListener logger) {
        return new BatchAssetDownloader(executor, scheduler, logger);
    }

    /**
     * Moves the data rather than sharing it: each field is cleared after it is handed over, so the
     * request holds no SDK object, bytes or metadata once the ad exists.
     */
    private NativeAd2 buildAdData() {
        InMobiAdData adData = new InMobiAdData();
        Log.v(TAG, "Transferring IMNative: " + imNative);
        adData.nativeAd = imNative;
        imNative = null;
        adData.iconBytes = this.iconBytes;
        iconBytes = null;
        adData.imageBytes = this.imageBytes;
        imageBytes = null;
        adData.metadata = metadata;
        metadata = null;
        return new InMobiPendingAd(getLogger(), adData);
    }

    @Override
    public void onNativeRequestFailed(IMErrorCode errorCode) {
        if (!metadataPending) {
            Log.w(TAG, "Ignored spurious event: " + errorCode.name() + ": " + errorCode);
        } else {
            metadataPending = false;
            AdEvent adEvent;
            Log.i(TAG, "Metadata fetch failed: " + errorCode.name() + ": " + errorCode);
            adEvent = AdEvent.InMobiMetadataFetchFail;
            // Example: NO_FILL becomes NoFill, while any code not matched here keeps the generic
            // InMobiMetadataFetchFail.
            if (errorCode == IMErrorCode.NO_FILL) {
                adEvent = AdEvent.NoFill;
            } else if (errorCode == IMErrorCode.INTERNAL_ERROR) {
                adEvent = AdEvent.InMobiMetadataInternalError;
            } else if (errorCode == IMErrorCode.NETWORK_ERROR) {
                adEvent = AdEvent.InMobiMetadateNetworkError;
            }
            reportFailure(adEvent);
        }
    }

    @Override
    public void onNativeRequestSucceeded(IMNative nativeAd) {
        if (!metadataPending) {
            Log.w(TAG, "Ignored spurious success event from: " + nativeAd);
        } else {
            // The flag is cleared before any processing, so a second success or a later failure
            // for the same load is logged and ignored.
            metadataPending = false;
            if (nativeAd == null) {
                reportFailure(AdEvent.InMobiMetadataError);
            } else {
                try {
                    metadata = parseResponse(nativeAd.getContent());
                } catch (InMobiMetadataException e) {
                    reportFailure(AdEvent.InMobiMetadataError);
                    return;
                }
                // An empty landing_url string still passes parsing, so it is rejected here.
                if (TextUtils.isEmpty(metadata.getLandingUrl())) {
                    reportFailure(AdEvent.InMobiFailEmptyLandingUrl);
                } else {
                    Log.d(TAG, "Metadata fetch ok");
                    fetchAssets();
                }
            }
        }
    }

    @Override
    public void onEvent(BatchAssetDownloader object) {
        onAssetsLoaded(object);
    }

    private void fetchAssets() {
        assetLoader = createAssetLoader(executor, scheduler, getLogger());
        assetLoader.setCallback(this);
        // Both URLs go into one batch, and each is tagged with its own failure event for the
        // logger.
        assetLoader.addEvent(metadata.getImageUrl(), AdEvent.ImageFail);
        assetLoader.addEvent(metadata.getIconUrl(), AdEvent.IconFail);
        assetLoader.start();
    }

    /**
     * Wraps JSON errors, including null content, in the checked InMobiMetadataException, which the
     * success callback maps to InMobiMetadataError.
     */
    protected InMobiAdMetadata parseResponse(String response) throws InMobiMetadataException {
        try {
            return parseJson(response);
        } catch (JSONException e) {
            throw new InMobiMetadataException("Failed to parse response", e);
        }
    }

    /**
     * Parses the JSON content of an InMobi native ad.
     */
    protected InMobiAdMetadata parseJson(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("Null input given");
        }

        InMobiAdMetadata metadata = new InMobiAdMetadata();
        // Every key is required: getJSONObject and getString throw JSONException when a key is
        // absent, so a single missing field fails the whole parse.
        JSONObject rootObj = new JSONObject(json);
        metadata.setIconUrl(rootObj.getJSONObject("icon_xhdpi").getString("url"));
        metadata.setImageUrl(rootObj.getJSONObject("image_xhdpi").getString("url"));
        metadata.setTitle(rootObj.getString("title"));
        metadata.setSubtitle(rootObj.getString("subtitle"));
        metadata.setCallToAction(rootObj.getString("cta_install"));
        // landing_url is used for the click url
        metadata.setLandingUrl(rootObj.getString("landing_url"));
        return metadata;
    }

    private void onAssetsLoaded(BatchAssetDownloader assetLoader) {
        // The identity check drops callbacks from a stale downloader. Clearing the field drops a
        // repeated callback from the current one.
        if (assetLoader == this.assetLoader) {
            this.assetLoader = null;
            storeAssets(assetLoader.takeResults());
            // storeAssets sets both byte fields or neither, so a partial download leaves both null
            // and the request fails.
            if (iconBytes != null && imageBytes != null) {
                onAdLoaded3(buildAdData());
            } else {
                onAdFailed();
            }
        }
    }

    private void storeAssets(Map<String, byte[]> dataByUrl) {
        if (dataByUrl == null) {
            Log.i(TAG, "Failed to get assets");
            return;
        }

        // The results map is keyed by URL, so the lookups use the same metadata URLs that
        // fetchAssets queued.
        byte[] iconData = dataByUrl.get(metadata.getIconUrl());
        byte[] imageData = dataByUrl.get(metadata.getImageUrl());

        if (iconData != null && imageData != null) {
            this.iconBytes = iconData;
            this.imageBytes = imageData;
            Log.d(TAG, "Got assets");
        } else {
            Log.i(TAG, "Failed to get assets");
        }
    }

}
