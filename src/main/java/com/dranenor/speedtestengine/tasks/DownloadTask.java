package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtestengine.EngineListener;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SampleAverager;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.ThroughputAverager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Task implementation for downloading data. Each TestWorker instance uses
 * a ThroughputAverager into which the results are placed such that a smoothed
 * throughput reading can be computed.
 */
public class DownloadTask extends TransferTask {
	
	protected static final TestPhase downloadError = TestPhase.DOWNLOAD;
	
	public DownloadTask(ExecutorService executor, TaskExecutor scheduler, FlaggedSuiteConfig config,
						EngineListener callback, int connectionCount) {
		super(executor, scheduler, config, callback, connectionCount);
	}

	@Override
	protected TransferWorker createWorker(int x) {
		ThroughputAverager result = new ThroughputAverager(Stage.Download);
		return new DownloadWorker(getExecutor(), getConfig(), x, result);
	}
	
	/**
	 * The maximum number of bytes downloaded per connection.
	 */
	public int getMaxBytesPerConnection() {
		return getConfig().getDownloadMaxBytesPerConnection();
	}

	@Override
	protected TransferMeter createMeter(FlaggedSuiteConfig config) {
		return config.isUseLegacyAlgorithm() ? 
				new LegacyTransferMeter(Stage.Download, connectionCount)
				: new ThroughputMeter(getMaxBytesPerConnection(), config.getDownloadMaxDurationSeconds(),
						connectionCount, config.isUseMonotonicClock());
	}

	protected class DownloadWorker extends TransferWorker {

		private int connectTimeout = 10 * 1000;

		public DownloadWorker(ExecutorService executor, 
			FlaggedSuiteConfig config,
			int index, 
			ThroughputAverager result) {
			super(executor, config, index, result);
			// Both the connect and read timeouts come from the task timeout.
			this.connectTimeout = getTimeoutMs();
		}
		
		@Override
		public SampleAverager runInBackground(URL... params) {
			ThroughputAverager result = (ThroughputAverager)getResult();
			
			URL url = params[0];
			url = (getConfig().isEnabled()) ? appendTimestamp(url) : url;
			
			try {
				// The task error starts as TestError.DEFAULT and is shared by all workers of the
				// task, so it is not reset here and an earlier failure is kept.
				setStartTime(SystemClock.uptimeMillis());
				transfer(url, result);
			} catch (Exception err) {
				// This should never be hit as errors should be caught from
				// within transfer. Therefore if we got here, it must
				// be a bug.
				NetworkLocationManager.getInstance().getDelegates().errorWithCause("DownloadTestTask", "Failed", err);
				
				TestError error = new TestError(downloadError, ErrorCode.TEST_RUN);
				error.setException(err);
				setError(error);
			}
			
			// if there was no failure
			if (getError() == TestError.DEFAULT) {
				result.setEnabled(true);
				clearFailure();
			} else {
				result.setEnabled(false);
				fail(getError());
			}
			
			setFinished(true);
			return result;
		}
		
		protected void transfer(URL url, ThroughputAverager result) {
			String headers = null;
			
			try {
				// 256 KiB buffer
				byte[] buffer = new byte[1024 * 256];

				URLConnection connection = url.openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(connectTimeout);
				connection.setRequestProperty("Accept-Encoding", "identity");
				
				// Both resets clear prior state so that samples start fresh for this connection.
				result.reset2();
				result.reset();
			
				// Early progress report so the task sees this worker before any bytes arrive.
				publishProgress2();
				
				headers = readHeaders(connection);
				
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 1024*256);
				boolean finished = false;
				long time = SystemClock.uptimeMillis();
				int totalBytes = 0;
				int bytesRead = 0;
				long updateGap = 150;
				
				// Stops at end of stream, on cancellation, once computeProgress marks the time
				// limit reached, or at the byte limit.
				while (!finished && !isCancelled() && !isFinished() && totalBytes < getMaxBytesPerConnection()) {
					bytesRead = in.read(buffer);

					if (bytesRead == -1) {
						finished = true;
					} else {
						totalBytes += bytesRead;
					}
					
					// Gaps are measured with elapsedRealtime, while the start time uses
					// uptimeMillis.
					long elapsed = SystemClock.elapsedRealtime();
					
					// Zero-byte reads within 200 ms of the last update produce no sample.
					if (!(bytesRead == 0 && time > 0 && elapsed < time + 200)) {
						// Allow bytes to accumulate for at least updateGap ms
						// between updates.
						if (elapsed > time + updateGap) {
							result.addSample(computeProgress(totalBytes));
							result.addValue(totalBytes);
							
							time = elapsed;
							
							// After the first update, use a
							// shorter update gap
							updateGap = 30;							
							
							publishProgress2();
						}
					}
				}
				
				NetworkLocationManager.getInstance().getDelegates().verbose("DownloadTestTask", "totalBytesRead: " + totalBytes);
				
				in.close();
			} catch (IOException err) {
				NetworkLocationManager.getInstance().getDelegates().errorWithCause("DownloadTestTask", 
					"Download test IO failed", err);
			
				TestError error = new TestError(downloadError, ErrorCode.TEST_RUN_IO);
				error.setException(err);
				
				// Response headers, if already read, are attached to the error to help diagnose
				// the failure.
				if (headers != null) {
					error.setMessage(headers);
				}
				setError(error);
			} catch (Exception err) {
				NetworkLocationManager.getInstance().getDelegates().errorWithCause("DownloadTestTask", 
					"Download test failed", err);
				
				TestError error = new TestError(downloadError, ErrorCode.TEST_RUN);
				error.setException(err);
				
				if (headers != null) {
					error.setMessage(headers);
				} 
				
				setError(error);
			}
		}

		/**
		 * Compute percent progress based on either time or length.
		 * @param totalBytesRead the total bytes read
		 * @return percent progress, the larger of the length and time fractions
		 */
		protected float computeProgress(int totalBytesRead) {
			double lengthPercent = (double)totalBytesRead / getMaxBytesPerConnection();
			long time = SystemClock.uptimeMillis() - getStartTime();
			// Example: 5000 ms elapsed with a 10000 ms timeout gives 0.5.
			double timePercent = (double)(int)time / connectTimeout;
			
			if (timePercent >= 1.0) {
				// Reaching the time limit marks the worker finished, which ends the read loop.
				setFinished(true);
			}
			
			// Example: 30% of the bytes read at 60% of the time reports 0.6.
			return (float)Math.max(lengthPercent, timePercent);
		}

		@Override
		protected String getTag(){
			return "DownloadTestTask";
		}
	}
}
