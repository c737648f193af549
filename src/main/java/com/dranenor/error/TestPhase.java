package com.dranenor.error;

import com.dranenor.speedtestengine.Stage;

/**
 * The phase of speed test.
 * <ul>
 *  <li>{@link TestPhase#DOWNLOAD}: indicate it is under download phase.</li>
 *  <li>{@link TestPhase#LATENCY}:  indicate it is under latency phase.</li>
 *  <li>{@link TestPhase#PREPARATION}: indicate it is under preparation phase.</li>
 *  <li>{@link TestPhase#STANDBY}: indicate it is under standby phase.</li>
 *  <li>{@link TestPhase#UNKNOWN}:  indicate unknown.</li>
 *  <li>{@link TestPhase#UPLOAD}: indicate it is under upload phase.</li>
 * </ul>
 */
public enum  TestPhase {

    /**
     * Each constant carries its own number, so the order of constants does not fix those numbers.
     */
    UNKNOWN(0), STANDBY(1), PREPARATION(2), LATENCY(3), DOWNLOAD(4), UPLOAD(5);

    private int value;

    TestPhase(int value) {
        this.value = value;
    }

    /**
     * Only the latency, download and upload stages map; every other stage gives UNKNOWN.
     */
    public static TestPhase fromTestType(Stage type) {
        TestPhase phase;

        switch (type) {
            case Latency: {
                phase = LATENCY; }
                break;
            case Download: {
                phase = DOWNLOAD; }
                break;
            case Upload: {
                phase = UPLOAD; }
                break;
            default: {
                phase = UNKNOWN; }
        }

        return phase;
    }

}
