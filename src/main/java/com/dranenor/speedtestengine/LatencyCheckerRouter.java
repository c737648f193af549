/*
 * Picks a latency checker for a server and hides fallback from the caller. TCP is used when the
 * server has a TCP host and TCP has not already failed; otherwise HTTP is used. A TCP failure is
 * swallowed and a fresh HTTP checker is launched. After a success that followed such a fallback,
 * the server's TCP host is cleared. Only the RouterListener of the current checker may report, so
 * late callbacks from a replaced checker are ignored.
 */
package com.dranenor.speedtestengine;

import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtest.v3suite.SuiteConfigV3;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.concurrent.ExecutorService;

public class LatencyCheckerRouter implements LatencyChecker {

  private final ExecutorService executor;
  private final JniCommandLoop commandLoop;
  private final TestSessionConfig config;
  private Listener listener;
  private ServerInfo server;
  /**
   * Set once TCP fails, which forces every later launch to HTTP, so at most two checkers run per
   * start.
   */
  private boolean tcpFailed = false;
  /**
   * Protocol of the checker launched last; RouterListener reads it to decide between fallback and
   * reporting.
   */
  private TestResult.Protocol protocol = TestResult.Protocol.Http;

  private boolean started = false;
  private Listener activeListener;

  public LatencyCheckerRouter(final ExecutorService executor,
                              final JniCommandLoop commandLoop,
                              final TestSessionConfig config) {
    this.executor = executor;
    this.commandLoop = commandLoop;
    this.config = config;
  }

  @Override
  public void setListener(final Listener l) {
    this.listener = l;
  }

  @Override
  public void start(final ServerInfo server) {
    // Single use, like the checkers it wraps.
    if (started) {
      throw new IllegalStateException("Already run");
    }
    started = true;
    this.server = server;
    launchChecker();
  }

  private void launchChecker() {
    // Route checker and get protocol type
    LatencyChecker rawc;
    String tcpHost = this.server.getTcpHost();
    boolean useTcp = !tcpFailed && tcpHost != null;
    TestResult.Protocol protocol;
    if (useTcp) {
      protocol = TestResult.Protocol.Tcp;
      rawc =
          createTcpChecker(commandLoop, config.getSuiteConfig());
    } else {
      protocol = TestResult.Protocol.Http;
      rawc = createHttpChecker(executor, this.config.getV2Config());
    }
    this.protocol = protocol;

    RouterListener routerListener = new RouterListener(rawc);
    // Assigned before start because a checker may call back synchronously from start, as the setup
    // catch blocks do.
    activeListener = routerListener;

    rawc.setListener(routerListener);
    rawc.start(this.server);
  }

  /**
   * Protected factories let a subclass supply other checkers.
   */
  protected LatencyChecker createTcpChecker(final JniCommandLoop commandLoop,
                                            final SuiteConfigV3 suiteConfig) {
    return new TcpLatencyChecker(commandLoop, suiteConfig);
  }

  protected LatencyChecker createHttpChecker(final ExecutorService executor,
                                             final FlaggedSuiteConfig suiteConfig) {
    return new HttpLatencyChecker(executor, suiteConfig);
  }

  private class RouterListener
      implements Listener {
    private final LatencyChecker checker;

    private RouterListener(LatencyChecker checker) {
      this.checker = checker;
    }

    @Override
    public void onError(Exception ex) {
      // Drops callbacks from a superseded checker or a second callback from the current one.
      if (activeListener != this) {
        return;
      }
      activeListener = null;

      // A TCP failure is not passed on: the HTTP retry decides the outcome. An HTTP failure
      // reaches the caller.
      if (protocol == TestResult.Protocol.Tcp) {
        tcpFailed = true;
        launchChecker();
      } else if (listener != null) {
        listener.onError(ex);
      }
    }

    @Override
    public void onSuccess(Reading reading) {
      if (activeListener != this) {
        return;
      }
      activeListener = null;

      // This changes the shared ServerInfo, so later uses of the same server skip TCP.
      if (tcpFailed) {
        // TCP latency check failed, clear TCP host
        server.setTcpHost(null);
      }
      if (listener != null) {
        listener.onSuccess(reading);
      }
    }
  }
}
