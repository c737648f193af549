package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ThroughputCalculator;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Throughput calculator
 * 
 * @see ThroughputCalculator
 */
public class ThroughputMeter implements TransferMeter {
	
	/**
	 * Last cumulative byte count per connection, used to turn totals into increments.
	 */
	private final long[] previousBytes;
	private final ThroughputCalculator calculator;

	public ThroughputMeter(long maxBytes, int maxDurationSeconds, int connectionCount, boolean useMonotonicClock) {
		previousBytes = new long[connectionCount];
		calculator = new ThroughputCalculator(maxBytes, maxDurationSeconds, connectionCount, useMonotonicClock);
	}
	
	@Override
	public void start() {
		// unused
	}
	
	/**
	 * Compute the number of incremented bytes received from the
	 * given connection. Feed the number of incremented bytes to the
	 * calculator so that it can compute total bytes transferred.
	 */
	@Override
	public Reading recordSample(int connectionIndex, float average, int totalBytes, AtomicReference<String> message) {
		// Example: totals of 1000 then 2500 from one connection give increments of 1000 and 1500;
		// connectionIndex must be below connectionCount.
		long increment = totalBytes - previousBytes[connectionIndex];
		previousBytes[connectionIndex] = totalBytes;
		calculator.recordProgress(increment, message);
		return calculator.getReading();
	}

	@Override
	public Reading finish() {
		// The calculator is finalized before the last reading is taken, so that reading reflects
		// the final result.
		calculator.finalizeResult();
		return calculator.getReading();
	}

}
