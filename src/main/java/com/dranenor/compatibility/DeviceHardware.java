/*
 * Returns the device hardware name through a provider chosen once, when the class loads, by SDK
 * level. From SDK 8 on it gives Build.HARDWARE, and below that it gives null.
 */
package com.dranenor.compatibility;

import android.os.Build;

public class DeviceHardware {

    //
    // HardwareProvider implementation for SDK versions below 8
    //
    private static class NullHardwareProvider implements HardwareProvider {
        @Override
        public String getHardware() {
            return null;
        }
    }

    //
    // HardwareProvider implementation for SDK version 8 and more
    //
    private static class BuildHardwareProvider implements HardwareProvider {
        @Override
        public String getHardware() {
            return Build.HARDWARE;
        }
    }

    private static HardwareProvider provider = null;

    static
    {
        if (Build.VERSION.SDK_INT >= 8)
        {
            provider = new BuildHardwareProvider();
        }
        else
        {
            provider = new NullHardwareProvider();
        }
    }

    // Static interface
    public static String getHardware() {
        // Callers must handle null, which the provider for SDK levels below 8 returns.
        return provider.getHardware();
    }

}
