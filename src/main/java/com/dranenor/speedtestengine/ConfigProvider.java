package com.dranenor.speedtestengine;

import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * Gives access to a test-session config that may still be loading.
 */
public interface ConfigProvider {
    /**
     * Calls the callback's onReady once a config is available, or its onError if retrieving it fails.
     */
    void requestConfig(ConfigCallback configCallback);

    /**
     * Return the current TestSessionConfig
     */
    TestSessionConfig getConfig();

    /**
     * Exactly one of these is expected per request, once the result is known.
     */
    interface ConfigCallback {
        void onReady();
        void onError(Exception error);
    }
}
