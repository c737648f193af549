package com.dranenor.speedtest.sensors;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.util.Pair;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.utils.RealtimeClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Registration registry for Android Sensor listeners.
 */
public class SensorRegistry
{
    /**
     * Create a Sensor Registry using a clock and a task executor to schedule
     * the expiry of Sensor registrations.
     *
     * @param sensorManager
     */
    public SensorRegistry(RealtimeClock clock, TaskExecutor scheduler, SensorManager sensorManager)
    {
        // The clock gives the expiry times and the scheduler runs each registration when it
        // expires.
        mClock = clock;
        mScheduler = scheduler;
        mSensorManager = sensorManager;
    }

    /**
     * Overview of the listener methods:
     *
     * The pause method from the Pausable should be called from
     * the application hierarchy perspective. For example an activity or service
     * calling pause on listeners it registered.
     *
     * A paused Pausable can only be resumed explicitly by calling resume.
     */
    public interface Pausable
    {
        /**
         * Listeners must stop listening to events.
         */
        void pause();

        /**
         * Pausable objects should be able to start listening for events
         * again, without notifying the registry.
         *
         * A Pausable object MUST not re-register itself.
         */
        void resume();
    }

    /**
     * A Sensor listener that can be paused.
     */
    protected interface Registration extends Pausable, Runnable
    {
        /**
         * Returns the caller's listener, which is used to match registrations by identity.
         */
        Pausable getListener();

        /**
         * Detaches from the SensorManager without touching the listener.
         */
        void cancel();
    }

    /**
     * Forwards sensor events to a SensorListener and expires when run.
     */
    protected static class SensorRegistration implements SensorEventListener, SensorListener, Registration
    {
        private final SensorRegistry mRegistry;
        private final SensorManager mSensorManager;
        private final SensorListener mListener;

        public SensorRegistration(SensorRegistry registry, SensorManager sensorManager, SensorListener listener)
        {
            mRegistry = registry;
            mSensorManager = sensorManager;
            mListener = listener;
        }

        @Override
        public Pausable getListener()
        {
            return mListener;
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            mListener.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            mListener.onAccuracyChanged(sensor, accuracy);
        }

        /**
         * {@inheritDoc}
         *
         * This will cause this sensor registration to detach from the SensorManager.
         */
        @Override
        public void pause()
        {
            // The wrapper is detached first, so no events reach the listener after it has been
            // paused.
            cancel();
            mListener.pause();
        }

        /**
         * {@inheritDoc}
         *
         * This detaches from the SensorManager and resumes the wrapped listener.
         */
        @Override
        public void resume()
        {
            // Expiry also comes here. The manager subscription ends, and the listener only resumes
            // its own state.
            cancel();
            mListener.resume();
        }

        @Override
        public void run()
        {
            // Runs when the scheduled delay ends, and hands off to the registry to remove and
            // resume it.
            mRegistry.expire(this);
        }

        @Override
        public void cancel()
        {
            mSensorManager.unregisterListener(SensorRegistration.this);
        }
    }

    /**
     * Forwards trigger events to a TriggerListener and expires when run.
     */
    @TargetApi(18)
    protected static class TriggerRegistration extends TriggerEventListener implements TriggerListener, Registration
    {
        private final SensorRegistry mRegistry;
        private final SensorManager mSensorManager;
        private final Sensor mSensor;
        private final TriggerListener mListener;

        public TriggerRegistration(
            SensorRegistry registry, SensorManager sensorManager, Sensor sensor, TriggerListener listener)
        {
            mRegistry = registry;
            mSensorManager = sensorManager;
            mSensor = sensor;
            mListener = listener;
        }

        @Override
        public Pausable getListener()
        {
            return mListener;
        }

        /**
         * {@inheritDoc}
         *
         * This will cause the trigger to unsubscribe from the SensorManager.
         */
        @Override
        public void pause()
        {
            cancel();
            mListener.pause();
        }

        /**
         * {@inheritDoc}
         *
         * This unsubscribes the trigger from the SensorManager and resumes the wrapped listener.
         */
        @Override
        public void resume()
        {
            cancel();
            mListener.resume();
        }

        @Override
        public void run()
        {
            mRegistry.expire(this);
        }

        @Override
        public void onTrigger(TriggerEvent event)
        {
            // The registry entry is removed before the listener is notified, so the listener may
            // register again from its callback.
            mRegistry.removeRegistration(this);
            mRegistry.mScheduler.cancel(this);
            mListener.onTrigger(event);
        }

        @Override
        public void cancel()
        {
            mSensorManager.cancelTriggerSensor(TriggerRegistration.this, mSensor);
        }
    }

    /**
     * Each entry pairs a registration with its expiry in elapsed-realtime milliseconds. The set
     * keeps at most one entry per listener.
     */
    private final Set<Pair<Registration, Long>> mRegistrations = new HashSet<>();
    private final RealtimeClock mClock;
    private final TaskExecutor mScheduler;
    private final SensorManager mSensorManager;
    /**
     * Starts disabled, so register calls return false until enable() is called.
     */
    private boolean mEnabled = false;


