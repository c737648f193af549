package com.dranenor.speedtest.view;

public class StateFlags {
    private final boolean enabled;
    private final boolean suppressed;

    public StateFlags(boolean enabled, boolean suppressed) {
        this.enabled = enabled;
        this.suppressed = suppressed;
    }

    /**
     * @return true if enabled and not suppressed, false otherwise
     */
    public boolean isEffective() {
        // Suppression overrides enabled.
        return enabled && !suppressed;
    }
}
