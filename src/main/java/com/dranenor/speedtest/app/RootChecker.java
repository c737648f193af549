package com.dranenor.speedtest.app;

/**
 * Checks if a device has been rooted.
 */
public interface RootChecker {

    /**
     * Called to decide whether the device looks rooted. Implementations choose the checks.
     */
    boolean isRooted();
}
