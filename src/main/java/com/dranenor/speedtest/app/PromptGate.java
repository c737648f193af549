/*
 * Lets a caller ask whether the gate is available right now.
 */
package com.dranenor.speedtest.app;

public interface PromptGate {
    boolean isAvailable();
}
