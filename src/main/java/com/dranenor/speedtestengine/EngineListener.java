/*
 * Callback contract through which a speed test engine reports its start, errors, status messages
 * and readings.
 */
package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.Reading;

public interface EngineListener {

  void onError(TestError error);

  void onStarted();

  void onReading(Reading reading);

  void onReadingDone(Reading reading);

  void onStatus(String msg);

}
