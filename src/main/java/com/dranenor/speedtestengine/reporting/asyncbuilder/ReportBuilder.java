package com.dranenor.speedtestengine.reporting.asyncbuilder;

import com.dranenor.framework.Listener;

import org.json.JSONObject;

/**
 * Asynchronous report producer with a one-shot lifecycle: IDLE, then RUNNING, then DONE.
 */
public interface ReportBuilder {
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;

	/**
	 * @return One of STATE_{IDLE,RUNNING,DONE}
	 */
	int getState();

	/**
	 * Build the report with the given callback when done.
	 */
	void build(Listener<ReportBuilder> callback);

	/**
	 * May be null or empty, as EmptyReportBuilder shows.
	 */
	JSONObject getReport();
}
