/*
 * Gathers the settings one test session runs with. createDefault is the only way to get a fresh
 * instance. It fills the two engine suites with the same limits and gives the report upload its
 * batching limits. The copy constructor makes an independent working copy for a session. The
 * getters hand out the live sub-config objects, so callers tune a session by changing those
 * objects in place rather than by replacing them.
 */
package com.dranenor.speedtestengine.config;

import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.SuiteConfig;
import com.dranenor.speedtest.v3suite.SuiteConfigV3;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.TraceRouteOptions;

import java.util.Date;

/**
 * One test's config from the config reply's &lt;config&gt;: the HTTP engine's suite (getV2Config),
 * the v3 engine's (getSuiteConfig), traceroute (getBgConfig) and report upload
 * (getReportConfig), plus the config tag, the number of closest servers pinged, whether
 * samples are uploaded and the extended report URL.
 */
public class TestSessionConfig {
    private final FlaggedSuiteConfig suite;
    private final SuiteConfigV3 suiteConfig;
    private final TraceRouteOptions bgConfig;
    private final NetworkSample reportConfig;
    /**
     * Set once, when the empty instance is built, and never changed by this class.
     */
    private final Date createdAt;
    private String tag;
    private int pingClosestCount;
    private boolean uploadSamples;
    private String reportUrl;

    /**
     * Private, so instances come only from createDefault or the copy constructor. Here bgConfig,
     * tag and reportUrl keep whatever their own constructors or Java defaults give (null for the
     * strings, false for uploadSamples).
     */
    private TestSessionConfig() {
        suite = new FlaggedSuiteConfig();
        suiteConfig = new SuiteConfigV3();
        bgConfig = new TraceRouteOptions();
        reportConfig = new NetworkSample();
        createdAt = new Date();
    }

    /**
     * Builds new sub-config objects from the other instance's through their copy constructors, so
     * later changes to this copy's suites go to new objects.
     */
    public TestSessionConfig(TestSessionConfig other) {
        suite = new FlaggedSuiteConfig(other.suite);
        suiteConfig = new SuiteConfigV3(other.suiteConfig);
        bgConfig = new TraceRouteOptions(other.bgConfig);
        reportConfig = new NetworkSample(other.reportConfig);
        // Plain reference assignment: both instances share the same Date object, so they report
        // the same creation time.
        createdAt = other.createdAt;
        tag = other.tag;
        pingClosestCount = other.pingClosestCount;
        uploadSamples = other.uploadSamples;
        reportUrl = other.reportUrl;
    }

    /**
     * The values used until a config reply sets others: durations in seconds, byte limits per
     * connection.
     */
    public static TestSessionConfig createDefault() {
        TestSessionConfig config = new TestSessionConfig();
        setDefaults(config.suite);
        // The v2 and v3 suites take identical defaults through their common SuiteConfig type. For
        // example, both start with 4 download and 4 upload threads, each capped at 15 s.
        setDefaults(config.suiteConfig);
        config.pingClosestCount = 5;
        config.reportConfig.setBatchSize(10);
        config.reportConfig.setQueueSize(100);
        config.reportConfig.setMaxUploadAttempts(3);
        config.reportConfig.setSensorWatchMaxMillis(30000);
        return config;
    }

    /**
     * Byte caps are 100,000,000 down and 50,000,000 up. The latency check takes 10 samples, while
     * server selection takes only 3 per candidate.
     */
    private static void setDefaults(SuiteConfig suite) {
        suite.setLatencySampleCount(10);
        suite.setSelectServerLatencySampleCount(3);
        suite.setDownloadThreadCount(4);
        suite.setUploadThreadCount(4);
        suite.setDownloadMaxDurationSeconds(15);
        suite.setUploadMaxDurationSeconds(15);
        suite.setDownloadMaxBytesPerConnection(100000000);
        suite.setUploadMaxBytesPerConnection(50000000);
    }

    /**
     * Returns the object this config holds, not a copy. Changes made through it go straight into
     * this config.
     */
    public FlaggedSuiteConfig getV2Config() {
        return suite;
    }

    public SuiteConfigV3 getSuiteConfig() {
        return suiteConfig;
    }

    public TraceRouteOptions getBgConfig() {
        return bgConfig;
    }

    public NetworkSample getReportConfig() {
        return reportConfig;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getPingClosestCount() {
        return pingClosestCount;
    }

    public void setPingClosestCount(int pingClosestCount) {
        this.pingClosestCount = pingClosestCount;
    }

    public boolean isUploadSamples() {
        return uploadSamples;
    }

    public void setUploadSamples(boolean uploadSamples) {
        this.uploadSamples = uploadSamples;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}
