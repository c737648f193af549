/*
 * Runs a set of child report builders supplied by a SubBuilderProvider and reports completion once
 * every child has finished. Each child is started with its own ChildCompletionListener, which is
 * expected to merge the child's output through mergeReport and then call onSubBuilderComplete. The
 * builder fires its own listener a single time, when its active list empties, and a build can
 * start only from the idle state.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import com.dranenor.framework.Listener;
import com.dranenor.speedtestengine.reporting.JsonReportBuilder;
import com.dranenor.utils.ArrayUtils;
import com.dranenor.utils.JsonUtils;

public class CompositeReportBuilder implements ReportBuilder {
	final private JsonReportBuilder report;
	final private SubBuilderProvider provider;
	/**
	 * Children started but not yet reported complete; during build it also holds this builder
	 * itself as a placeholder.
	 */
	final private List<ReportBuilder> activeBuilders = new LinkedList<>();
	private int state = STATE_IDLE;
	private Listener<ReportBuilder> listener;

	public interface ChildCompletionListener extends Listener<ReportBuilder> {
		public void onEvent(ReportBuilder childBuilder);
	}

	// Factory to attach callback to builder
	public interface SubBuilderProvider {
		List<Pair<ReportBuilder, ChildCompletionListener>> createSubBuilders(
				CompositeReportBuilder parent);
	}

	public CompositeReportBuilder(SubBuilderProvider provider)
	{
		report = new JsonReportBuilder(new JSONObject());
		this.provider = provider;
	}

	@Override
	public int getState()
	{
		return state;
	}

	@Override
	public JSONObject getReport()
	{
		return report.getJson();
	}

	@Override
	public void build(Listener<ReportBuilder> listener)
	{
		if (state != STATE_IDLE) {
			throw new IllegalStateException("Can't build in state " + state);
		}
		state = STATE_RUNNING;
		this.listener = listener;

		// Ensure we wait until all subbuilders are complete before finishing
		activeBuilders.add(this);
		startSubBuilders();
		activeBuilders.remove(this);
		finishIfDone();
	}

	/**
	 * Sub-builders should call this when they are complete
	 */
	public void onSubBuilderComplete(ReportBuilder builder)
	{
		// A builder that was never started here, or that reports completion twice, is rejected.
		if (!activeBuilders.remove(builder)) {
			throw new IllegalArgumentException("Not an active sub-builder: " + builder);
		}
		finishIfDone();
	}

	public void mergeReport(JSONObject report, String... keys)
	{
		// An empty report is skipped. With no keys the report's fields are added at the top level;
		// with keys such as "sensors", "pressure", putPath places the report at that path in a
		// fresh object and putAll copies that object into the accumulated report.
		if (!JsonUtils.isEmpty(report)) {
			JsonReportBuilder subReport;
			if (ArrayUtils.isEmpty(keys)) {
				subReport = new JsonReportBuilder(report);
			} else {
				subReport = new JsonReportBuilder(new JSONObject());
				subReport.putPath(report, keys);
			}
			final JSONObject subReportJson = subReport.getJson();
			this.report.putAll(subReportJson);
		}
	}

	private void startSubBuilders()
	{
		for (Pair<ReportBuilder, ChildCompletionListener> pair : provider.createSubBuilders(this)) {
			ReportBuilder builder = pair.first;
			ChildCompletionListener callback = pair.second;
			activeBuilders.add(builder);
			builder.build(callback);
		}
	}

	private void finishIfDone()
	{
		if (!isDone(state) && activeBuilders.isEmpty()) {
			state = STATE_DONE;
			// The listener is cleared before the call and the state is already DONE, so any later
			// finishIfDone does nothing and the listener is notified once.
			Listener<ReportBuilder> listener = this.listener;
			this.listener = null;
			if (listener != null) {
				listener.onEvent(this);
			}
		}
	}

	private boolean isDone(int state)
	{
		return state == STATE_DONE;
	}
}
