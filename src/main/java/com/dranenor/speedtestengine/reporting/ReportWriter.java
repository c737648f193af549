/*
 * Turns test events into JSON fragments and hands them to a ReportBuilder, which places them under
 * key paths in the report being built. Most report methods build one object with JsonReportBuilder
 * and pass it through send, while interface and device IP data go to dedicated builder calls. The
 * writer owns the builder until finish or close; both null the field, so the writer must not be
 * used after either. finish saves the report at once, or, when a session was set through
 * setTraceroute, hands the builder to a SaveResultTask that saves it after that session's test
 * calls back.
 */
package com.dranenor.speedtestengine.reporting;

import android.text.TextUtils;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.suite.SuiteConfig;
import com.dranenor.speedtestengine.ServerInfo;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.ServerResult;
import com.dranenor.speedtestengine.ServerSelection;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.server.DnsReportSerializer;
import com.dranenor.speedtestengine.server.PingListSerializer;
import com.dranenor.speedtestengine.server.SampleSerializer;
import com.dranenor.speedtestengine.server.ThroughputStatisticsJson;
import com.dranenor.speedtestengine.server.TraceRouteReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportWriter {

    public interface ReportListener {
        void onStart();
        void onEnd();
    }

    /**
     * Owned by this writer until finish or close hands it off; null afterwards.
     */
    private ReportBuilder queue;
    private final TraceRouteReport serverSource;
    private ReportListener listener;
    private final ServerManager testSession;

    /**
     * Set by setTraceroute; finish reads it, clears it and uses it to choose how the report is
     * saved.
     */
    private com.dranenor.speedtestengine.TestSession pendingTraceroute;

    public ReportWriter(ReportBuilder queue,
                        ServerManager testSession,
                        TraceRouteReport serverSource,
                        ReportListener listener) {

        this.queue = queue;
        this.serverSource = serverSource;
        this.listener = listener;
        this.testSession = testSession;
    }

    /**
     * Opens the report on the builder with the name "user"; TestEventListenerImpl calls this
     * before any other data is written.
     */
    public void sendUserEvent() {
        queue.startReport("user");
    }

    /**
     * Calls finishReport before the traceroute JSON is added under "traceroute"; the error and
     * traceroute paths in TestEventListenerImpl both run this just before finish.
     */
    public void sendTracerouteResult() {
        queue.finishReport();
        send(serverSource.toJson(), "traceroute");
    }

    public void finish() {
        // Takes the builder out of the field first, so only the local copy is saved or handed to
        // the task.
        ReportBuilder queue = this.queue;
        this.queue = null;

        com.dranenor.speedtestengine.TestSession traceroute = pendingTraceroute;
        pendingTraceroute = null;
        // With no pending session the report is saved immediately; otherwise the task runs the
        // session's test and saves once one of its callbacks arrives.
        if (traceroute == null) {
            queue.saveReport();
        } else {
            createSaveTask(queue, traceroute, listener).start();
        }
    }

    /**
     * Protected factory method, so a subclass can supply a different task.
     */
    @Unguarded
    protected SaveResultTask createSaveTask(ReportBuilder queue,
                                            com.dranenor.speedtestengine.TestSession session,
                                            ReportListener listener) {
        return new SaveResultTask(session, queue, listener);
    }

    /**
     * Unlike finish, this publishes instead of saving, ignores any pending session, and does
     * nothing once the builder has been handed off, so a second call has no effect.
     */
    public void close() {
        ReportBuilder queue = this.queue;
        this.queue = null;
        if (null != queue) {
            queue.publishReport();
        }
    }


    /**
     * Adds the message under the given key path; the report methods call it with no types, so
     * their messages go in with an empty path.
     */
    public void send(JSONObject message, String ... types) {
        queue.addToReport(message, types);
    }


    /**
     * Server id and selection method are written only when a server was chosen: mode 1 is written
     * as "auto" and any other mode as "manual". The auto server id, when present, and the ping
     * list for the server list come from the server manager either way.
     */
    public void reportServerSelection(ServerSelection serverSelection) {
        JsonReportBuilder builder = new JsonReportBuilder();
        if (serverSelection.hasServer()) {
            builder.put(serverSelection.getServer().getId(), "serverId");
            builder.put((serverSelection.getMode() ==
                    1 ? "auto" : "manual"),
                    "serverSelectionMethod");
        }
        ServerInfo closestServer = testSession.getAutoServer();
        if (null != closestServer) {
            builder.put(closestServer.getId(), "closestServerId");
        }
        List<ServerResult> servers = testSession.getServerList();
        PingListSerializer pingListSerializer = new PingListSerializer();
        builder.put(pingListSerializer.toJsonArray(servers), "closestPingDetails");
        send(builder.getJson());
    }

    public void reportConfig(com.dranenor.speedtestengine.config.TestSessionConfig config) {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(config.getCreatedAt(), "retrievedAt");
        String tag = config.getTag();
        // Null and empty tags are left out of the report.
        if (!TextUtils.isEmpty(tag)) {
            builder.put(tag, "configTag");
        }
        send(builder.getJson());
    }

    public void reportTestMethod(com.dranenor.speedtestengine.config.TestSessionConfig config,
                                 TestResult.Protocol protocol) {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(protocol, "testMethod");

        SuiteConfig suiteConfig;
        // HTTP tests take their thread counts from getV2Config; every other protocol uses
        // getSuiteConfig.
        if (protocol == TestResult.Protocol.Http) {
            suiteConfig = config.getV2Config();
        } else {
            suiteConfig = config.getSuiteConfig();
        }

        // dtc and utc hold the download and upload thread counts of whichever config was chosen
        // above.
        builder.put(suiteConfig.getDownloadThreadCount(), "dtc");
        builder.put(suiteConfig.getUploadThreadCount(), "utc");
        send(builder.getJson());
    }

    public void reportDns(ResolveHostReport report) {
        DnsReportSerializer serializer = new DnsReportSerializer();
        JSONArray json = serializer.toJsonArray(report);
        // Nothing is sent for a null report.
        if (null != report) {
            JsonReportBuilder builder = new JsonReportBuilder();
            builder.put(json, "serverDns");
            send(builder.getJson());
        }
    }


    /**
     * Interface details go to the builder's own addNetworkEnd call instead of through send.
     */
    public void reportInterface(InterfaceInfo info) {
        queue.addNetworkEnd(info);
    }

    /**
     * Device IP data goes to addNetworkStart, the counterpart of reportInterface.
     */
    public void reportDeviceIp(DeviceIpInfo info) {
        queue.addNetworkStart(info);
    }

    public void reportReading(Stage stage, Reading result) {
        JsonReportBuilder builder = new JsonReportBuilder();

        // A null name means the reading is dropped without sending anything.
        String metricName = metricName(stage);
        if (null == metricName) {
            return;
        }

        // Latency writes one nested object holding min and jitter. Download and upload write the
        // bandwidth, then "<name>_samples" and "<name>_throughputStatistics" (for example
        // "download_samples"), plus a packetLoss object.
        if (stage == Stage.Latency) {
            builder.put(buildLatency(result), metricName);
        } else {
            builder.put(result.getBandwidth(), metricName);
            builder.put(new SampleSerializer().samplesToJsonArray(result.getSamples()),
                    metricName + "_samples");
            ThroughputStatisticsJson throughputStatsJson =
                    new ThroughputStatisticsJson();
            builder.put(throughputStatsJson.toJson(result.getThroughputStatistics()),
                    metricName + "_throughputStatistics");
            // Download records packet loss under "sent", upload under "received".
            if (stage == Stage.Download) {
                builder.put(buildPacketLossSent(result), "packetLoss");
            } else if (stage == Stage.Upload) {
                builder.put(buildPacketLossReceived(result), "packetLoss");
            }
        }
        send(builder.getJson());
    }

    private JSONObject buildPacketLossReceived(Reading result) {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(result.getPacketLossReceived(), "received");
        return builder.getJson();
    }

    private JSONObject buildPacketLossSent(Reading result) {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(result.getPacketLossSent(), "sent");
        return builder.getJson();
    }

    private JSONObject buildLatency(Reading result) {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(result.getLatencyMillis(), "min");
        builder.put(result.getJitter(), "jitter");
        return builder.getJson();
    }

    /**
     * Maps the three reported stages to their JSON keys; any other stage, and null, give null.
     */
    private String metricName(Stage stage) {
        if (stage == null) {
            return null;
        }
        switch (stage) {
            case Latency:
                return "latency";
            case Download:
                return "download";
            case Upload:
                return "upload";
        }
        return null;
    }

    /**
     * Builds the key path, for example ["download", "error"], or just ["error"] when the stage has
     * no name, and stores the builder's throwable sub-report there.
     */
    public void reportError(Stage stage, Exception e) {
        String metricName = metricName(stage);
        List<String> path = new ArrayList<String>(2);
        if (null != metricName) {
            path.add(metricName);
        }
        path.add("error");
        JSONObject errorReport = queue.createThrowableSubReport(e);
        send(errorReport, path.toArray(new String[path.size()]));
    }

    /**
     * Only remembered here; finish uses it to decide whether saving waits for a SaveResultTask.
     */
    public void setTraceroute(com.dranenor.speedtestengine.TestSession test) {
        pendingTraceroute = test;
    }
}
