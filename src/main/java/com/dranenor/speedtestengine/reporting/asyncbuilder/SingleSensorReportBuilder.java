/*
 * Takes one reading from a continuous Android sensor and reports it as JSON. build looks up the
 * default sensor of the given type and registers this builder with the SensorRegistry, passing the
 * configured watch time in milliseconds; the first onSensorChanged passes the event to the
 * updater, then finish unregisters and notifies the listener. pause and resume both end the build
 * the same way, so it completes with whatever the report holds at that moment.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.sensors.SensorListener;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.server.JsonWriter;

import org.json.JSONObject;

public class SingleSensorReportBuilder implements
		SensorListener,
		ReportBuilder {
	interface SensorReportUpdater {
		/**
		 * Name used for tagging the logging framework
		 *
		 * @return name for example "PressureReportBuilder"
		 */
		String getName();

		/**
		 * Called for every sensor reading, each time adding new sensor data to the report
		 *
		 * @param report JSON report to add to
		 * @param logger log helper with JSON tracking
		 * @param event  the sensor event
		 */
		void update(JSONObject report, JsonWriter logger, SensorEvent event);
	}

	private final SensorRegistry sensorRegistry;
	private final SensorManager sensorManager;
	private final NetworkSample samplingConfig;
	private final SensorReportUpdater updater;
	private final int sensorType;
	private JSONObject report;
	private boolean registered;
	private Listener<ReportBuilder> listener;
	private final JsonWriter logger;
		private int state = STATE_IDLE;

	public SingleSensorReportBuilder(SensorManager manager,
			SensorRegistry registry,
			final NetworkSample samplingConfig,
			int type,
			SensorReportUpdater updater)
	{
		this.report = new JSONObject();
		this.registered = false;
		this.sensorManager = manager;
		this.sensorRegistry = registry;
		this.samplingConfig = samplingConfig;
		this.sensorType = type;
		this.updater = updater;
		this.logger = new JsonWriter(updater.getName());
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void build(Listener<ReportBuilder> listener)
	{
		if (state != STATE_IDLE) {
			throw new IllegalStateException("Can't build in state " + state);
		}
		this.listener = listener;
		state = STATE_RUNNING;
		Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		if (sensor == null) {
			Log.i(getTag(), "Sensor not found: " + sensorType);
		} else {
			registerSensor(sensor);
		}
		// A missing sensor or a failed registration finishes at once, so a parent composite is not
		// left waiting on this child.
		if (!registered) {
			finish();
		}
	}

	private void registerSensor(Sensor sensor)
	{
		// Setting the flag before the call lets a finish reached during registration unregister
		// this listener; the call's result then replaces the flag.
		registered = true;
		registered = sensorRegistry.register(sensor, this,
				samplingConfig.getSensorWatchMaxMillis());
	}

	/**
	 * Retrieve the JSON report with sensor data.
	 *
	 * @return JSON report with sensor data
	 */
	@Override
	public JSONObject getReport()
	{
		return this.report;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// accuracy changes are ignored
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only one reading is meant to be used: finish unregisters right after this update.
		updater.update(report, logger, event);
		finish();
	}

	private void finish()
	{
		if (registered) {
			registered = false;
			sensorRegistry.unregister(this);
		}
		// Whichever of a reading, pause or resume comes first moves RUNNING to DONE; the listener
		// is cleared before it is called, so it is notified once.
		if (state == STATE_RUNNING) {
			state = STATE_DONE;
			Listener<ReportBuilder> listener = this.listener;
			this.listener = null;
			if (listener != null) {
				listener.onEvent(this);
			}
		}
	}

	@Override
	public void pause()
	{
		Log.d(getTag(), "onShutdown");
		finish();
	}

	@Override
	public void resume()
	{
		Log.d(getTag(), "onTimeout");
		finish();
	}

	private String getTag()
	{
		String tag = updater.getName();
		if (tag == null) {
			tag = "SingleReadingBuilder";
		}
		return tag;
	}
}
