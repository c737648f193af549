/*
 * Single-use latency measurement against one server, reporting a reading or an exception to its
 * listener.
 */
package com.dranenor.speedtestengine;

import com.dranenor.speedtest.suite.Reading;

public interface LatencyChecker {
  interface Listener {
    void onSuccess(Reading reading);
    void onError(Exception ex);
  }
  void setListener(Listener listener);
  void start(final ServerInfo server);
}
