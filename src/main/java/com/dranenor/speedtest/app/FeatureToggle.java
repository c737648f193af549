/*
 * Contract for a single on/off switch queried through isEnabled.
 */
package com.dranenor.speedtest.app;

public interface FeatureToggle {
    boolean isEnabled();
}
