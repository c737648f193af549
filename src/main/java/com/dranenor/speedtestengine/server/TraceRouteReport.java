/*
 * Collects the results of one traceroute run and serializes them. start resets the report and
 * records the start reading. addRoute then creates one TraceRouteRecord per target host, and that
 * record receives callbacks as a TraceRouteListener. stop stores the total elapsed time and marks
 * records that are still running as succeeded, and toJson builds the report. Because start
 * replaces the route list, routes must be added after start; any added before it are dropped.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.traceroute.TraceHop;
import com.dranenor.speedtest.traceroute.TraceHost;
import com.dranenor.speedtest.traceroute.TraceRoute;
import com.dranenor.speedtest.traceroute.TraceRouteListener;
import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.TraceRouteOptions;
import com.dranenor.func.Func1;
import com.dranenor.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TraceRouteReport
{
    private List<TraceRouteRecord> mRoutes = new ArrayList<>();
    private long mStartMicros;
    private long mElapsedMicros;
    private TraceRouteOptions mSettings;
    private final RealtimeClock clock;

    public static class TraceRouteRecord implements TraceRouteListener {
        /**
         * 0 while running, 1 once stop marks the record succeeded, and 2 after onComplete or
         * onError. Each callback and markSucceeded acts only at 0, so the first terminal event
         * wins and later events change nothing.
         */
        private int state = 0;
        private String ip;
        private final String host;
        private long elapsedMicros;
        private final List<TraceHop> hops = new ArrayList<>();
        private SuiteError error;

        public TraceRouteRecord(String host){
            this.host = host;
        }

        public String getHost()
        {
            return host;
        }

        public List<TraceHop> getHops() {
            return hops;
        }

        public String getIp() {
            return ip;
        }

        /**
         * A host name that differs from the record's host is logged, but the ip is still stored.
         */
        @Override
        public void onBegin(String host, String ip)
        {
            if(state == 0){
                if(!ObjectUtils.safeEquals(this.host, host)){
                    DevMetrics.logError(new Exception("Trace route host name changed"));
                }
                this.ip = ip;
            }
        }

        @Override
        public void onTraceHopCreated(TraceHop hop)
        {
            if(state == 0){
                hops.add(hop);
            }
        }

        @Override
        public void onComplete(long elapsedMicros)
        {
            if(state == 0){
                state = 2;
                this.elapsedMicros = elapsedMicros;
            }
        }
        @Override
        public void onError(long elapsedMicros, SuiteError error) {
            // Stores the elapsed time and error and moves to state 2. toJson later writes this
            // error's code and message when ErrorCheck does not class it as successful.
            if(state == 0){
                state = 2;
                this.elapsedMicros = elapsedMicros;
                this.error = error;
            }
        }

        /**
         * Called by stop with the whole run's elapsed time. Only records still at state 0 take it;
         * records that already completed or failed keep their own time.
         */
        public void markSucceeded(long elapsedMicros){
            if(state == 0){
                state = 1;
                this.elapsedMicros = TimeUnit.MICROSECONDS.toMicros(elapsedMicros);
            }
        }
        /**
         * Makes a fresh writer on each call. A record at state 1 gets code 0. In any other state,
         * code and msg come from the stored error, and only when TraceRoute.ErrorCheck does not
         * class it as successful. Hops are mapped through hopToJson using the same writer.
         */
        protected JSONObject toJson()
        {
            JsonWriter writer = newBuilder();
            JSONObject record = new JSONObject();
            writer.putIfNotNull(record, "ip", ip);
            writer.putIfNotNull(record, "host", host);
            writer.putIfNotNull(record, "elapsed", elapsedMicros);
            if(state == 1){
                writer.putIfNotNull(record, "code", 0);
            } else {
                if(!TraceRoute.ErrorCheck.isSuccessful(error)) {
                    writer.putIfNotNull(record, "code", error.getCode());
                    writer.putIfNotNull(record, "msg", error.getMessage());
                }
            }
            writer.putIfNotNull(record, "hops", writer.toJsonArrayMapped(hops, new Func1<JSONObject, TraceHop>() {
                @Override
                public JSONObject call(TraceHop hop) {
                    return hopToJson(writer, hop);
                }
            }));
            return record;
        }

        /**
         * A timeout gets the fixed message "timeout", domain "traceroute", errorCode 0 and its
         * status code. The six other error states get their status code plus the SuiteError's
         * message and code when present; when it is absent, a dev-metrics error is logged instead.
         * Any other state gives null, so that ping gets no error key.
         */
        private JSONObject hostToJson(JsonWriter builder, TraceHost host)
        {
            JSONObject result = null;
            switch(host.getState()){
                case TraceHostStateErrorTimeout:
                    result = new JSONObject();
                    builder.put(result, "message", "timeout");
                    builder.put(result, "domain", "traceroute");
                    builder.put(result, "errorCode", 0);
                    builder.put(result, "statusCode", host.getState().getStatusCode());
                break;
                case TraceHostStateError:
                case TraceHostStateErrorHostUnreachable:
                case TraceHostStateErrorPortUnreachable:
                case TraceHostStateErrorNetworkUnreachable:
                case TraceHostStateMTUExceeded:
                case TraceHostStateErrorUnreachable:
                    result = new JSONObject();
                    builder.put(result, "statusCode", host.getState().getStatusCode());
                    SuiteError se = host.getSuiteError();
                    if(se != null) {
                        builder.put(result, "message", host.getSuiteError().getMessage());
                        builder.put(result, "errorCode", host.getSuiteError().getCode());
                    }else{
                        DevMetrics.logError(new Exception("Null error for failed host"));
                    }
                break;
            }  return result;
        }

        /**
         * A null hop gives null. Each TraceHost becomes a ping with time, rttl, mtu, ip and an
         * optional error, kept in the order getTraceHosts returns them.
         */
        private JSONObject hopToJson(JsonWriter builder, TraceHop hop) {
            JSONObject jsonHop = null;
            if(hop != null) {
                jsonHop = new JSONObject();
                builder.put(jsonHop, "ttl", hop.getTtl());
                JSONArray traceHosts = new JSONArray();
                for (TraceHost traceHost : hop.getTraceHosts()) {
                    JSONObject jsonTrace = new JSONObject();
                    builder.put(jsonTrace, "time", traceHost.getTimeMicros());
                    builder.put(jsonTrace, "rttl", traceHost.getRttl());
                    builder.put(jsonTrace, "mtu", traceHost.getMtu());
                    builder.put(jsonTrace, "ip", hostIpOf(traceHost));
                    JSONObject error = hostToJson(builder, traceHost);
                    if (error != null) {
                        builder.put(jsonTrace, "error", error);
                    }
                    traceHosts.put(jsonTrace);
                }
                builder.put(jsonHop, "pings", traceHosts);
            }
            return jsonHop;
        }
        /**
         * Only the TTL-exceeded and success states carry a real address; every other state is
         * written as "*".
         */
        public String hostIpOf(TraceHost host){
            String ip;
            switch(host.getState()){
                case TraceHostStateTTLExceeded:
                case TraceHostStateSuccess:
                    ip = host.getIP();
                    break;
                default:
                    ip = "*";
            }
            return ip;
        }
        // Prefers hosts without an error, then the one with the lowest time.
        public TraceHost latestHostOf(TraceHop hop){
            // Stays null when the hop has no trace hosts.
            TraceHost latestHost = null;
            for(TraceHost host: hop.getTraceHosts()){
                if (latestHost == null || (host.getSuiteError() == null && latestHost.getSuiteError() != null) || host.getTimeMicros() < latestHost.getTimeMicros()) {
                    latestHost = host;
                }
            }
            return latestHost;
        }
        private JsonWriter newBuilder() {
            return new JsonWriter("RouteReport");
        }
    }

    public TraceRouteReport(RealtimeClock clock) {
        this.clock = clock;
    }

    public TraceRouteRecord addRoute(String host) {
        TraceRouteRecord route = new TraceRouteRecord(host);
        mRoutes.add(route);
        return route;
    }

    /**
     * reset runs first because it clears mSettings; the settings and the start reading are stored
     * after it.
     */
    public void start(TraceRouteOptions settings) {
        reset();
        mSettings = settings;
        mStartMicros = clock.getElapsedRealtime();
    }
    public void stop() {
        // Worked example: a start reading of 1,000,000 and a stop reading of 4,500,000 give
        // 3,500,000, which is then passed to every record.
        mElapsedMicros = clock.getElapsedRealtime() - mStartMicros;
        for(TraceRouteRecord record : mRoutes){
            record.markSucceeded(mElapsedMicros);
        }
    }

    public List<TraceRouteRecord> getRoutes()
    {
        return mRoutes;
    }

    /**
     * Returns null unless start has stored settings whose getEnabled is true. This includes calls
     * made before any start.
     */
    public JSONObject toJson() {
        JSONObject report = null;
        if (mSettings != null && mSettings.getEnabled()) {
            report = new JSONObject();
            JsonWriter builder = new JsonWriter("TraceRouteReportBuilder");
            builder.putIfNotNull(report, "timeout", mSettings.getTimeoutMillis());
            builder.putIfNotNull(
                    report,
                    "routes",
                    builder.toJsonArrayMapped(mRoutes, new Func1<JSONObject, TraceRouteRecord>() {
                        @Override
                        public JSONObject call(TraceRouteRecord foo) {
                            return foo.toJson();
                        }
                    })
            );
        }
        return report;
    }

    /**
     * mElapsedMicros is left as it was. The old list is replaced, not cleared, so a list returned
     * earlier by getRoutes keeps its records.
     */
    private void reset() {
        mSettings = null;
        mRoutes = new ArrayList<>();
        mStartMicros = 0;
    }
}
