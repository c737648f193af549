/*
 * Storage for one timestamp, with -1 used by the implementations here for none.
 */
package com.dranenor.speedtest.userprompt;

public interface PromptDatastore {

    long getLastTimestamp();

    void setLastTimestamp(long timestamp);
}
