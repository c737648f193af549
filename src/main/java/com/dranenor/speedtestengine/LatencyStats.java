/*
 * Collects latency samples in arrival order, keeping the smallest one and deriving jitter from the
 * differences between consecutive values.
 */
package com.dranenor.speedtestengine;

import java.util.ArrayList;
import java.util.List;

public class LatencyStats extends SampleAverager
{

    private int minimum;

    private List<Integer> values;

    public LatencyStats(Stage stage) {
        super(stage);

        this.values = new ArrayList<>();
        // -1 stands for "no sample yet", so getMin() returns -1 until the first addValue().
        this.minimum = -1;
    }

    public int getMin() {
        return this.minimum;
    }

    public void addValue(int sample) {
        this.values.add(sample);

        if (this.minimum == -1 || this.minimum > sample) {
            this.minimum = sample;
        }
    }

    /**
     * Mean absolute difference between neighbouring values: 10, 14, 12 give (4 + 2) / 2 = 3.0, and
     * fewer than two values give 0.
     */
    public float getJitter() {
        int max_index = this.values.size() - 1;

        int sum = 0;
        for (int i = 0; i < max_index; i++) {
            sum += Math.abs(this.values.get(i) - this.values.get(i + 1));
        }

        float out = 0;
        if (max_index > 0) {
            out = (float) sum / max_index;
        }

        return out;

    }
}
