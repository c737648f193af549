package com.dranenor.speedtest.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Sensor callbacks that can also be paused and resumed by the registry.
 */
public interface SensorListener extends SensorRegistry.Pausable
{
    /**
     * Called exactly the same way as the SensorEventListener onSensorChanged.
     *
     * @param event
     * @see android.hardware.SensorEventListener
     */
    void onSensorChanged(SensorEvent event);

    /**
     * Called exactly the same way as the SensorEventListener onAccuracyChanged.
     *
     * @param sensor
     * @param accuracy
     * @see android.hardware.SensorEventListener
     */
    void onAccuracyChanged(Sensor sensor, int accuracy);
}
