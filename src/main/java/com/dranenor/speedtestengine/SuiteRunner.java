/*
 * Defines a test-suite runner: the caller sets a listener, drives tests one at a time with
 * nextTest and may cancel, and the runner reports each stage's lifecycle through the listener.
 */
package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;

public interface SuiteRunner {
    /**
     * Each callback carries the stage it belongs to, so one listener can follow the whole suite.
     */
    public interface SuiteRunnerListener {

        public void onDeviceInfo(Stage stage, String notice, DeviceIpInfo deviceIp);

        public void onTestStarted(Stage stage);

        public void onTestNotice(Stage stage, String noticeText);

        public void onTestProgress(Stage stage, Reading reading);

        public void onTestCompleted(Stage stage, Reading reading);

        public void onTestFailed(Stage stage, TestError error);

        public void onSuiteFinished();
    }

    public void setListener(SuiteRunnerListener listener);

    public void nextTest();

    public void cancel();

    public ResolveHostReport getResolveHostReport();

    public InterfaceInfo getInterfaceInfo();
}
