/*
 * Measures HTTP round-trip latency. The single PingWorker records each timed request into the
 * shared LatencyStats and into the lastLatency and done fields. onWorkerProgress turns those
 * fields into a progress fraction, and buildReading reports the minimum and jitter when the task
 * ends. The worker reads sampleCount and the timeouts anew on each loop pass.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.EngineListener;
import com.dranenor.speedtestengine.LatencyStats;
import com.dranenor.speedtestengine.SampleAverager;
import com.dranenor.speedtestengine.Stage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Latency task: one worker GETs the URL (latency.txt) sampleCount times, one request after
 * another, and times each round trip. Progress carries the latest round trip; the final reading
 * carries the minimum and the jitter of all of them.
 */
public class LatencyPingTask extends TestTask {

	/**
	 * Defaults are a single sample and 10,000 ms connect and read timeouts.
	 */
	private int sampleCount = 1;
	private int connectTimeout = 10 * 1000;
	private int readTimeout = 10 * 1000;
	private final LatencyStats stats = new LatencyStats(Stage.Latency);
	/**
	 * Written by the background worker. volatile makes a reader on another thread see the latest
	 * value.
	 */
	private volatile int lastLatency = Reading.UNDEFINED;
	private volatile int done = 0;

	public LatencyPingTask(ExecutorService executor, FlaggedSuiteConfig config, EngineListener callback) {
		super(executor, config, callback);
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	@Override
	protected List<TestWorker> createWorkers() {
		return Collections.<TestWorker>singletonList(new PingWorker());
	}

	@Override
	protected Reading buildReading() {
		return Reading.createLatencyWithJitter(1f, stats.getMin(), stats.getJitter());
	}

	@Override
	protected void onWorkerProgress(TestWorker worker) {
		// The fraction is completed samples over planned samples. For example, 3 of 10 gives 0.3.
		reportReading(Reading.createLatency((float) done / sampleCount, lastLatency));
	}

	protected class PingWorker extends TestWorker {

		public PingWorker() {
			super(getExecutor(), 0, stats);
		}

		@Override
		public SampleAverager runInBackground(URL... params) {
			byte[] buffer = new byte[1024];
			try {
				// Cancellation is checked before each request, so a cancel takes effect once the
				// current request finishes.
				for (int i = 0; i < sampleCount && !isCancelled(); i++) {
					// The clock starts before openConnection, so each sample covers connecting,
					// headers and the full body read.
					long start = System.nanoTime();
					HttpURLConnection connection = (HttpURLConnection) params[0].openConnection();
					// Turning off caches makes every sample reach the server instead of a cached
					// reply.
					connection.setUseCaches(false);
					connection.setConnectTimeout(connectTimeout);
					connection.setReadTimeout(readTimeout);
					InputStream in = connection.getInputStream();
					// Draining the body to the end makes the timing cover the whole reply, not
					// just its first bytes.
					while (in.read(buffer) != -1) {
					}
					in.close();
					// Whole milliseconds, rounded up: a reply under 1 ms counts as 1 ms.
					lastLatency = (int) Math.ceil((System.nanoTime() - start) / 1e6);
					stats.addValue(lastLatency);
					// Set before progress is published, so the reported fraction counts this
					// sample.
					done = i + 1;
					publishProgress2();
				}
			} catch (Exception err) {
				TestError error = new TestError(TestPhase.LATENCY, ErrorCode.TEST_RUN_IO);
				error.setException(err);
				fail(error);
			}
			return stats;
		}

		@Override
		protected String getTag() {
			return "LatencyPingTask";
		}
	}
}
