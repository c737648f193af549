/*
 * Produces an orientation report of azimuth, pitch and roll from one accelerometer reading and one
 * magnetometer reading. build creates a CompositeReportBuilder whose two children are
 * SingleSensorReportBuilders; their OrientationEventUpdaters only keep the event instead of
 * writing JSON, and their ChildCompletionAdapters mark each child complete without merging
 * anything. When the composite finishes, onEvent reads both stored events through the provider,
 * derives the angles with SensorManager and notifies this builder's own listener. The provider is
 * the state shared between build and onEvent, since it holds the updaters created for the current
 * composite.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Pair;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtestengine.reporting.ReportConfigResolver;
import com.dranenor.speedtestengine.server.JsonWriter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class OrientationReportBuilder implements Listener<ReportBuilder>, ReportBuilder {
	private static final String TAG = "OrientationReportBuilder";
	private final OrientationSubBuilderProvider subBuilderFactory;
	private final JsonWriter logger;
	private Listener<ReportBuilder> listener;
	/**
	 * Starts at the int default 0, which equals STATE_IDLE.
	 */
	private int state;
	private CompositeReportBuilder subBuilder;
	/**
	 * Stays null unless both readings arrived and a rotation matrix could be computed.
	 */
	private JSONObject report;

	public OrientationReportBuilder(
			OrientationSubBuilderProvider subBuilderFactory)
	{
		logger = new JsonWriter("OrientationBuilder");
		this.subBuilderFactory = subBuilderFactory;
	}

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
		state = STATE_RUNNING;
		this.listener = listener;
		subBuilder = subBuilderFactory.createCompositeBuilder();
		// This builder is the composite's listener, so onEvent runs once both sensor children are
		// complete; that can happen before build returns when neither sensor is available.
		subBuilder.build(this);
	}

	@Override
	public JSONObject getReport()
	{
		return report;
	}

	@Override
	public void onEvent(ReportBuilder childBuilder)
	{
		if (state != STATE_RUNNING) {
			throw new IllegalStateException("Builder not in progress");
		}

		computeOrientation();

		state = STATE_DONE;
		Listener<ReportBuilder> listener = this.listener;
		this.listener = null;
		if (listener != null) {
			listener.onEvent(this);
		}
	}

	private void computeOrientation()
	{
		SensorEvent accel;
		SensorEvent mag;
		OrientationEventUpdater accelStore = subBuilderFactory.getAccelerometerEvents();
		// Returns without setting the report when either store, its event or its values array is
		// missing, as happens when a sensor is absent or its child finished before any reading.
		if (accelStore == null ||
				accelStore.getEvent() == null ||
				accelStore.getEvent().values == null) {
			return;
		} else {
			accel = accelStore.getEvent();
		}
		OrientationEventUpdater magStore = subBuilderFactory.getMagnetometerEvents();
		if (magStore == null ||
				magStore.getEvent() == null ||
				magStore.getEvent().values == null) {
			return;
		} else {
			mag = magStore.getEvent();
		}
		float[] accels = accel.values;
		float[] magnits = mag.values;
		// getRotationMatrix fills a 3x3 matrix in row-major order; the inclination matrix is not
		// needed, so null is passed for it.
		float[] values = new float[9];
		// A false result means the two vectors gave no usable rotation; the report then stays
		// null.
		if (!SensorManager.getRotationMatrix(values, null, accels, magnits)) {
			Log.d(TAG, "getRotationMatrix failed");
			return;
		}
		float[] outputs = new float[3];
		// getOrientation writes azimuth, pitch and roll, in radians, to indices 0, 1 and 2.
		SensorManager.getOrientation(values, outputs);
		JSONObject orientation = logger.newObject();
		logger.put(orientation, "azimuth", outputs[0]);
		logger.put(orientation, "pitch", outputs[1]);
		logger.put(orientation, "roll", outputs[2]);
		report = orientation;
	}

	/**
	 * Only forwards completion; unlike ReportMergeListener it merges no child report, so the
	 * composite's own JSON stays empty and the result is read from the stored events instead.
	 */
	private static class ChildCompletionAdapter implements CompositeReportBuilder.ChildCompletionListener {
		private final CompositeReportBuilder subBuilder;

		public ChildCompletionAdapter(final CompositeReportBuilder subBuilder)
		{
			this.subBuilder = subBuilder;
		}

		@Override
		public void onEvent(ReportBuilder childBuilder)
		{
			subBuilder.onSubBuilderComplete(childBuilder);
		}
	}

	/**
	 * Creates the two sensor children and keeps their event stores, which onEvent later reads
	 * through the getters.
	 */
	protected static class OrientationSubBuilderProvider implements CompositeReportBuilder.SubBuilderProvider {
		private final SensorRegistry sensorRegistry;
		private final SensorManager sensorManager;
		private final ReportConfigResolver reportContext;

		private OrientationEventUpdater accelerometerEvents;
		private OrientationEventUpdater magnetometerEvents;

		public OrientationSubBuilderProvider(SensorManager manager,
				SensorRegistry registry,
				ReportConfigResolver resolver)
		{

			sensorManager = manager;
			sensorRegistry = registry;
			reportContext = resolver;
		}

		public CompositeReportBuilder createCompositeBuilder()
		{
			return new CompositeReportBuilder(this);
		}

		@Override
		public List<Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener>> createSubBuilders(
				final CompositeReportBuilder subBuilder)
		{
			// Each call replaces both stored updaters, so the getters refer to the children of the
			// most recent composite.
			return Arrays.asList(
					createMagnetometerBuilder(subBuilder),
					createAccelerometerBuilder(subBuilder)
			);
		}

		public OrientationEventUpdater getAccelerometerEvents()
		{
			return accelerometerEvents;
		}

		public OrientationEventUpdater getMagnetometerEvents()
		{
			return magnetometerEvents;
		}

		private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createAccelerometerBuilder(
				CompositeReportBuilder subBuilder)
		{
			accelerometerEvents = new OrientationEventUpdater();
			return attachListener(subBuilder,
					new SingleSensorReportBuilder(sensorManager,
							sensorRegistry,
							reportContext.resolveSettings(),
							Sensor.TYPE_ACCELEROMETER,
							accelerometerEvents));
		}

		private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> createMagnetometerBuilder(
				CompositeReportBuilder subBuilder)
		{
			magnetometerEvents = new OrientationEventUpdater();
			return attachListener(subBuilder,
					new SingleSensorReportBuilder(sensorManager,
							sensorRegistry,
							reportContext.resolveSettings(),
							Sensor.TYPE_MAGNETIC_FIELD,
							magnetometerEvents));
		}

		private Pair<ReportBuilder, CompositeReportBuilder.ChildCompletionListener> attachListener(
				CompositeReportBuilder subBuilder, ReportBuilder builder)
		{
			return Pair.create(builder, new ChildCompletionAdapter(subBuilder));
		}
	}

	/**
	 * Each build gets a new provider, so every OrientationReportBuilder has its own event stores.
	 */
	public static class OrientationReportBuilderFactory {
		private final SensorManager sensorManager;
		private final SensorRegistry sensorRegistry;
		private final ReportConfigResolver reportContext;

		public OrientationReportBuilderFactory(SensorManager sensorManager,
				SensorRegistry sensorRegistry,
				ReportConfigResolver reportContext)
		{

			this.sensorManager = sensorManager;
			this.sensorRegistry = sensorRegistry;
			this.reportContext = reportContext;
		}

		public OrientationReportBuilder build()
		{
			return new OrientationReportBuilder(createProvider());
		}

		private OrientationSubBuilderProvider createProvider()
		{
			return new OrientationSubBuilderProvider(
					sensorManager,
					sensorRegistry,
					reportContext
			);
		}
	}

	/**
	 * Keeps the event instead of writing JSON; the report and logger arguments are ignored. With
	 * SingleSensorReportBuilder the event kept is the single reading taken before that builder
	 * finishes.
	 */
	protected static class OrientationEventUpdater implements SingleSensorReportBuilder.SensorReportUpdater {
		private SensorEvent event;

		@Override
		public String getName()
		{
			return "StoreEventReportUpdater";
		}

		@Override
		public void update(JSONObject report, JsonWriter logger, SensorEvent event)
		{
			this.event = event;
		}

		public SensorEvent getEvent()
		{
			return event;
		}
	}
}
