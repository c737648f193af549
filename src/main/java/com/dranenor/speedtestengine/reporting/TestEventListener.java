/*
 * Callbacks for one test run, from its start with config, server selection, protocol and guid,
 * through method changes, DNS, readings, interface and device IP data, to an error or a traceroute
 * session. TestEventListenerImpl expects onStart first and ends the report on onError or
 * onTraceroute.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.TestResult;

public interface TestEventListener {

    void onStart(com.dranenor.speedtestengine.config.TestSessionConfig config,
                 com.dranenor.speedtestengine.ServerSelection serverSelection,
                 TestResult.Protocol type,
                 String guid);

    void onMethod(TestResult.Protocol protocol);

    void onDns(ResolveHostReport report);

    void onReading(Stage completedStage, Reading reading);

    void onInterface(InterfaceInfo info);

    void onError(Stage stage, Exception e);

    void onTraceroute(com.dranenor.speedtestengine.TestSession session);

    void onDeviceIp(DeviceIpInfo info);

}
