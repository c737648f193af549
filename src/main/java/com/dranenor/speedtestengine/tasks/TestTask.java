package com.dranenor.speedtestengine.tasks;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.EngineListener;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SampleAverager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Base TestTask class. Provides the mechanism to create, manage, and
 * report progress for sets of TestWorkers.
 */
public abstract class TestTask {

	/**
	 * Default of ten seconds, used both for connecting and as the overall test timeout.
	 */
	private int timeoutMs = 10 * 1000;

	/**
	 * Written by fail and clearFailure but not read here; finish decides by the error value alone.
	 */
	private boolean succeeded = true;
	
	private TestError error = TestError.DEFAULT;

	private EngineListener callback = null;
	private URL url = null;
	protected List<TestWorker> workers = Collections.emptyList();
	private final ExecutorService executor;
	private final FlaggedSuiteConfig config;

	private volatile boolean finished = false;

	public TestTask(ExecutorService executor,
					FlaggedSuiteConfig config,
					EngineListener callback) {
		this.executor = executor;
		this.config = config;
		this.callback = callback;
	}

	/**
	 * @returns the timeout value to use for connecting to the server and also for the overall throughput test
	 */
	public int getTimeoutMs() {
		return timeoutMs;
	}

	/**
	 * This method should be invoked once only to start the task. 
	 */
	public void start(URL url) {
		// onStarted is reported before any worker is created or started.
		callback.onStarted();
		this.url = url;
		// Copied into a mutable list because workers are removed as they complete.
		workers = new ArrayList<>(createWorkers());
		startWorkers();
	}
	
	/**
	 * Start the workers. This should be called once only.
	 */
	private void startWorkers() {
		if (workers.size() > 0) {
			for (TestWorker worker: workers) {
				worker.execute(url);
			}
		} else {
			// With no workers nothing would ever call removeWorker, so the task finishes
			// immediately.
			finish();
		}
	}
	
	/**
	 * Create a worker for each connection.
	 * 
	 * @return the workers for the connections
	 */
	abstract protected List<TestWorker> createWorkers();
	
	/**
	 * @return the current workers. The primary use case of this
	 * is to provide them to a caller that will cancel them
	 * if desired.
	 */
	public List<TestWorker> getWorkers() {
		return workers;
	}

	/**
	 * Called by TestWorker when it is completed or otherwise cancelled. This
	 * should be done for every TestWorker instance created. If the removal of this
	 * worker removes the last remaining worker, then the test is finished.
	 * @param worker the worker to remove
	 */
	protected void removeWorker(TestWorker worker) {
		// Finishing on the last removal ties completion to every worker reporting a result or
		// cancellation.
		workers.remove(worker);
		if (workers.size() == 0) {
			finish();
		}
	}
	
	/**
	 * @return the executor service in which tasks can be run. 
	 */
	protected ExecutorService getExecutor() {
		return executor;
	}
	
	protected FlaggedSuiteConfig getConfig() {
		return config;
	}
	
	public void cancel(boolean mayInterruptIfRunning) {
		// Cancelling and finishing workers may result in the workers
		// array changing from under us. Therefore clone the collection before
		// iterating.
		List<TestWorker> workers = new ArrayList<>(getWorkers());
		for (TestWorker worker: workers) {
			worker.cancel(mayInterruptIfRunning);
		}
	}
	
	/**
	 * Report a status message to the EngineListener passed to the constructor.
	 * @param status
	 */
	protected void reportMessage(String status) {
		callback.onStatus(status);
	}
	
	protected void reportReading(Reading reading) {
		callback.onReading(reading);
	}
	

	/**
	 * Called when the task is finished. If there were no errors, reports
	 * the final reading value via <b>onReadingDone</b>. Otherwise, the <b>onError</b>
	 * callback is made. Calls after the first one have no effect.
	 */
	protected void finish() {
		
		// Guards against finishing twice, for example after a timeout followed by worker
		// cancellations.
		if (!finished) {
			finished = true;
			// Clearing the list makes later removals and progress reports from workers do nothing.
			workers.clear();
			
			Reading reading = buildReading();
			// Success is decided by identity with TestError.DEFAULT; any other error object
			// reports onError.
			if (error == TestError.DEFAULT) {
				callback.onReadingDone(reading);
			} else {
				callback.onError(error);
			}
		}
	}
	
	/**
	 * @return the current error; TestError.DEFAULT if there was none.
	 */
	public TestError getError() {
		return error;
	}
	
