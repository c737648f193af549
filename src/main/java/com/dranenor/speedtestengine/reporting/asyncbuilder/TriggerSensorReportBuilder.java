/*
 * Waits for one event from an Android trigger sensor and reports it as JSON. build registers this
 * builder through SensorRegistry.registerTrigger with the configured watch time; onTrigger passes
 * the event to the updater and finishes, and pause or resume finish with the report as it stands.
 * Here finish only changes state and notifies the listener, and no registration flag is kept.
 */
package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtest.sensors.TriggerListener;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.server.JsonWriter;

import org.json.JSONObject;

public class TriggerSensorReportBuilder implements
		TriggerListener,
		ReportBuilder {

	interface TriggerReportUpdater {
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
		void update(JSONObject report, JsonWriter logger, TriggerEvent event);
	}

	private final SensorRegistry sensorRegistry;
	private final SensorManager sensorManager;
	private final NetworkSample samplingConfig;
	private final TriggerReportUpdater updater;
	private final int sensorType;
	private JSONObject report;
	private Listener<ReportBuilder> listener;
	private int state = STATE_IDLE;
	private final JsonWriter logger;

	public TriggerSensorReportBuilder(SensorManager manager,
			SensorRegistry registry,
			final NetworkSample samplingConfig,
			int type,
			TriggerReportUpdater updater)
	{
		this.report = new JSONObject();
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
		// finish stays true unless a sensor was found and registerTrigger returned true, so a
		// missing sensor or a failed registration completes the build inside this call.
		boolean finish = true;
		if (sensor == null) {
			Log.i(getTag(), "Sensor not found: " + sensorType);
		} else if (registerSensor(sensor)) {
			finish = false;
		}

		if (finish) {
			finish();
		}
	}

	private boolean registerSensor(Sensor sensor)
	{
		return sensorRegistry.registerTrigger(sensor, this,
				samplingConfig.getSensorWatchMaxMillis());
	}

	/**
	 * Retrieve the JSON report with sensor data.
	 *
	 * @return JSON report with sensor data
	 */
	@Override
	public JSONObject getReport() {
		return this.report;
	}

	private void finish()
	{
		// Only the first of a trigger, pause or resume moves RUNNING to DONE and notifies; the
		// listener is cleared first, so later calls notify no one.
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
	public void onTrigger(TriggerEvent event)
	{
		// A trigger sensor fires once per registration, so a single update fills the report before
		// finishing.
		updater.update(report, logger, event);
		finish();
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
			tag = "TriggerEventR...Builder";
		}
		return tag;
	}
}
