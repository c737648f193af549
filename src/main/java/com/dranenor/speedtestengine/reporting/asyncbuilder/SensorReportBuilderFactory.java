/*
 * Builds the per-sensor children used by the sensor report: each public create method pairs an
 * Android sensor type with an updater that copies the first value of a reading, plus its accuracy
 * where given, into the child's JSON report. The Android SDK level decides what is created:
 * humidity needs API 14, significant motion API 18 and the step detector API 19, and below those
 * an EmptyReportBuilder is returned, while temperature switches sensor type at API 14. Significant
 * motion is a one-shot trigger sensor and so uses TriggerSensorReportBuilder; the others use
 * SingleSensorReportBuilder.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.os.Build;

import com.dranenor.android.AndroidVersion;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.server.JsonWriter;

import org.json.JSONObject;

public class SensorReportBuilderFactory {
	private final SensorRegistry sensorRegistry;
	private final SensorManager sensorManager;

	public SensorReportBuilderFactory(SensorManager manager, SensorRegistry registry)
	{
		sensorManager = manager;
		sensorRegistry = registry;
	}

	public ReportBuilder createPressureBuilder(final NetworkSample samplingConfig)
	{
		return new SingleSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				Sensor.TYPE_PRESSURE,
				pressureUpdater());
	}

	protected SingleSensorReportBuilder.SensorReportUpdater pressureUpdater()
	{
		return new SingleSensorReportBuilder.SensorReportUpdater() {
			@Override
			public String getName()
			{
				return "PressureReportBuilder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, SensorEvent event)
			{

				// Fields are written only when the event has a non-NaN value at index 0; otherwise
				// the report stays empty. Example: a reading of 1013.2 writes hPa 1013.2 plus the
				// event's accuracy.
				if (SensorEventChecks.hasValue(event, 0)) {
					logger.putIfNotNull(report, "hPa", event.values[0]);
					logger.putIfNotNull(report, "accuracy", event.accuracy);
				}
			}
		};
	}

	public ReportBuilder createLightBuilder(final NetworkSample samplingConfig)
	{
		return new SingleSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				Sensor.TYPE_LIGHT,
				lightUpdater());
	}

	protected SingleSensorReportBuilder.SensorReportUpdater lightUpdater()
	{
		return new SingleSensorReportBuilder.SensorReportUpdater() {
			@Override
			public String getName()
			{
				return "LightReportBuilder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, SensorEvent event)
			{

				if (SensorEventChecks.hasValue(event, 0)) {
					logger.putIfNotNull(report, "lx", event.values[0]);
					logger.putIfNotNull(report, "accuracy", event.accuracy);
				}
			}
		};
	}

	public ReportBuilder createHumidityBuilder(final NetworkSample samplingConfig)
	{
		// Below API 14 the relative humidity sensor type is not available, so this child reports
		// nothing and completes at once.
		if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new EmptyReportBuilder();
		}
		return createHumidityBuilderApi14(samplingConfig);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private ReportBuilder createHumidityBuilderApi14(NetworkSample samplingConfig)
	{
		return new SingleSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				Sensor.TYPE_RELATIVE_HUMIDITY,
				humidityUpdater());
	}

	protected SingleSensorReportBuilder.SensorReportUpdater humidityUpdater()
	{
		return new SingleSensorReportBuilder.SensorReportUpdater() {
			@Override
			public String getName()
			{
				return "HumidityReportBuilder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, SensorEvent event)
			{

				if (SensorEventChecks.hasValue(event, 0)) {
					logger.putIfNotNull(report, "humidity", event.values[0]);
					logger.putIfNotNull(report, "accuracy", event.accuracy);
				}
			}
		};
	}

	public ReportBuilder createTemperatureBuilder(final NetworkSample samplingConfig)
	{
		return new SingleSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				temperatureSensorType(),
				temperatureUpdater());
	}

	protected int temperatureSensorType()
	{
		// Example: on API 10 the builder listens to TYPE_TEMPERATURE, on API 21 to
		// TYPE_AMBIENT_TEMPERATURE; both readings go through the same updater.
		return AndroidVersion.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
				Sensor.TYPE_TEMPERATURE :
				ambientTemperatureSensorType();
	}

	protected SingleSensorReportBuilder.SensorReportUpdater temperatureUpdater()
	{
		return new SingleSensorReportBuilder.SensorReportUpdater() {
			@Override
			public String getName()
			{
				return "TempReportBuilder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, SensorEvent event)
			{

				if (SensorEventChecks.hasValue(event, 0)) {
					// The value is written under c exactly as the sensor's first value, with no
					// conversion.
					logger.putIfNotNull(report, "c", event.values[0]);
					logger.putIfNotNull(report, "accuracy", event.accuracy);
				}
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int ambientTemperatureSensorType()
	{
		return Sensor.TYPE_AMBIENT_TEMPERATURE;
	}

	public ReportBuilder createStepBuilder(final NetworkSample samplingConfig)
	{
		if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.KITKAT) {
			return new EmptyReportBuilder();
		}
		return createStepBuilderApi19(samplingConfig);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private ReportBuilder createStepBuilderApi19(NetworkSample samplingConfig)
	{
		return new SingleSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				Sensor.TYPE_STEP_DETECTOR,
				stepUpdater());
	}

	protected SingleSensorReportBuilder.SensorReportUpdater stepUpdater()
	{
		return new SingleSensorReportBuilder.SensorReportUpdater() {
			@Override
			public String getName()
			{
				return "StepReportBuilder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, SensorEvent event)
			{

				// A step detector event carries 1.0 in values[0] for a detected step; only that
				// value writes step true, and nothing is written otherwise.
				if (SensorEventChecks.hasValue(event, 0) && event.values[0] == 1) {
					logger.putIfNotNull(report, "step", true);
				}
			}
		};
	}

	public ReportBuilder createSignificantMotionBuilder(final NetworkSample samplingConfig)
	{


		if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new EmptyReportBuilder();
		}
		return createSignificantMotionBuilderApi18(samplingConfig);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private ReportBuilder createSignificantMotionBuilderApi18(NetworkSample samplingConfig)
	{
		// Significant motion fires once and is delivered as a TriggerEvent, so it needs the
		// trigger-listener path rather than the SensorEvent one.
		return new TriggerSensorReportBuilder(sensorManager,
				sensorRegistry,
				samplingConfig,
				Sensor.TYPE_SIGNIFICANT_MOTION,
				significantMotionUpdater());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected TriggerSensorReportBuilder.TriggerReportUpdater significantMotionUpdater()
	{
		return new TriggerSensorReportBuilder.TriggerReportUpdater() {
			@Override
			public String getName()
			{
				return "SignificantMo...Builder";
			}

			@Override
			public void update(JSONObject report, JsonWriter logger, TriggerEvent event)
			{

				// Uses the TriggerEvent overload of hasValue, which checks that index 0 exists but
				// does not check for NaN.
				if (SensorEventChecks.hasValue(event, 0) && event.values[0] == 1) {
					logger.putIfNotNull(report, "significantMotion", true);
				}
			}
		};
	}
}
