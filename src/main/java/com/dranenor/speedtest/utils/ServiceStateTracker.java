/*
 * Listens for telephony service-state callbacks and remembers the first state seen. It also
 * records the first different state that arrives within five minutes of the previous callback.
 * Once that change is recorded, the tracker enables itself as a Transformer whose transform maps
 * the first state to the changed one and back. After that single change, nothing more is recorded.
 */
package com.dranenor.speedtest.utils;

import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.dranenor.speedtestengine.CellServiceState;
import com.dranenor.speedtestengine.Transformer;

public class ServiceStateTracker
    extends PhoneStateListener
    implements Transformer
{

    private CellServiceState currentState = null;
    private CellServiceState firstState = null;
    private CellServiceState changedState = null;
    private long lastChangeTime = 0;
    private boolean stateChanged = false;

    public ServiceStateTracker()
    {
        lastChangeTime = getElapsedTime();
    }

    @Override
    public boolean isEnabled()
    {
        return stateChanged;
    }

    public CellServiceState getFirstState()
    {
        return firstState;
    }

    public CellServiceState getChangedState()
    {
        return changedState;
    }

    @Override
    public CellServiceState transform(CellServiceState state)
    {
        CellServiceState result = null;
        // isEnabled being true means both firstState and changedState are set; a state matching
        // neither of them yields null.
        if (state == null || !isEnabled()) {
            // Nothing to map while disabled or without a state
        } else if (state.compareTo(getFirstState()) == 0) {
            result = getChangedState();
        } else if (state.compareTo(getChangedState()) == 0) {
            result = getFirstState();
        }
        return result;
    }


    @Override
    public void onServiceStateChanged(ServiceState incoming)
    {
        super.onServiceStateChanged(incoming);
        if (incoming != null) {
            CellServiceState newState = new CellServiceState(incoming);
            if (currentState == null) {
                firstState = newState;
                currentState = newState;
                lastChangeTime = getElapsedTime();
            } else {
                // Only the first qualifying change is kept; later differing states still update
                // currentState but never replace changedState.
                if (!stateChanged && currentState.compareTo(newState) != 0) {
                    if (isRecentChange()) {
                        changedState = newState;
                        stateChanged = true;
                    }
                }
                currentState = newState;
                // The time is refreshed on every callback, even an unchanged one, so recency is
                // measured from the previous callback, not the previous change.
                lastChangeTime = getElapsedTime();
            }
        }
    }

    private boolean isRecentChange()
    {
        // The window is 300000 ms. With the previous callback at 1000 ms, a new state at 200000 ms
        // counts and one at 400000 ms does not.
        final long RECENT_TIME_MS = 1000 * 60 * 5;
        long recent = lastChangeTime + RECENT_TIME_MS;
        return getElapsedTime() < recent;
    }

    private long getElapsedTime()
    {
        return SystemClock.elapsedRealtime();
    }

}
