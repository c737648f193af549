/*
 * Defines the full sensor report: createBuilder returns a CompositeReportBuilder that starts seven
 * children and merges each child's report under a fixed key path through ReportMergeListener.
 * Pressure, light, humidity, temperature and orientation go under "sensors" plus their own name,
 * while the step and significant-motion reports both use the "movement" path. Settings are
 * resolved once per child, not once for the whole report.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.util.Pair;

import com.dranenor.speedtestengine.reporting.ReportConfigResolver;

import java.util.Arrays;
import java.util.List;

public class SensorBuilderProvider implements CompositeReportBuilder.SubBuilderProvider {
	private final ReportConfigResolver reportContext;
	private final SensorReportBuilderFactory sensorBuilders;
	private final OrientationReportBuilder.OrientationReportBuilderFactory orientationFactory;

	public SensorBuilderProvider(ReportConfigResolver reportContext,
			SensorReportBuilderFactory sensorBuilders,
			OrientationReportBuilder.OrientationReportBuilderFactory orientationFactory)
	{
		this.reportContext = reportContext;
		this.sensorBuilders = sensorBuilders;
		this.orientationFactory = orientationFactory;
	}

	public ReportBuilder createBuilder()
	{
		return new CompositeReportBuilder(this);
	}

	@Override
	public List<Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener>> createSubBuilders(
			final CompositeReportBuilder parent)
	{

		// This order is the start order; completion order depends on when each sensor delivers,
		// and a child whose sensor is missing completes during the start loop itself.
		return Arrays.asList(
				createPressureBuilder(parent),
				createLightBuilder(parent),
				createHumidityBuilder(parent),
				createTemperatureBuilder(parent),
				createOrientationBuilder(parent),
				createStepBuilder(parent),
				createSignificantMotionBuilder(parent)
		);
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createPressureBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createPressureBuilder(reportContext.resolveSettings()),
				createSensorCallback(b, "pressure"));
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createLightBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createLightBuilder(reportContext.resolveSettings()),
				createSensorCallback(b, "light"));
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createHumidityBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createHumidityBuilder(reportContext.resolveSettings()),
				createSensorCallback(b, "humidity"));
	}


	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createTemperatureBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createTemperatureBuilder(reportContext.resolveSettings()),
				createSensorCallback(b, "temperature"));
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createOrientationBuilder(
			CompositeReportBuilder b)
	{
		// Orientation gets no resolved settings here because its factory builds its own two-sensor
		// composite; its report is null when no orientation could be computed.
		return Pair.create(
				orientationFactory.build(),
				createSensorCallback(b, "orientation"));
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createStepBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createStepBuilder(reportContext.resolveSettings()),
				createMovementCallback(b));
	}

	private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createSignificantMotionBuilder(
			CompositeReportBuilder b)
	{
		return Pair.create(
				sensorBuilders.createSignificantMotionBuilder(reportContext.resolveSettings()),
				createMovementCallback(b));
	}


	private CompositeReportBuilder.ChildCompletionListener createSensorCallback(
			CompositeReportBuilder compositeReportBuilder, String sensorName)
	{
		// The key path starts with "sensors", so for "light" the child report is passed to
		// mergeReport with keys sensors, light.
		return new ReportMergeListener(compositeReportBuilder, "sensors", sensorName);
	}

	private CompositeReportBuilder.ChildCompletionListener createMovementCallback(
			CompositeReportBuilder compositeReportBuilder)
	{
		// Step and significant-motion children both pass the same single key, movement, so their
		// fields step and significantMotion are merged at one path.
		return new ReportMergeListener(compositeReportBuilder, "movement");
	}
}
