package com.dranenor.speedtest.app;

import android.content.Context;

import java.io.File;

/**
 * This class uses several techniques to deduce if a device is rooted:
 * the checks of the fabric core library, followed by a search for an
 * su binary in the static list of directories below.
 */
public class TelephonyMonitor implements RootChecker {
    /**
     * Directories without a trailing slash, because "/su" is appended to each.
     */
    private static final String[] ROOT_PATHS = new String[] {
            "/bin",
            "/sbin",
            "/vendor/bin",
            "/system/sbin",
            "/system/bin",
            "/system/xbin"
    };

    private final Context context;
    private final RootProbe probe;

    public TelephonyMonitor(Context context) {
        this(context, new RootProbe());
    }

    public TelephonyMonitor(Context context, RootProbe probe) {
        this.context = context;
        this.probe = probe;
    }

    @Override
    public boolean isRooted() {
        if (probe.isEmulatorDevice(context)) {
            return false;
        }
        if (probe.isRootedDevice(context)) {
            return true;
        }
        return hasSuBinary();
    }

    private boolean hasSuBinary() {
        // Returns on the first hit, so the search order only affects how many paths are probed.
        for (String path : ROOT_PATHS) {
            if (probe.isRegularFile(path + "/su")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Design for inheritance mocking
     */
    protected static class RootProbe {
        protected boolean isEmulatorDevice(Context context) {
            return io.fabric.sdk.android.services.common.CommonUtils.isEmulator(context);
        }

        protected boolean isRootedDevice(Context context) {
            return io.fabric.sdk.android.services.common.CommonUtils.isRooted(context);
        }

        protected boolean isRegularFile(String path) {
            File file = new File(path);
            // A directory named su does not count. Only an existing regular file does.
            return file.exists() && file.isFile();
        }
    }

}
