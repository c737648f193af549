/*
 * Runs connectionCount workers against one URL and feeds each worker's progress into a
 * subclass-chosen TransferMeter. Readings and status messages go to the listener. start() starts
 * the meter, then the workers, then posts a timeout that ends the task and cancels any workers
 * still listed.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.EngineListener;
import com.dranenor.speedtestengine.ThroughputAverager;
import com.dranenor.framework.TaskExecutor;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base implementation for throughput tasks. Provides common means
 * to start/stop workers and handle meter callbacks. This class also takes
 * care of the meter-related initialization which typically depends 
 * on the type of test (download/upload).
 */
public abstract class TransferTask extends TestTask {
	
	/**
	 * Resources shared between Transfer workers.
	 */
	private final AtomicReference<String> lastMessage = new AtomicReference<>();

	/**
	 * Schedules the timeout task.
	 */
	private final TaskExecutor scheduler;
	
	private Runnable timeoutTask;
	
	protected final int connectionCount;
	
	protected TransferMeter meter;

	public TransferTask(ExecutorService executor, TaskExecutor scheduler, FlaggedSuiteConfig config,
						EngineListener callback, int connectionCount) {
		super(executor, config, callback);
		
		this.connectionCount = connectionCount;
		
		this.scheduler = scheduler;
		// Runs during construction, so createMeter can use connectionCount and the config but not
		// subclass fields.
		this.meter = createMeter(config);
	}
	
	protected abstract TransferMeter createMeter(FlaggedSuiteConfig config);
	
	@Override
	protected List<TestWorker> createWorkers() {
		List<TestWorker> workers = new LinkedList<>();
		for (int x = 0; x < connectionCount; ++x) {
			workers.add(createWorker(x));
		}
		return workers;
	}

	protected abstract TransferWorker createWorker(int x);
	
	@Override
	public void start(URL url) {	
		meter.start();
		
		super.start(url);
		
		// finish() nulls timeoutTask, so a timeout that fires after finishing no longer matches
		// and does nothing.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				// Only act if this is still the pending timeout (cleared on finish)
				if (this == timeoutTask) {
					onTimeout();
				}
			}};
			
		scheduler.postDelayed(timeoutTask, getTimeoutMs());
	}
	
	@Override
	protected void onWorkerProgress(TestWorker worker) {
		// Progress from workers already removed, or cleared by finish(), is dropped.
		if (workers.contains(worker)) {
			ThroughputAverager workerResult = (ThroughputAverager)worker.getResult();
			Reading reading = meter.recordSample(worker.getIndex(), workerResult.getAverage(), workerResult.sumValues(), lastMessage);
			// The meter may leave a status message in lastMessage; getAndSet(null) reports it
			// once.
			String message = lastMessage.getAndSet(null);
			if (message != null) {
				reportMessage(message);
			}
			reportReading(reading);
		}
	}

	@Override
	protected Reading buildReading() {
		return meter.finish();
	}
	
	private void onTimeout() {
		// The list is copied because finish() clears it. Finishing first means the final reading
		// is reported, and the fail and removeWorker calls from the cancelled workers no longer
		// change the result.
		List<TestWorker> workers = new LinkedList<>(this.workers);
		finish();
		for (TestWorker worker: workers) {
			worker.cancel(true);
		}
	}
	
	@Override
	protected void finish() {
		timeoutTask = null;
		super.finish();
	}

	protected abstract class TransferWorker extends TestWorker {

		public TransferWorker(ExecutorService executor, 
			FlaggedSuiteConfig config,
			int index, 
			ThroughputAverager result) {
			super(executor, index, result);
		}
	}
}
