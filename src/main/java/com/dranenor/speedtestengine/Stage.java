/*
 * Test stages; None means no stage is currently running.
 */
package com.dranenor.speedtestengine;

public enum Stage {
    None,
    Latency,
    Download,
    Upload
}
