/*
 * Turns speed-test suite events into analytics events. It sends BEGIN_TEST when the speed unit is
 * known, COMPLETE_TEST or FAIL_TEST when a test ends, and UPLOAD_TEST or FAIL_UPLOAD_TEST after
 * the result is handled. Events that carry a result start from buildResultMap, then add
 * event-specific values. That map combines ISP and carrier values read from SettingsStore with
 * server details and a connection type taken from the result. Clock problems are only logged
 * through DevMetrics, and the remaining callbacks do nothing.
 */
package com.dranenor.speedtest.app;

import android.content.Context;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.SuiteListener;
import com.dranenor.speedtestengine.TestResult;

import java.util.HashMap;
import java.util.Map;

public class TestContext implements SuiteListener {

    private final Context context;
    private final AnalyticsTracker analytics;

    public TestContext(Context context, AnalyticsTracker tracker) {
        analytics = tracker;
        this.context = context;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSpeedUnit(SpeedUnit units) {
        // Values are read from settings on every event; missing keys come through as null.
        String ispId = SettingsStore.getString(context, "ISPId", null);
        String ispName = SettingsStore.getString(context, "ISPName", null);
        String carrierId = SettingsStore.getString(context, "carrierId", null);
        String carrierName = SettingsStore.getString(context, "carrierName", null);

        analytics.trackEvent(AnalyticsTracker.Event.BEGIN_TEST,
                AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                        AnalyticsTracker.Attribute.DISPLAY_SPEED, units.toString(),
                        AnalyticsTracker.Attribute.ISP_ID, ispId,
                        AnalyticsTracker.Attribute.ISP_NAME, ispName,
                        AnalyticsTracker.Attribute.CARRIER_ID, carrierId,
                        AnalyticsTracker.Attribute.CARRIER_NAME, carrierName
                ));
    }

