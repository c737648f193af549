/*
 * Holds a fixed number of float slots and reports their mean. Callers either write slots by index
 * or call addSample(), which overwrites slot zero, so with the default capacity of one the average
 * is simply the latest sample.
 */
package com.dranenor.speedtestengine;

public class SampleAverager {
    private int capacity = 0;
    private float[] samples;
    private Stage stage;
    private boolean enabled = false;

    public SampleAverager(Stage stage, int size) {
        capacity = size;
        this.stage = stage;
        samples = new float[capacity];
        for (int i = 0; i < capacity; i++) {
            samples[i] = 0;
        }
    }


    public SampleAverager(Stage stage) {
        this(stage, 1);
    }

    /**
     * Divides by the capacity, not by the number of slots written, so unset slots count as zero:
     * capacity 4 with one slot at 8 averages 2.
     */
    public float getAverage() {
        float out = 0;
        if (this.capacity > 0) {
            for (int i = 0; i < capacity; i++) {
                out += samples[i];
            }
            out /= this.capacity;
        }
        return out;
    }

    public void reset() {
        for (int i = 0; i < capacity; i++) {
            samples[i] = 0;
        }
    }

    /**
     * There is no bounds check, so an index outside 0..capacity-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSample(int i, float value) {
        samples[i] = value;
    }

    public void addSample(float sample) {
        if (this.capacity > 0)
            this.setSample(0, sample);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
