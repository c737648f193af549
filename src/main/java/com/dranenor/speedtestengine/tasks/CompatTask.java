package com.dranenor.speedtestengine.tasks;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * An object that wraps an AsyncTask and, on API 11+ devices, runs it on the
 * supplied executor instead of the default one.
 * 
 * The AsyncTask callbacks are forwarded to a TaskListener through mirrored callback methods (i.e. onPreExecute2()).
 */
public class CompatTask<Params, Progress, Result> {

	private final ExecutorService executor;
	
	private static final String EXECUTE_ON_EXECUTOR_NAME = "executeOnExecutor";
	private static final String EXECUTE_METHOD_NAME = "execute";
	/**
	 * Resolved once and shared by every instance; a lost race between threads only repeats the
	 * same lookup.
	 */
	private static volatile Method executeMethod = null;
	
	private volatile TaskListener<Params, Progress, Result> listener;
	
	private final AsyncWorker worker;

	public CompatTask(ExecutorService executor) {
		this.executor = executor;
		worker = new AsyncWorker();
		
	}
	
	public boolean cancel(boolean mayInterruptIfRunning) {
		return worker.cancel(mayInterruptIfRunning);
	}
	
	public boolean isCancelled() {
		return worker.isCancelled();
	}
	
	public void publishProgress2(Progress... params) {
		worker.reportProgress(params);
	}
	
	
	public void setListener(TaskListener<Params, Progress, Result> listener) {
		this.listener = listener;
	}
	
	/**
	 * Each call runs the same AsyncWorker, so a second call fails inside AsyncTask and the failure
	 * surfaces as a RuntimeException.
	 */
	public void execute(Params... params) {

		boolean isPre11 = false;
		resolveExecuteMethod();

		Method method = executeMethod;

		Object[] args = null;

		// If we're pre-11, then use the varargs method and pass in the
		// params alone.
		if (method.getName().equals(EXECUTE_METHOD_NAME)) {
			isPre11 = true;
			// The params array is wrapped so reflection passes it as the single varargs argument
			// rather than spreading it.
			args = new Object[] { params };
		} else {
			// Though it looks strange, the executeOnExecutor function expects
			// a variable length array of arrays.
			args = new Object[] { executor, params };
		}

		try {
			// Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException
			// and are rethrown with the API branch noted.
			method.invoke(worker, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Failed to execute. Is pre 11: "
					+ isPre11, e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Failed to execute. Is pre 11: "
					+ isPre11, e);
		}
	}
	
	private void resolveExecuteMethod() {
		if (executeMethod == null) { 
			try {
				// Below API 11 there is no executeOnExecutor, so the supplied executor is ignored
				// there.
				if (Build.VERSION.SDK_INT < 11) {
					executeMethod = worker.getClass().getMethod(EXECUTE_METHOD_NAME, Object[].class);
				} else {
					executeMethod = worker.getClass().getMethod(EXECUTE_ON_EXECUTOR_NAME, Executor.class, Object[].class);
				}
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("No execute method found", e);
			}
		}
	}
	
	
	/**
	 * Every callback checks for a null listener, so a task with no listener runs and yields a null
	 * result.
	 */
	private class AsyncWorker extends AsyncTask<Params, Progress, Result> {

		@Override
		protected Result doInBackground(Params... params) {
			return (listener != null) ? listener.runInBackground(params) : null;
		}

		@Override
		protected void onPreExecute() {
			if (listener != null) listener.onPreExecute2();
		}

		@Override
		protected void onPostExecute(Result result) {
			if (listener != null) listener.onResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Progress... values) {
			if (listener != null) listener.onProgress(values);
		}
		
		@Override
		protected void onCancelled() {
			if (listener != null) listener.onCancelled2();
		}
		
		/**
		 * Exposes the protected publishProgress so the outer class can report progress from the
		 * background thread.
		 */
		public void reportProgress(Progress... values) {
			publishProgress(values);
		}
	}

}