    /**
     * Register a sensor listener
     *
     * @param sensor              The sensor to listen to
     * @param listener
     * @param maxLatencyMsec      The amount of time after which the registration expires
     * @return
     * @see android.hardware.SensorManager#registerListener
     */
    public boolean register(final Sensor sensor, final SensorListener listener, long maxLatencyMsec)
    {
        // One registration per listener, matched by identity. Registering a listener again throws
        // instead of replacing it.
        if (isRegistered(listener)) {
            throw new IllegalArgumentException("Listener already registered");
        }

        boolean registered = false;

        if (mEnabled) {
            final SensorRegistration registration = new SensorRegistration(SensorRegistry.this, mSensorManager, listener);

            // The registry only records the registration and schedules its expiry when the manager
            // accepted it. Otherwise it returns false.
            if (mSensorManager.registerListener(registration, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                registered = true;
                // For example, at 10000 ms of elapsed realtime with a latency of 500 ms, the fire
                // time is 10500.
                long fireTime = mClock.getElapsedRealtime() + maxLatencyMsec;
                mRegistrations.add(Pair.create((Registration) registration, fireTime));
                mScheduler.postDelayed(registration, maxLatencyMsec);
            }
        }

        return registered;
    }

    /**
     * Register a sensor trigger listener
     *
     * @param sensor              The sensor to listen to
     * @param listener
     * @param maxLatencyMsec      The amount of time after which the registration expires
     * @return
     * @see android.hardware.SensorManager#requestTriggerSensor
     */
    @TargetApi(18)
    public boolean registerTrigger(final Sensor sensor, final TriggerListener listener, long maxLatencyMsec)
    {
        if (isRegistered(listener)) {
            throw new IllegalArgumentException("Listener already registered");
        }

        boolean registered = false;

        // Trigger sensors need API 18. On older versions, and while disabled, this returns false
        // without touching the manager.
        if (mEnabled && AndroidVersion.getSdkVersion() >= 18) {
            final TriggerRegistration registration =
                new TriggerRegistration(SensorRegistry.this, mSensorManager, sensor, listener);
            if (mSensorManager.requestTriggerSensor(registration, sensor)) {
                long fireTime = mClock.getElapsedRealtime() + maxLatencyMsec;
                registered = true;
                mRegistrations.add(Pair.create((Registration) registration, fireTime));
                mScheduler.postDelayed(registration, maxLatencyMsec);
            }
        }

        return registered;
    }

    /**
     * Unregister a sensor listener
     *
     * @param listener
     * @see android.hardware.SensorManager#unregisterListener
     */
    public void unregister(Pausable listener)
    {
        // Removes the registry entry and the scheduled expiry and ends the manager subscription;
        // the listener state is left alone.
        Pair<Registration, Long> p = findRegistration(listener);

        if (p != null) {
            mRegistrations.remove(p);
            mScheduler.cancel(p.first);
            p.first.cancel();
        }
    }

    /**
     * Enables the registry to register listeners.
     *
     * @see #disable()
     */
    public void enable()
    {
        mEnabled = true;
    }

    /**
     * Disables the registry and, by extension, registration ability. Once disabled all
     * registrations are paused.
     */
    public void disable()
    {
        if (mEnabled) {
            mEnabled = false;
            // This can cause a listener to unregister during a notification but
            // we can deal with that.
            ArrayList<Pair<Registration, Long>> copy = new ArrayList<>(mRegistrations);
            mRegistrations.clear();
            for (Pair<Registration, Long> p : copy) {
                mScheduler.cancel(p.first);
                p.first.pause();
            }
        }
    }

    /**
     * Callback used by sensor registrations when they expire.
     *
     * @param registration
     */
    protected void expire(Registration registration)
    {
        // The entry is removed before resume, so that a listener which registers again from
        // resume() is not rejected as a duplicate.
        removeRegistration(registration);
        registration.resume();
    }

    /**
     * Remove the first registration that matches the given registration.
     * <p/>
     * Auto canceling registrations (such as triggers) call this method
     * to notify the registry.
     *
     * @param registration
     */
    protected void removeRegistration(Registration registration)
    {
        // Registrations are compared by identity. The loop stops at the first match, and a missing
        // one is ignored.
        for (Iterator<Pair<Registration, Long>> itr = mRegistrations.iterator(); itr.hasNext();) {
            if (itr.next().first == registration) {
                itr.remove();
                break;
            }
        }
    }

    private boolean isRegistered(Pausable listener)
    {
        return findRegistration(listener) != null;
    }

    private Pair<Registration, Long> findRegistration(Pausable listener)
    {
        for (Pair<Registration, Long> reg : mRegistrations) {
            // Identity comparison: two equal but distinct listeners count as different.
            if (reg.first.getListener() == listener) {
                return reg;
            }
        }

        return null;
    }
}