    @Override
    public void onResult(SpeedUnit units, TestResult result) {
        // A null result still yields COMPLETE_TEST, carrying only a message.
        if (result != null) {
            Map<AnalyticsTracker.Attribute, String> attributeMap = buildResultMap(result);
            attributeMap.put(AnalyticsTracker.Attribute.DISPLAY_SPEED, units.toString());
            // Download and upload go through formatMbps; latency is sent as its string value.
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_DOWNLOAD, formatMbps(result.getDownload()));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_UPLOAD, formatMbps(result.getUpload()));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_PING, String.valueOf(result.getLatency()));
            analytics.trackEvent(AnalyticsTracker.Event.COMPLETE_TEST, attributeMap);
        } else {
            analytics.trackEvent(AnalyticsTracker.Event.COMPLETE_TEST, AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                    AnalyticsTracker.Attribute.MESSAGE, "no results")
            );
        }
    }

    @Override
    public void onFailure(SpeedUnit units, TestError error, TestResult result) {
        // A null error is replaced with an UNKNOWN one carrying an exception, so the calls on
        // error below have something to report.
        if (error == null) {
            error = new TestError(TestPhase.UNKNOWN, ErrorCode.UNKNOWN);
            error.setException(new Exception("Unknown Error"));
        }
        if (result == null) {
            // Without a result, the exception object itself is passed as the attribute value; the
            // branch below stores only its message.
            analytics.trackEvent(AnalyticsTracker.Event.FAIL_TEST,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.DISPLAY_SPEED, units.toString(),
                            AnalyticsTracker.Attribute.ERROR_CODE, error.getDescription(),
                            AnalyticsTracker.Attribute.EXCEPTION, error.getException(),
                            AnalyticsTracker.Attribute.MESSAGE, "no results"
                    ));
        } else {
            Map<AnalyticsTracker.Attribute, String> attributeMap = buildResultMap(result);
            attributeMap.put(AnalyticsTracker.Attribute.DISPLAY_SPEED, units.toString());
            attributeMap.put(AnalyticsTracker.Attribute.ERROR_CODE, error.getDescription());
            // An error without an exception gets an empty string instead of a message.
            String exceptionMsg = error.getException() == null ? "" : error.getException().getLocalizedMessage();
            attributeMap.put(AnalyticsTracker.Attribute.EXCEPTION, exceptionMsg);
            analytics.trackEvent(AnalyticsTracker.Event.FAIL_TEST, attributeMap);
        }
    }

    /**
     * Reports an invalid clock tick.
     */
    @Override
    public void onClockTypes(String suiteClockType, String test) {
        // The two clock values are only logged, not tracked as an analytics event.
        String msg = "InvalidClockTick: clock=" + suiteClockType + " monotonic=" + test;
        DevMetrics.logError(msg);
    }

    @Override
    public void onProtocol(TestResult result) {
    }

    @Override
    public void onComplete(TestResult result) {

        // For a null result this is an empty map, so UPLOAD_TEST is still sent, with no
        // attributes.
        Map<AnalyticsTracker.Attribute, String> attributeMap = buildResultMap(result);

        if (result != null) {
            // The running test count lives in the tracker's own attributes. A stored "4" becomes
            // 5, is written back, and is also sent with this event.
            int count = Integer.valueOf(analytics.getAttribute(AnalyticsTracker.Attribute.TEST_RESULT_COUNT)) + 1;
            analytics.setAttribute(AnalyticsTracker.Attribute.TEST_RESULT_COUNT, String.valueOf(count));
            attributeMap.put(AnalyticsTracker.Attribute.TEST_RESULT_COUNT, String.valueOf(count));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_DOWNLOAD, formatMbps(result.getDownload()));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_UPLOAD, formatMbps(result.getUpload()));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_PING, String.valueOf(result.getLatency()));
            attributeMap.put(AnalyticsTracker.Attribute.RESULT_ID, String.valueOf(result.getResultId()));
        }

        analytics.trackEvent(AnalyticsTracker.Event.UPLOAD_TEST, attributeMap);
    }

    @Override
    public void onResultError(TestResult result, Exception e) {
        Map<AnalyticsTracker.Attribute, String> attributeMap = buildResultMap(result);
        // Only the exception message is added; the result attributes come from buildResultMap as
        // elsewhere.
        attributeMap.put(AnalyticsTracker.Attribute.EXCEPTION, e.getLocalizedMessage());
        analytics.trackEvent(AnalyticsTracker.Event.FAIL_UPLOAD_TEST, attributeMap);
    }

    @Override
    public void onResetLogs() {
    }

    private Map<AnalyticsTracker.Attribute, String> buildResultMap(TestResult result) {
        // Returns a new empty HashMap, so callers can still add attributes to it.
        if (result == null) {
            return new HashMap<>();
        }

        String ispId = SettingsStore.getString(context, "ISPId", null);
        String ispName = SettingsStore.getString(context, "ISPName", null);
        String carrierId = SettingsStore.getString(context, "carrierId", null);
        String carrierName = SettingsStore.getString(context, "carrierName", null);
        // A download thread count of -1 is reported as "Wifi"; any other count, including 0, as
        // "Cellular".
        String connectionType = result.getDownloadThreads() == -1 ? "Wifi" : "Cellular";
        return AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                AnalyticsTracker.Attribute.ISP_ID, ispId,
                AnalyticsTracker.Attribute.ISP_NAME, ispName,
                AnalyticsTracker.Attribute.CARRIER_ID, carrierId,
                AnalyticsTracker.Attribute.CARRIER_NAME, carrierName,
                AnalyticsTracker.Attribute.SERVER_ID, result.getServerId(),
                AnalyticsTracker.Attribute.SERVER_LOCATION, result.getServerName(),
                AnalyticsTracker.Attribute.SERVER_NAME, result.getServerSponsor(),
                AnalyticsTracker.Attribute.CONNECTION_TYPE, connectionType);
    }

    private String formatMbps(long speedBps) {
        // Multiplies by 8 and divides by 1000, e.g. 125000 gives "1000.0".
        return String.valueOf(((double) speedBps * 8.0) / 1000.0);
    }
}
