package com.dranenor.speedtestcommon.analytics;

/**
 * The config's useAppFlyer: whether the AppsFlyer service gets the tracker's events.
 */
public class AnalyticsFlag {
    /**
     * Defaults to false, so a flag never set keeps AppsFlyer off.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
