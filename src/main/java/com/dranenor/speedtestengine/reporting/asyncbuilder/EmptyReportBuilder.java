/*
 * A ReportBuilder with nothing to measure: build goes straight from idle to done and notifies the
 * listener inside the call, and getReport always returns null.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import com.dranenor.framework.Listener;

import org.json.JSONObject;

/**
 * Generates no report
 */
public class EmptyReportBuilder implements ReportBuilder {

	private int state = STATE_IDLE;
	final JSONObject report = null;

	@Override
	public int getState()
	{
		return state;
	}

	@Override
	public void build(Listener<ReportBuilder> listener)
	{
		if (state != STATE_IDLE) {
			throw new IllegalStateException("Can't build in state " + state);
		}

		state = STATE_DONE;
		if (listener != null) {
			listener.onEvent(this);
		}
	}

	@Override
	public JSONObject getReport()
	{
		return report;
	}
}
