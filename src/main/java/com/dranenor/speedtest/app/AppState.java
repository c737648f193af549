package com.dranenor.speedtest.app;

import com.dranenor.framework.Listener;
import com.dranenor.framework.ListenerBroadcaster;

/**
 * The AppState object holds an enabled flag and broadcasts an update to
 * listeners whenever that flag changes.
 */
public class AppState {

    private boolean enabled = false;
    private final ListenerBroadcaster<AppState> listeners = new ListenerBroadcaster<>();

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Listeners are notified only on an actual change. Setting the same value twice dispatches
     * nothing. Only package code can change the flag.
     */
    void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            listeners.dispatch(this);
        }
    }

    public void addListener(Listener<AppState> listener) {
        listeners.addListener(listener);
    }

    public void removeListener(Listener<AppState> listener) {
        listeners.removeListener(listener);
    }

}