	/**
	 * Set the error, unless the task has already finished.
	 * @param error
	 */
	protected void setError(TestError error) {
		// Once finished, the error already reported is never replaced.
		if (!finished) {
			this.error = error;
		}
	}
	
	/**
	 * Sets the current failure state and error code, unless the
	 * task has already finished.
	 * 
	 * @param error the error code.
	 */
	protected void fail(TestError error) {
		if (!finished) {
			this.succeeded = false;
			setError(error);
		}
	}
	
	/**
	 * Clear the failure state.
	 * 
	 * This is typically done by TestWorker
	 * instances that are able to handle possible exceptions
	 * and continue to run to gather measurements.
	 */
	protected void clearFailure() {
		if (!finished) {
			this.succeeded = true;
		}
	}
	
	protected abstract Reading buildReading();
	
	/**
	 * Called from executing workers to signal to the task
	 * that some work has been done and that a progress update should be reported.
	 * 
	 * @param worker
	 */
	protected abstract void onWorkerProgress(TestWorker worker);
	
	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}
	
	/**
	 * A class representing a single worker for the test. Each 
	 * worker can be started once and should result in a final {@code SampleAverager}
	 * being produced.
	 */
	public abstract class TestWorker extends CompatTask<URL, Void, SampleAverager> 
		implements TaskListener<URL, Void, SampleAverager> {
		
		private boolean finished = false;
		private long startTime = 0;
		private SampleAverager result = null;
		private int index = 0;

		public TestWorker(ExecutorService executor, int index, SampleAverager result) {
			super(executor);
			this.index = index;
			this.result = result;
		}
		
		@Override
		public void execute(URL... params) {
			// The worker listens to its own callbacks, so its TaskListener methods receive the
			// AsyncTask events.
			setListener(this);
			super.execute(params);
		}
		
		@Override
		public void onCancelled2() {
			// Cancellation is always recorded as a failure before removal, so a cancelled worker
			// ends the task with an error unless the task has already finished.
			TestError error = new TestError(TestPhase.STANDBY, ErrorCode.TEST_CANCELLED);
			TestTask.this.fail(error);
			TestTask.this.removeWorker(this);
		}

		@Override
		public void onPreExecute2() {

		}

		@Override
		public void onResult(SampleAverager result) {
			TestTask.this.removeWorker(this);
		}

		@Override
		public void onProgress(Void... values) {
			TestTask.this.onWorkerProgress(this);
		}
			
		protected void setFinished(boolean finished) {
			this.finished = finished;
		}
		
		protected void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		
		public boolean isFinished() {
			return finished;
		}
		
		public SampleAverager getResult() {
			return result;
		}
		
		public long getStartTime() {
			return startTime;
		}
		
		public int getIndex() {
			return index;
		}
		
		protected URL appendTimestamp(URL url) {
			Uri.Builder builder = Uri.parse(url.toExternalForm()).buildUpon();
			
			// Adds an elapsed-realtime value as parameter "x" so each request URL differs.
			Uri uri = builder.appendQueryParameter("x", String.valueOf(SystemClock.elapsedRealtime())).build();
			try {
				url = new URL(uri.toString());
			} catch (MalformedURLException e) {
				// On failure the unmodified URL is returned.
				Log.e(getTag(), "Failed to create url, falling back on original", e);
			}
			return url;
		}
		
		protected abstract String getTag();
	}
	
	protected static String readHeaders(URLConnection connection) {
		String headers = null;
		
		try {
			Map<String,List<String>> map = connection.getHeaderFields();
			Iterator<String> iter = map.keySet().iterator();
			
			StringBuilder builder = new StringBuilder();
			
			while (iter.hasNext()) {
				String key = iter.next();
				List<String> values = map.get(key);
	
				StringBuilder row = new StringBuilder();
	
				for (String value: values) {
					// Null-keyed entries (such as the status line) are written without a key
					// prefix.
					if (key != null) {
						row.append(key + ": ");
					}
					row.append(value);
					row.append("");
				}
	
				builder.append(row.toString() + "\n");
			}

			headers = builder.toString();
		} catch (Exception err) {
			// Any failure is logged and null is returned, so callers must handle null.
			NetworkLocationManager.getInstance().getDelegates().errorWithCause("TestTask", "Error reporting Http headers", err);
		}
		
		return headers;
	}
}
