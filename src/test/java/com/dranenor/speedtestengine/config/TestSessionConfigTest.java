/*
 * Checks TestSessionConfig's defaults and copy constructor. Every default count, duration and byte
 * limit in both suite configs and in the report config must be positive. A copy must keep its
 * values when the original's nested configs, host list and tag change afterwards.
 */
package com.dranenor.speedtestengine.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenor.speedtest.suite.SuiteConfig;

import java.util.ArrayList;

import org.junit.Test;

public class TestSessionConfigTest {

    @Test
    public void defaultsLetBothEnginesRun() {
        TestSessionConfig config = TestSessionConfig.createDefault();
        // Both the V2 config and the suite config are SuiteConfig, so they are held to the same
        // limits.
        for (SuiteConfig suite : new SuiteConfig[]{config.getV2Config(), config.getSuiteConfig()}) {
            assertTrue(suite.getLatencySampleCount() > 0);
            assertTrue(suite.getSelectServerLatencySampleCount() > 0);
            assertTrue(suite.getDownloadThreadCount() > 0 && suite.getUploadThreadCount() > 0);
            assertTrue(suite.getDownloadMaxDurationSeconds() > 0 && suite.getUploadMaxDurationSeconds() > 0);
            assertTrue(suite.getDownloadMaxBytesPerConnection() > 0 && suite.getUploadMaxBytesPerConnection() > 0);
        }
        assertTrue(config.getPingClosestCount() > 0);
        assertTrue(config.getReportConfig().getQueueSize() > 0 && config.getReportConfig().getMaxUploadAttempts() > 0);
    }

    @Test
    public void copyDoesNotChangeWithTheOriginal() {
        TestSessionConfig original = TestSessionConfig.createDefault();
        // The host list starts empty before copying, so the later add on the original shows
        // whether the copy shares the list.
        original.getBgConfig().setHosts(new ArrayList<String>());
        TestSessionConfig copy = new TestSessionConfig(original);
        original.getV2Config().setDownloadThreadCount(99);
        original.getBgConfig().getHosts().add("h");
        original.getReportConfig().setBatchSize(99);
        original.setTag("tag");

        // The result is compared with a fresh default rather than a literal, so the check holds
        // whatever the default thread count is.
        assertEquals(TestSessionConfig.createDefault().getV2Config().getDownloadThreadCount(), copy.getV2Config().getDownloadThreadCount());
        assertTrue(copy.getBgConfig().getHosts().isEmpty());
        assertEquals(10, copy.getReportConfig().getBatchSize());
        assertEquals(null, copy.getTag());
        // The creation time is carried over by the copy, not reset.
        assertEquals(original.getCreatedAt(), copy.getCreatedAt());
    }
}
