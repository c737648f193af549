package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules the engine's readings rest on. */
public class EngineRulesTest {

    @Test
    public void latencyIsTheMinimumAndJitterTheMeanStepOfThePings() {
        LatencyStats stats = new LatencyStats(Stage.Latency);
        for (int ms : new int[]{10, 14, 11}) stats.addValue(ms);
        assertEquals(10, stats.getMin());
        assertEquals(3.5f, stats.getJitter(), 0f);
    }
}
