/*
 * Merges samples from all connections into one ThroughputAverager sized for the connection count;
 * each Reading is built from its average, last estimate, summed values and milliseconds since
 * start().
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.ThroughputAverager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Legacy transfer calculation. Uses samples reported from all of the
 * connections to compute the throughput in real-time.
 * 
 * @see ThroughputAverager
 * @see ThroughputMeter
 */
public class LegacyTransferMeter implements TransferMeter {

	private final ThroughputAverager averager;
	private long startTime;
	
	public LegacyTransferMeter(Stage stage, int connectionCount) {
		averager = new ThroughputAverager(stage, connectionCount);
	}

	@Override
	public void start() {
		startTime = System.currentTimeMillis();
	}

	@Override
	public Reading recordSample(int connectionIndex, float average, int totalBytes, AtomicReference<String> message) {
		averager.addSample(connectionIndex, average, totalBytes);
		return buildReading(averager);
	}

	private Reading buildReading(ThroughputAverager averager) {
		// Elapsed time uses the wall clock, the same clock start() records.
		long time = System.currentTimeMillis() - startTime;
		return Reading.createTransferNoAvg(averager.getAverage(), averager.getLastEstimate(), averager.sumValues(), time);
	}
	
	@Override
	public Reading finish() {
		// Only the final reading carries the averager's samples; the readings returned by
		// recordSample don't.
		Reading reading = buildReading(averager);
		reading.setSamples(averager.getSamples());
		return reading;
	}
}
