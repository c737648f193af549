package com.dranenor.speedtestengine.config;

/**
 * The config's remove-ads product: mode = proId (101 ad-free, 110 yearly), enabled =
 * disableAdRemoval.
 */
public class ConnectionMode {
    private int mode;
    /**
     * Copied from the config's disableAdRemoval flag, so true here means that flag is set.
     */
    private boolean enabled;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
