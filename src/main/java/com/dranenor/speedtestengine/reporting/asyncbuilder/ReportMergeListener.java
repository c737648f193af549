package com.dranenor.speedtestengine.reporting.asyncbuilder;

/**
 * Merges one child's report into the parent under the given key path, then marks that child
 * complete so the parent can finish.
 */
public class ReportMergeListener implements CompositeReportBuilder.ChildCompletionListener {
	private final CompositeReportBuilder builder;
	private final String[] keys;

	public ReportMergeListener(CompositeReportBuilder builder, String... keys)
	{
		this.builder = builder;
		this.keys = keys;
	}

	@Override
	public void onEvent(ReportBuilder childBuilder)
	{
		// Merge report into final results
		builder.mergeReport(childBuilder.getReport(), keys);

		// Tell the parent builder we are done with this child
		builder.onSubBuilderComplete(childBuilder);
	}
}
