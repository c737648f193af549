/*
 * Collects the download and upload readings of a test run. Once the upload stage completes, it
 * writes a JSON summary of the dynamic-end and connection-scaling settings and results into the
 * current config's tag. onConfig supplies the config, and onStageComplete stores each stage's
 * dynamic reading, byte count and elapsed milliseconds. The Upload branch then calls reportTags,
 * which needs the download reading to be stored already. Every other observer callback is empty.
 */
package com.dranenor.speedtestengine;

import android.util.Log;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.DynamicAlgReading;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.v3suite.SuiteConfigV3;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAlgTagReporter implements StageObserver {
    private final String TAG = "DynamicAlgTagReporter";
    /**
     * Set by onConfig; reportTags reads it and overwrites its tag, so a config must arrive before
     * the upload stage completes.
     */
    private TestSessionConfig currentConfig;
    private NetworkLocationManager configSource;
    private DynamicAlgReading downloadReading;
    private DynamicAlgReading uploadReading;
    private long downloadBytes = 0;
    private long uploadBytes = 0;
    private long downloadMillis = 0;
    private long uploadMillis = 0;

    public DynamicAlgTagReporter(NetworkLocationManager configSource) {
        this.configSource = configSource;
    }

    public void register(SpeedTestController controller) {
        controller.addObserver(this);
    }

    @Override
    public void onSuiteComplete() {

    }

    @Override
    public void onConfig(TestSessionConfig config) {
        currentConfig = config;
    }

    private void reportTags() {
        // Both readings must be present; when upload finishes with no stored download reading,
        // nothing is written and the stored state is kept rather than reset.
        if (downloadReading == null || this.uploadReading == null) {
            return;
        }

        JSONObject tag = new JSONObject();
        // Tags are built only when at least one of the four dynamic features is on; otherwise the
        // config's tag is left as is, but the readings and totals are still cleared below.
        if (currentConfig.getSuiteConfig().isDownloadConnectionScalingEnabled() ||
                currentConfig.getSuiteConfig().isUploadConnectionScalingEnabled() ||
                currentConfig.getSuiteConfig().isDynamicEndReportEnabled() ||
                currentConfig.getSuiteConfig().isDynamicEndStopEnabled()) {
            // Any existing non-empty tag is carried into the JSON under serverTag before the tag
            // is replaced.
            String service = currentConfig.getTag();
            if (service != null && service.length() > 0) {
                try {
                    tag.put("serverTag", service);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }

            try {
                SuiteConfigV3 suite = currentConfig.getSuiteConfig();
                // Dynamic-end parameters and both stages' dynamic-end results are added when
                // either dynamic-end stopping or reporting is enabled.
                if (suite.isDynamicEndStopEnabled() || suite.isDynamicEndReportEnabled()) {
                    tag.put("dynEndStopCount", suite.getDynamicStopCount());
                    tag.put("dynEndStopDelta", suite.getDynamicStopDelta());
                    tag.put("dynEndFemaPeriod", suite.getDynamicFemaPeriod());
                    tag.put("dynEndSemaPeriod", suite.getDynamicSemaPeriod());

                    tag.put("uploadDynEndBandwidthSS", this.uploadReading.getDynEndBandwidthSS());
                    tag.put("uploadDynEndBandwidthAvg", this.uploadReading.getDynEndBandwidth());
                    tag.put("uploadDynEndElapsed", this.uploadReading.getDynEndElapsed());
                    tag.put("uploadDynEndBytes", this.uploadReading.getDynEndBytes());

                    tag.put("downloadDynEndBandwidthSS", downloadReading.getDynEndBandwidthSS());
                    tag.put("downloadDynEndBandwidthAvg", downloadReading.getDynEndBandwidth());
                    tag.put("downloadDynEndElapsed", downloadReading.getDynEndElapsed());
                    tag.put("downloadDynEndBytes", downloadReading.getDynEndBytes());
                }

                // The enabled flag is always written; the scaling parameters and the connection
                // count reached are added only when scaling is on for that direction.
                tag.put("uploadConnectionScalingEnabled", suite.isUploadConnectionScalingEnabled());
                if (suite.isUploadConnectionScalingEnabled()) {
                    tag.put("uploadConnectionScalingMinLatency", suite.getUploadConnectionScalingMinLatency());
                    tag.put("uploadConnectionScalingMinBandwidth", suite.getUploadConnectionScalingMinBandwidth());
                    tag.put("uploadConnectionScalingEstimatedWindowSize", suite.getUploadConnectionScalingEstimatedWindowSize());
                    tag.put("uploadConnectionScalingMaxScalingPerAttempt", suite.getUploadConnectionScalingMaxScalingPerAttempt());
                    tag.put("uploadConnectionScalingMaxConnections", suite.getUploadConnectionScalingMaxConnections());

                    tag.put("uploadDynNumConnections", this.uploadReading.getDynNumConnections());
                }

                tag.put("downloadConnectionScalingEnabled", suite.isDownloadConnectionScalingEnabled());
                if (suite.isDownloadConnectionScalingEnabled()) {
                    tag.put("downloadConnectionScalingMinLatency", suite.getDownloadConnectionScalingMinLatency());
                    tag.put("downloadConnectionScalingMinBandwidth", suite.getDownloadConnectionScalingMinBandwidth());
                    tag.put("downloadConnectionScalingEstimatedWindowSize", suite.getDownloadConnectionScalingEstimatedWindowSize());
                    tag.put("downloadConnectionScalingMaxScalingPerAttempt", suite.getDownloadConnectionScalingMaxScalingPerAttempt());
                    tag.put("downloadConnectionScalingMaxConnections", suite.getDownloadConnectionScalingMaxConnections());

                    tag.put("downloadDynNumConnections", downloadReading.getDynNumConnections());
                }

                // Durations and thread counts come from the suite config, while the byte and
                // millisecond totals are the ones captured in onStageComplete.
                tag.put("uploadTestLength", suite.getUploadMaxDurationSeconds());
                tag.put("uploadThreadnum", suite.getUploadThreadCount());
                tag.put("uploadBytesTotal", uploadBytes);
                tag.put("uploadMillisTotal", uploadMillis);

                tag.put("downloadTestLength", suite.getDownloadMaxDurationSeconds());
                tag.put("downloadThreadnum", suite.getDownloadThreadCount());
                tag.put("downloadBytesTotal", downloadBytes);
                tag.put("downloadMillisTotal", downloadMillis);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
            currentConfig.setTag(tag.toString());
        }
        // Clearing here means the next run needs a new download reading before its upload can be
        // reported.
        downloadReading = null;
        uploadReading = null;
        uploadBytes = 0;
        downloadBytes = 0;
        uploadMillis = 0;
        downloadMillis = 0;
    }

    @Override
    public void onError(TestError err) {

    }

    @Override
    public void onStageResult(Stage stage, Reading reading) {

    }

    @Override
    public void onStageComplete(Stage stage, Reading reading) {
        // Stages other than Upload and Download are ignored. Order matters: Download only stores
        // its values, while Upload stores them and then reports.
        switch (stage) {
            case Upload:
                // A null dynamic reading here suppresses the report, the same way a missing
                // download stage does.
                uploadReading = reading.getDynamicAlgReading();
                uploadBytes = reading.getBytes();
                uploadMillis = reading.getElapsedMillis();
                reportTags();
                break;
            case Download:
                downloadReading = reading.getDynamicAlgReading();
                downloadBytes = reading.getBytes();
                downloadMillis = reading.getElapsedMillis();
                break;
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStageStart(Stage stage) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onStart2() {

    }
}
