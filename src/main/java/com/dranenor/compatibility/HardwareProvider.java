package com.dranenor.compatibility;

//
// Supplies the device hardware name
//
public interface HardwareProvider {

    /**
     * May return null when the name is unavailable.
     */
    public String getHardware();
}
