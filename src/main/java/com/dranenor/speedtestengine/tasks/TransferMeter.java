package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtest.suite.Reading;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Class used by TransferTask instances to encapsulate how intermediate
 * results are combined and reported.
 * 
 * @see TransferTask
 */
public interface TransferMeter {

	/**
	 * Called just before starting the transfer
	 */
	void start();
	
	/**
	 * Called when new transfer data is available to report a new
	 * reading.
	 * 
	 * @param connectionIndex zero-based index of the connection (instance of TestWorker) 
	 *   that has provided new data.
	 * @param average ThroughputAverager.getAverage()
	 * @param totalBytes ThroughputAverager.sumValues() 
	 * @param message holder for a status message that will be reported.
	 * @return latest intermediate reading based on available data.
	 */
	Reading recordSample(int connectionIndex, float average, int totalBytes, AtomicReference<String> message);
	
	/**
	 * @return the final reading to be reported.
	 */
	Reading finish();
}
