/*
 * Runs traceroutes to a test server and to any extra hosts, one at a time, on the native command
 * loop supplied by the suite runner. start stores the options and target. It then runs routes at
 * once if the loop already exists, or starts the runner and waits for onEvent. Hosts wait in a
 * queue, and each route's callbacks pass through a TraceRouteListenerProxy. The proxy drops events
 * from routes that are no longer active and, when a route finishes, lets the next host start. A
 * preference flag stays true from a route's start until its first hop or finish, and
 * logAbandonedRoute reports it if it is still set.
 */
package com.dranenor.speedtestengine;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Request2;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.LoaderHolder;
import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.traceroute.TraceHop;
import com.dranenor.speedtest.traceroute.TraceRoute;
import com.dranenor.speedtest.traceroute.TraceRouteListener;
import com.dranenor.speedtest.traceroute.TraceRouteNative;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.server.TraceRouteReport;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TraceRouteManager implements Listener<LoaderHolder.LoopRequest>, TraceRouteController {

  /**
   * A true flag means a route began but reported no hop, completion or error before this call. The
   * device details are then logged once, and the flag is cleared so the same run is not reported
   * twice.
   */
  public static void logAbandonedRoute(Settings2 preferences) {
    if (preferences.getBoolean("tracerouteStarted", false)) {
      DevMetrics.logError(
          "Traceroute Abandoned!", Build.DEVICE,
          String.format("%s, %s, %s, %s, %s, %s",
              Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
              Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT)));
      preferences.putBoolean("tracerouteStarted", false);
    }
  }

  /** Hops a route goes out to at most: traceroute's usual limit of 30. */
  private static final int MAX_HOPS = 30;

  private final TraceRouteReport serverController;
  private final LoaderHolder.LoopRequest suiteRunner;
  private final AnalyticsTracker analytics;

  private TraceRouteOptions options;
  private ServerInfo target;
  private Settings2 preferences;
  private List<String> pendingHosts = new LinkedList<>();
  private TraceRoute activeRoute;
  /**
   * Passed to every listener proxy as its finished flag. It becomes true once any route reports a
   * hop, completion or error, and nothing here sets it back. From then on, neither setStartedFlag
   * nor the proxies write the preference.
   */
  private final AtomicBoolean stopped = new AtomicBoolean(false);

  public TraceRouteManager(LoaderHolder.LoopRequest suiteRunner, TraceRouteReport controller, AnalyticsTracker analytics, Settings2 prefs) {
    this.serverController = controller;
    this.suiteRunner = suiteRunner;
    this.analytics = analytics;
    this.preferences = prefs;
  }

  /**
   * Start route(s) to provided server using given options.
   *
   * This method will request the test engine to perform the test. The trace
   * route manager will automatically run the routes once it receives the engine.
   */
  @Override
  public void start(TraceRouteOptions options, ServerInfo target) {
    // Cancels any route still running from an earlier start before the new options take effect.
    reset();
    this.options = options;
    this.target = target;

    analytics.setAttribute(
        AnalyticsTracker.Attribute.TRACEROUTE_HOP_TIMEOUT,
        String.valueOf(options.getTimeoutMillis()));
    analytics.setAttribute(
        AnalyticsTracker.Attribute.TRACEROUTE_NUM_PINGS,
        String.valueOf(options.getPingCount()));

    // When the engine had to be started, runRoutes waits until onEvent.
    if (requestEngine()) {
      runRoutes();
    }
  }

  /**
   * Request the suite runner, reserving it if possible.
   * @return true if the engine's command loop is already available, false otherwise.
   */
  private boolean requestEngine() {
    // When idle, register for a callback and request the engine; runRoutes then runs from onEvent.
    if (suiteRunner.getState() == Request2.RequestState.Idle) {
      suiteRunner.setListener(this);
      suiteRunner.start();
    } else if (suiteRunner.getLoop() != null) {
      return true;
    }
    return false;
  }

  private void runRoutes() {
    // Disabled or cleared options make the run a no-op, including when onEvent arrives after stop.
    if (options == null || !options.getEnabled()) return;

    serverController.start(options);
    // The server's own host comes first, followed by the configured extra hosts in list order.
    pendingHosts = buildHostList(target);
    startNextRoute();
  }

  private void startNextRoute() {
    if (pendingHosts.isEmpty()) return;

    // Set before the route begins, so a route that never reports back is visible to a later
    // logAbandonedRoute call.
    setStartedFlag(true);

    String host = pendingHosts.remove(0);
    activeRoute = createRoute(host);
    // Results flow from the route to the proxy and then to the report's listener for this host,
    // and the proxy filters by identity against activeRoute.
    activeRoute.setListener(
        new TraceRouteListenerProxy(activeRoute, serverController.addRoute(host), preferences, stopped));
    activeRoute.begin();

    analytics.trackEvent(
        AnalyticsTracker.Event.BEGIN_TRACEROUTE,
        AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
            AnalyticsTracker.Attribute.TRACEROUTE_HOSTNAME, activeRoute.getHost()));
  }
  
  @Override
  public void stop() {
    // Acts only while enabled options are held, so a second stop, or a stop before start, does
    // nothing.
    if (options == null || !options.getEnabled()) return;
    options = null;
    target = null;
    serverController.stop();
    reset();
  }

  private List<String> buildHostList(ServerInfo target) {
    List<String> hosts = new LinkedList<>();
    String targetHost = resolveHostName(target);
    if (!TextUtils.isEmpty(targetHost)) {
      hosts.add(targetHost);
    }
    // Empty or null entries are skipped, so a blank extra host never produces a route.
    for (String host : options.getHosts()) {
      if (!TextUtils.isEmpty(host)) {
        hosts.add(host);
      }
    }
    return hosts;
  }

  private String resolveHostName(ServerInfo server) {
    // Prefers the host part of the TCP host string. If that does not parse, it falls back to the
    // host of the server URI, which may be null; buildHostList then filters it out.
    Pair parsed = ServerInfo.parseHost(server.getTcpHost());
    return parsed != null ? (String) parsed.first : Uri.parse(server.getUri()).getHost();
  }

  private void reset() {
    pendingHosts.clear();
    setStartedFlag(false);

    // activeRoute is cleared before cancel, so any callback that cancel triggers fails
    // isActiveRoute and is ignored rather than starting the next host.
    TraceRoute route = activeRoute;
    activeRoute = null;

    if (route != null) {
      route.cancel();
      analytics.trackEvent(
          AnalyticsTracker.Event.INCOMPLETE_TRACEROUTE,
          AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
              AnalyticsTracker.Attribute.TRACEROUTE_HOSTNAME, route.getHost()));
    }
  }

  @Unguarded
  protected TraceRoute getActiveRoute() {
    return activeRoute;
  }

  @Unguarded
  protected List<String> getPendingHosts() {
    // Returns a read-only view of the live queue, so it reflects later removals.
    return Collections.unmodifiableList(pendingHosts);
  }

  private void setStartedFlag(boolean startedFlag) {
    if (!stopped.get()) {
      preferences.putBoolean("tracerouteStarted", startedFlag);
    }
  }

  private TraceRoute createRoute(String host) {
    // Uses the suite runner's current command loop, the fixed hop limit and the configured ping
    // count.
    return createTraceRoute(suiteRunner.getLoop(), host, MAX_HOPS, options.getPingCount());
  }

  @Unguarded
  protected TraceRoute createTraceRoute(JniCommandLoop cmdLoop, String host, int numHops, int pingCount) {
    return new TraceRouteNative(host, numHops, pingCount, cmdLoop);
  }

  private boolean isActiveRoute(TraceRoute route) {
    return activeRoute == route;
  }

  /**
   * Only the active route can advance the queue; a finish from any other route is logged and
   * otherwise ignored. On completion the proxy passes a null error.
   */
  private void onRouteFinished(TraceRoute route, long latencyMillis, SuiteError error) {
    if (activeRoute != route) {
      DevMetrics.logError(new Exception("Not active trace to host"));
    } else {
      if (TraceRoute.ErrorCheck.isSuccessful(error)) {
        analytics.trackEvent(
            AnalyticsTracker.Event.COMPLETE_TRACEROUTE,
            AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                AnalyticsTracker.Attribute.TRACEROUTE_HOSTNAME, activeRoute.getHost(),
                AnalyticsTracker.Attribute.TRACEROUTE_LATENCY, String.valueOf(latencyMillis)));
      } else {
        analytics.trackEvent(
            AnalyticsTracker.Event.FAIL_TRACEROUTE,
            AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                AnalyticsTracker.Attribute.TRACEROUTE_HOSTNAME, activeRoute.getHost(),
                AnalyticsTracker.Attribute.TRACEROUTE_LATENCY, String.valueOf(latencyMillis),
                AnalyticsTracker.Attribute.ERROR_CODE, String.valueOf(error.getCode()),
                AnalyticsTracker.Attribute.MESSAGE, error.getMessage()));
      }

      // Cleared before startNextRoute, so the finished route no longer counts as active while the
      // next one is created.
      activeRoute = null;
      startNextRoute();
    }
  }

  @Override
  public void onEvent(LoaderHolder.LoopRequest suite) {
    // Unregistering first means that a later runner event does not run the routes again.
    suiteRunner.setListener(null);
    runRoutes();
  }

  /**
   * Wraps the report's listener for one route. Every callback is dropped unless this route is
   * still activeRoute, so late events from cancelled or finished routes never reach the report.
   */
  protected class TraceRouteListenerProxy implements TraceRouteListener {

    private final TraceRoute route;
    private final TraceRouteListener delegate;
    private final Settings2 preferences;
    private final AtomicBoolean finished;

    public TraceRouteListenerProxy(TraceRoute route, TraceRouteListener delegate, Settings2 prefs, AtomicBoolean finished) {
      this.route = route;
      this.delegate = delegate;
      this.preferences = prefs;
      this.finished = finished;
    }

    @Override
    public void onBegin(String hostname, String hostaddr) {
      if (isActiveRoute(route)) delegate.onBegin(hostname, hostaddr);
    }

    @Override
    public void onTraceHopCreated(TraceHop node) {
      if (isActiveRoute(route)) {
        clearStartedFlag();
        delegate.onTraceHopCreated(node);
      }
    }

    @Override
    public void onComplete(long traceTimeMillis) {
      if (isActiveRoute(route)) {
        clearStartedFlag();
        // onRouteFinished runs before the delegate is told, so the next host's route has already
        // begun when the delegate's onComplete is called.
        onRouteFinished(route, traceTimeMillis, null);
        delegate.onComplete(traceTimeMillis);
      }
    }

    @Override
    public void onError(long traceTimeMillis, SuiteError error) {
      if (isActiveRoute(route)) {
        clearStartedFlag();
        onRouteFinished(route, traceTimeMillis, error);
        delegate.onError(traceTimeMillis, error);
      }
    }

    /**
     * Writes false only once for all proxies that share the flag.
     */
    private void clearStartedFlag() {
      if (!finished.get()) {
        preferences.putBoolean("tracerouteStarted", false);
        finished.set(true);
      }
    }
  }

}
