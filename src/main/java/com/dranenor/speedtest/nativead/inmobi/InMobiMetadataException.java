/*
 * Checked exception for InMobi ad content that could not be parsed, keeping the cause.
 */
package com.dranenor.speedtest.nativead.inmobi;

public class InMobiMetadataException extends Exception {

    public InMobiMetadataException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
