/*
 * Fetches one PubNative ad in two stages for the base request. startFetch starts a
 * PubNativeMetadataTask. When that task ends in Done_Ok, the chosen ad's two asset URLs are
 * downloaded together by a BatchAssetDownloader. If both downloads yield bytes, they go with the
 * ad, context and scheduler into a PubNativeAd passed to onAdLoaded3. A metadata error or any
 * missing asset ends in onAdFailed. Each stage's field is cleared when its callback arrives, so a
 * repeated callback is ignored.
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.content.Context;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Request2;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.AbstractNativeAdRequest;
import com.dranenor.speedtest.nativead.NativeAd2;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdListener.AdEvent;
import com.dranenor.speedtest.nativead.util.BatchAssetDownloader;
import com.dranenor.speedtest.nativead.util.Size;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.pubnative.library.model.response.NativeAd;

public class PubNativeAdRequest extends AbstractNativeAdRequest {

    private final static String TAG = "GetAdRequestPubNative";

    private final Context context;
    private final ExecutorService executor;
    private final TaskExecutor scheduler;
    /**
     * Passed unchanged to each metadata task as its Size config, which sets the requested icon and
     * image sizes.
     */
    private final Size metadataTaskFactory;

    private byte[] iconBytes;
    private byte[] imageBytes;
    private NativeAd nativeAd;
    private PubNativeMetadataTask metadataTask;
    private BatchAssetDownloader assetLoader;

    public PubNativeAdRequest(Context context, ExecutorService executor, TaskExecutor scheduler,
            NativeAdListener listener, Size metadataTaskFactory) {
        super(listener);
        this.context = context;
        this.executor = executor;
        this.scheduler = scheduler;
        this.metadataTaskFactory = metadataTaskFactory;
    }

    @Override
    protected void startFetch() {
        Log.d(TAG, "Requesting metadata");

        metadataTask = createMetadataTask(context, executor, getLogger(), metadataTaskFactory);
        metadataTask.setListener(metadataListener);
        metadataTask.start();
    }

    protected PubNativeMetadataTask createMetadataTask(Context context, ExecutorService executor,
            NativeAdListener logger, Size size) {
        return new PubNativeMetadataTask(context, executor, logger, size);
    }

    private void onMetadataComplete(PubNativeMetadataTask task) {
        if (metadataTask != null) {
            metadataTask = null;

            Log.d(TAG, "Metadata complete: " + task.getState());

            // Any state other than Done_Ok counts as failure. AdMetadataFail is tracked here in
            // addition to whatever event the task itself tracked through the same logger.
            if (Request2.RequestState.Done_Ok != task.getState()) {
                getLogger().trackEvent(AdEvent.AdMetadataFail);
                onAdFailed();
            } else {
                nativeAd = task.getNativeAd();
                fetchAssets();
            }
        }
    }

    private void fetchAssets() {
        Log.i(TAG, "Fetching assets");
        assetLoader = createAssetLoader(executor, scheduler, getLogger());
        // Field e is queued with IconFail and f with ImageFail, and storeAssets looks the bytes up
        // under these same two keys.
        assetLoader.addEvent(nativeAd.e, AdEvent.IconFail);
        assetLoader.addEvent(nativeAd.f, AdEvent.ImageFail);
        assetLoader.setCallback(assetListener);
        assetLoader.start();
    }

    protected BatchAssetDownloader createAssetLoader(ExecutorService executor,
            TaskExecutor scheduler, NativeAdListener logger) {
        return new BatchAssetDownloader(executor, scheduler, logger);
    }

    private void setCompletionListener(BatchAssetDownloader assetLoader) {
        // The field is cleared before results are stored, so a second callback from the downloader
        // finds it null and does nothing.
        if (this.assetLoader != null) {
            this.assetLoader = null;

            storeAssets(assetLoader.takeResults());

            Log.d(TAG, "Assets fetched. icon="+ iconBytes + " image=" + imageBytes);
            // Both byte fields are set together or not at all. A null results map or one missing
            // entry leaves them null, and the request fails.
            if (iconBytes != null && imageBytes != null) {
                onAdLoaded3(buildAdData());
            } else {
                onAdFailed();
            }
        }
    }

    /**
     * Each field is cleared after it is handed over, so the request keeps no ad or bytes once the
     * PubNativeAd exists.
     */
    private NativeAd2 buildAdData() {
        PubNativeAdData adData = new PubNativeAdData();
        adData.iconBytes = iconBytes;
        iconBytes = null;
        adData.imageBytes = imageBytes;
        imageBytes = null;
        adData.nativeAd = nativeAd;
        nativeAd = null;
        return new PubNativeAd(context, scheduler, getLogger(), adData);
    }

    private void storeAssets(Map<String, byte[]> dataByUrl) {
        if (dataByUrl == null) {
            Log.i(TAG, "Failed to get assets");
            return;
        }

        byte[] iconData = dataByUrl.get(nativeAd.e);
        byte[] imageData = dataByUrl.get(nativeAd.f);

        if (iconData != null && imageData != null) {
            this.iconBytes = iconData;
            this.imageBytes = imageData;
            Log.d(TAG, "Got assets");
        } else {
            Log.i(TAG, "Failed to get assets");
        }
    }

    /**
     * Returns the held icon bytes; after buildAdData this is null.
     */
    protected byte[] notifyCompletion() {
        return iconBytes;
    }

    protected byte[] getImageBytes() {
        return imageBytes;
    }

    protected NativeAd getNativeAd() {
        return nativeAd;
    }

    protected Listener<PubNativeMetadataTask> metadataListener =
            new Listener<PubNativeMetadataTask>() {
        @Override
        public void onEvent(PubNativeMetadataTask object) {
            onMetadataComplete(object);
        }
    };
    /**
     * Routes downloader completion to setCompletionListener, which stores the assets and ends the
     * request.
     */
    protected Listener<BatchAssetDownloader> assetListener =
            new Listener<BatchAssetDownloader>() {
        @Override
        public void onEvent(BatchAssetDownloader object) {
            setCompletionListener(object);
        }
    };

}
