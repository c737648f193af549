// Stand-in for the app's servers, on 127.0.0.1: the config reply (with its ad settings), a test
// server (latency.txt, the download file, the upload POSTs), the result POST (answers a new id), the
// extended report POST, the report upload (decodes the batch, answers the guids it received) and the
// opt-out tracker's beacons and device check. It paces transfers and counts the bytes and time it
// saw, so a test can compare the
// engine's numbers with its own. Start it from a test (new StandInServer(0)) or with main([port]).
package com.dranenor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.dranenor.speedtestengine.GzipXorCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer implements HttpHandler {
    /** Bytes per second on each connection, both ways, so a transfer lasts long enough to time. */
    public static final int RATE = 4000000;
    /** Size of random4000x4000.jpg. */
    public static final int FILE_SIZE = 4000 * 4000;

    /** Bytes and time the server saw on one kind of transfer. */
    public static class Transfer {
        private long bytes, first = Long.MAX_VALUE, last;

        synchronized void begin() {
            first = Math.min(first, System.nanoTime());
        }

        synchronized void add(int n) {
            bytes += n;
            last = System.nanoTime();
        }

        public synchronized long bytes() {
            return bytes;
        }

        /** Bytes per second from the first request to the last byte. */
        public synchronized long bytesPerSecond() {
            return last > first ? bytes * 1000000000L / (last - first) : 0;
        }
    }

    public final Transfer download = new Transfer();
    public final Transfer upload = new Transfer();
    public final AtomicInteger latencyRequests = new AtomicInteger();
    public final AtomicInteger uploadRequests = new AtomicInteger();
    public final AtomicInteger extendedReports = new AtomicInteger();
    /** The opt-out tracker's beacons (action=start, action=end: the last one's query kept) and device checks. */
    public final AtomicInteger startBeacons = new AtomicInteger();
    public final AtomicInteger endBeacons = new AtomicInteger();
    public volatile Map<String, String> lastEndBeacon;
    public final AtomicInteger deviceChecks = new AtomicInteger();
    /** The last result id handed out (0: none yet) and the form of that result POST. */
    public final AtomicLong resultId = new AtomicLong();
    public volatile Map<String, String> lastResult;
    /** Whether the config reply lists servers. */
    public volatile boolean withServers = true;
    /** What the client element announces: a newer version, a one-time message and its date (null: left out). */
    public volatile String latestVersion, message, messageDate;
    /** The config's privacy reminder interval in days (null: left out). */
    public volatile Integer privacyRemindFrequency;
    /** Whether the coverage element marks this device compatible with the coverage map. */
    public volatile boolean coverageCompatible = true;
    /** Whether the config is answered (else an error status). */
    public volatile boolean withConfig = true;
    /** The reports received at the report endpoint, decoded. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final byte[] chunk = new byte[16384];

    public StandInServer(int port) throws IOException {
        new Random().nextBytes(chunk);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/api/android/config.php")) {
                reply(ex, withConfig ? 200 : 500, withConfig ? config(ex) : "");
            } else if (path.equals("/api/reports")) {
                reply(ex, 200, reports(ex));
            } else if (path.equals("/api/android.php")) {
                lastResult = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                reply(ex, 200, String.valueOf(resultId.incrementAndGet()));
            } else if (path.equals("/api/extended")) {
                readAll(ex.getRequestBody());
                extendedReports.incrementAndGet();
                reply(ex, 200, "OK");
            } else if (path.startsWith("/n/")) {
                Map<String, String> query = form(ex.getRequestURI().getRawQuery());
                if ("start".equals(query.get("action"))) {
                    startBeacons.incrementAndGet();
                } else if ("end".equals(query.get("action"))) {
                    lastEndBeacon = query;
                    endBeacons.incrementAndGet();
                }
                reply(ex, 200, "");
            } else if (path.equals("/mobile_check")) {
                // No opt-out on record: the tracker reads the empty object as enabled.
                deviceChecks.incrementAndGet();
                reply(ex, 200, "{}");
            } else if (path.endsWith("/latency.txt")) {
                latencyRequests.incrementAndGet();
                reply(ex, 200, "test=test");
            } else if (path.endsWith("/random4000x4000.jpg")) {
                sendFile(ex);
            } else if (path.endsWith("/upload.php") && ex.getRequestMethod().equals("POST")) {
                receive(ex);
            } else {
                reply(ex, 404, "");
            }
        } catch (IOException | JSONException e) {
            // the client closed the connection, or sent a report batch that doesn't decode
        } finally {
            ex.close();
        }
    }

    private String config(HttpExchange ex) {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String base = baseUrl();
        StringBuilder xml = new StringBuilder("<settings>")
                .append("<client ip=\"").append(ex.getRemoteAddress().getAddress().getHostAddress())
                .append("\" lat=\"").append(query.getOrDefault("lat", "0"))
                .append("\" lon=\"").append(query.getOrDefault("lon", "0")).append("\" usemiles=\"0\"")
                .append(attribute("latestver", latestVersion)).append(attribute("msg", message))
                .append(attribute("msgdate", messageDate)).append("/>")
                .append("<config").append(attribute("privacyRemindFrequency", privacyRemindFrequency))
                .append(" pingCountV2=\"5\" pingClosestSampleCount=\"3\" pingClosestCount=\"2\"")
                .append(" downloadThreadCount=\"2\" uploadThreadCount=\"2\" downloadDuration=\"2\" uploadDuration=\"2\"")
                .append(" downloadMaxBytesPerConnection=\"6000000\" uploadMaxBytesPerConnection=\"6000000\"")
                .append(" pingCountV3=\"5\" pingClosestSampleCountV3=\"3\" downloadThreadCountV3=\"2\" uploadThreadCountV3=\"2\"")
                .append(" downloadDurationV3=\"2\" uploadDurationV3=\"2\" downloadMaxBytesPerConnectionV3=\"6000000\"")
                .append(" uploadMaxBytesPerConnectionV3=\"6000000\" useLegacyAlgo=\"false\" useRandomURL=\"true\"")
                .append(" useSession=\"true\" monotonicClock=\"true\" emUrl=\"").append(base).append("/api/extended\">")
                .append("<tr enabled=\"true\" hopTimeout=\"1000\" pingsPerHop=\"1\"><endpoints>")
                .append("<endpoint host=\"localhost\"/></endpoints></tr>")
                .append("<pf endpoint=\"").append(base).append("/api/reports\" sendExtendedReports=\"true\"/>")
                .append("<coverage deviceCompatible=\"").append(coverageCompatible)
                .append("\" maxCarrierDisplayCount=\"5\" mapUrlSubdomain=\"standin\"/></config>")
                .append("<carriers><carrier mcc=\"001\" mnc=\"01\" id=\"1\" name=\"Stand-in Mobile\"/></carriers><servers>");
        if (withServers) {
            // Server 2 has a rank of 100 (sponsor_adj, more than the pings here vary): the choice by latency less rank picks it.
            for (int i = 1; i <= 2; i++) {
                xml.append("<server id=\"").append(i).append("\" url=\"").append(base).append("/s").append(i)
                        .append("/upload.php\" lat=\"0\" lon=\"0\" name=\"Stand-in ").append(i)
                        .append("\" sponsor=\"Local\" sponsor_adj=\"").append((i - 1) * 100).append("\"/>");
            }
        }
        return xml.append("</servers><ad dfpBannerId=\"/1234/standin/banner\" networks=\"im,pn,xx,dfp\" perSession=\"3\">")
                .append("<targeting name=\"stSite\" value=\"standin\"/></ad></settings>").toString();
    }

    private static String attribute(String name, Object value) {
        return value == null ? "" : " " + name + "=\"" + value + "\"";
    }

    /** Decodes a report batch as the app encodes it and answers the guids it holds. */
    private String reports(HttpExchange ex) throws IOException, JSONException {
        byte[] key = HexFormat.of().parseHex(ex.getRequestHeaders().getFirst("X-Cache-Id"));
        JSONArray batch = new JSONArray(new GzipXorCodec().decode(key,
                new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        JSONArray guids = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            reports.add(batch.getJSONObject(i));
            guids.put(new JSONObject().put("guid", batch.getJSONObject(i).getString("guid")));
        }
        return guids.toString();
    }

    private void sendFile(HttpExchange ex) throws IOException {
        download.begin();
        ex.sendResponseHeaders(200, FILE_SIZE);
        OutputStream out = ex.getResponseBody();
        long start = System.nanoTime();
        for (int sent = 0; sent < FILE_SIZE; ) {
            int n = Math.min(chunk.length, FILE_SIZE - sent);
            out.write(chunk, 0, n);
            out.flush();
            download.add(n);
            sent += n;
            pace(start, sent);
        }
    }

    private void receive(HttpExchange ex) throws IOException {
        upload.begin();
        InputStream in = ex.getRequestBody();
        long start = System.nanoTime();
        byte[] buffer = new byte[chunk.length];
        int received = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            upload.add(n);
            received += n;
            pace(start, received);
        }
        uploadRequests.incrementAndGet();
        ex.getResponseHeaders().set("Connection", "keep-alive");
        reply(ex, 200, "OK");
    }

    /** Sleeps until `bytes` are due at RATE since `start`. */
    private static void pace(long start, long bytes) {
        long ahead = bytes * 1000L / RATE - (System.nanoTime() - start) / 1000000;
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
