/*
 * Measures latency over TCP by running SuiteRunner2's latency runner against the server's TCP
 * host. The runner is driven through the JniCommandLoop, and its callbacks are posted via a
 * Handler-based executor. Of the runner's callbacks, only test completion and test failure are
 * acted on. The first of these goes to the listener, which is then cleared so nothing more is
 * reported.
 */
package com.dranenor.speedtestengine;

import android.os.Handler;
import android.util.Log;

import com.dranenor.error.TestError;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtest.v3suite.SuiteConfigV3;

public class TcpLatencyChecker implements LatencyChecker,
    SuiteRunner.SuiteRunnerListener {

  private final SuiteConfigV3 config;
  private final TaskExecutor handler;
  private final JniCommandLoop commandLoop;
  private Listener listener;
  private SuiteRunner2 runner;
  private boolean started = false;

  public TcpLatencyChecker(final JniCommandLoop commandLoop,
                           SuiteConfigV3 config) {
    this.commandLoop = commandLoop;
    this.config = config;
    // new Handler() binds to the constructing thread's Looper, so construct this on a thread that
    // has one.
    this.handler = new HandlerTaskExecutor(new Handler());
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void start(final ServerInfo server) {
    // Single use; a second start throws.
    if (started) {
      throw new IllegalStateException("Already run");
    }
    started = true;
    try {
      // Expects a non-null TCP host; LatencyCheckerRouter only picks this checker when one is set.
      runner = createChecker(server.getTcpHost());
      runner.setListener(this);

      Log.d("ServerLatencyCheckerV3",
            String.format("Preparing Latency Test. Uri: %s",
                          server.getTcpHost()));

      runner.nextTest();
    } catch (Exception ex) {
      Log.e("ServerLatencyCheckerV3", "Error pinging closest servers", ex);
      fail(ex);
    }
  }

  /**
   * Clears the listener before calling it, so only one outcome is reported.
   */
  private void fail(Exception ex) {
    Listener l = listener;
    listener = null;
    if (l != null) {
      l.onError(ex);
    }
  }

  /**
   * Protected so a subclass can supply a different runner.
   */
  protected SuiteRunner2 createChecker(final String tcpHost) {
    return SuiteRunner2.createLatencyRunner(this.handler, this.commandLoop,
                                            this.config, tcpHost);
  }

  @Override
  public void onTestStarted(Stage stage) {

  }

  @Override
  public void onTestProgress(Stage stage, Reading reading) {

  }

  @Override
  public void onTestCompleted(Stage stage, Reading reading) {
    // The first completed test's reading is the result; later completions find no listener.
    Listener listener = this.listener;
    this.listener = null;
    if (listener != null) {
      listener.onSuccess(reading);
    }
  }

  @Override
  public void onTestFailed(Stage stage, TestError error) {
    // A null error becomes onError(null), which LatencyCheckerRouter treats like any other TCP
    // failure and falls back to HTTP.
    fail(error == null ? null : error.getException());
  }

  @Override
  public void onTestNotice(Stage stage, String notice) {

  }

  @Override
  public void onDeviceInfo(Stage stage, String desc, DeviceIpInfo info) {

  }

  @Override
  public void onSuiteFinished() {

  }
}
