package com.dranenor.speedtest.sensors;

import android.hardware.TriggerEvent;

/**
 * Trigger callback that can also be paused and resumed by the registry. A trigger fires at most
 * once for each request.
 */
public interface TriggerListener extends SensorRegistry.Pausable
{
    /**
     * {@inheritDoc}
     */
    @Override
    void pause();

    /**
     * {@inheritDoc}
     */
    @Override
    void resume();

    /**
     * Called exactly the same way as the TriggerEventListener onTrigger.
     *
     * @param event
     * @see android.hardware.TriggerEventListener
     */
    void onTrigger(TriggerEvent event);
}
