/*
 * Measures server latency over HTTP. A LatencyPingTask fetches latency.txt next to the server URI
 * and reports back through the EngineListener callbacks. Only completion and error matter: the
 * first of onReadingDone or a failure is delivered to the LatencyChecker listener. Clearing the
 * listener makes that delivery happen at most once.
 */
package com.dranenor.speedtestengine;

import android.util.Log;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtestengine.tasks.LatencyPingTask;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;

public class HttpLatencyChecker implements LatencyChecker, EngineListener {
  private Listener listener;
  private boolean started = false;
  private ExecutorService executor;
  private FlaggedSuiteConfig config;

  public HttpLatencyChecker(final ExecutorService executor, final FlaggedSuiteConfig config) {
    this.executor = executor;
    this.config = config;
  }

  @Override
  public void setListener(Listener l) {
    this.listener = l;
  }

  @Override
  public void start(final ServerInfo server) {
    // Single use, so a second start throws even if the first finished.
    if (started) {
      throw new IllegalStateException("Already run");
    }
    started = true;
    try {
      LatencyPingTask pingTask =
          new LatencyPingTask(executor, config, this);
      // Connect and read each time out after 1000 ms.
      pingTask.setConnectTimeout(1000);
      pingTask.setReadTimeout(1000);

      pingTask.setSampleCount(config.getSelectServerLatencySampleCount());
      URI baseUri = URI.create(server.getUri());
      URL url = baseUri.resolve("latency.txt").toURL();
      Log.d("ServerLatencyCheckerV2",
            String.format("Preparing Latency Test. Url: %s", url.toString()));

      pingTask.start(url);
    } catch (Exception ex) {
      Log.e("ServerLatencyCheckerV2", "Error pinging closest servers", ex);
      fail(ex);
    }
  }

  /**
   * Reads and clears the listener before calling it, so only the first success or failure reaches
   * it.
   */
  private void fail(Exception ex) {
    Listener l = listener;
    listener = null;
    if (l != null) {
      l.onError(ex);
    }
  }

  @Override
  public void onStarted() {

  }

  @Override
  public void onReading(Reading reading) {

  }

  @Override
  public void onReadingDone(Reading reading) {
    Listener l = listener;
    listener = null;
    if (l != null) {
      l.onSuccess(reading);
    }
  }

  @Override
  public void onStatus(String status) {

  }

  @Override
  public void onError(TestError error) {
    // A null error still reports, as onError(null).
    fail(error == null ? null : error.getException());
  }
}
