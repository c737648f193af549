/*
 * Estimates throughput from a running byte count and a progress fraction. The per-slot byte counts
 * are summed by sumValues(), and the base-class average supplies the fraction. Each update passes
 * both values to a SpeedEstimator that is created on first use. The estimator records a sample
 * about every twentieth of progress, then blends an instantaneous rate with the best rate seen
 * across at least half of the progress. getSamples() exports the recorded samples with times
 * relative to the first one.
 */
package com.dranenor.speedtestengine;

import android.os.SystemClock;
import android.util.Log;

import com.dranenor.delegates.LogDelegate;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.suite.ThroughputSample;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ThroughputAverager extends SampleAverager {
    /**
     * Byte counts per slot, sized by the constructor; their sum is the byte total given to the
     * estimator.
     */
    private int[] sampleValues;

    @Unguarded
    public static class Sample {
        /**
         * Negative infinity, so on the first call to estimate() the "moved more than 0.04" test
         * always passes.
         */
        private float fraction = Float.NEGATIVE_INFINITY;
        private long time = 0;
        private int bytes = 0;

        public Sample() {
        }

        public Sample(float fraction, long time, int bytes) {
            setFraction(fraction);
            setTime(time);
            setBytes(bytes);
        }

        public float getFraction() {
            return fraction;
        }

        public void setFraction(float fraction) {
            this.fraction = fraction;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public int getBytes() {
            return bytes;
        }

        public void setBytes(int bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Keeps up to 21 progress samples and the bytes-per-second rates between consecutive ones.
     */
    protected static class SpeedEstimator {
        private int maxIndex;
        private int index;
        private boolean enabled;
        private LogDelegate logger;
        private double smoothing;
        private int offset;

        /**
         * 22 slots each: the recording gate in estimate() keeps maxIndex at 20 or below and index
         * at 19 or below.
         */
        private int[] speeds;
        private Sample[] samples;

        public SpeedEstimator() {
            maxIndex = -1;
            index = -1;
            smoothing = 0;
            // averageSpeed() starts reading rates at this position.
            offset = 2;
            enabled = false;
            logger = null;
            speeds = new int[22];
            samples = new Sample[22];

            // Logging in estimate() needs both this debug flag and an INFO-loggable delegate.
            enabled = NetworkLocationManager.getInstance().isDebug();
            logger = NetworkLocationManager.getInstance().getDelegates();
        }

        /**
         * Swaps in place from both ends toward the middle, ends included: [1, 2, 3] with a = 0 and
         * b = 2 becomes [3, 2, 1].
         */
        public void reverse(int[] array, int a, int b) {
            while (a < b)
            {
                int q = array[a];
                array[a++] = array[b];
                array[b--] = q;
            }
        }

        protected int estimate(float fraction, int bytes) {
            // Capping the fraction at 1 keeps ceil(fraction * 20) at 20 or below, which is what
            // bounds the number of samples.
            fraction = Math.min(1, fraction);
            long ims = SystemClock.uptimeMillis();    /* ims = instant milliseconds */

            int speed = 0;
            int first;
            Sample prev;

            // Before the first recorded sample, compare against an empty one.
            if (maxIndex == -1) {
                prev = new Sample();
            } else {
                prev = samples[maxIndex];
            }

            double segments;
            // A sample is recorded only when the fraction has reached the next twentieth and moved
            // more than 0.04 past the last recorded one. For example, after a sample at 0, a
            // fraction of 0.03 is skipped, while 0.06 (ceil 1.2 = 2, which is at least 1) is
            // recorded as sample 1.
            if ((segments = Math.ceil(fraction * 20)) >= (maxIndex+1)
                    && fraction > (Float.valueOf(prev.getFraction()) + 0.04F))
            {
                Sample currentSample = new Sample(fraction, ims, bytes);

                // Not the first sample, record the speed since the previous one.
                if (fraction > 0 && maxIndex >= 0) {
                    // A rate needs two samples; it is the bytes per second between this sample and
                    // the previous one.
                    long tick = ims - Long.valueOf(prev.getTime());
                    // A zero tick (two samples in the same millisecond) records a rate of 0
                    // instead of dividing by zero; 40000 more bytes over 200 ms gives 200000.
                    int estimate = tick != 0? Math.round((bytes - Integer.valueOf(prev.getBytes()))*1000/tick): 0;
                    speeds[++index] = estimate;
                    Arrays.sort(speeds, 0, index);
                    reverse(speeds, 0, index);
                }

                samples[++maxIndex] = currentSample;
            }

            // Only second and first decide the result; surge appears only in the log line.
            int second = maxSuperSpeed();
            int surge = averageSpeed();
            first = instantSpeed(fraction, bytes);

            // When the best half-span rate beats the instant rate, the result is weighted toward
            // it by the fraction: fraction 0.6, second 1000 and first 800 give 0.6*1000 + 0.4*800
            // = 920.
            if (second > 0 && second > first) {
                speed = ((int)((double) fraction* second + (1.0 - fraction)* first));
            } else {
                speed = first;
            }

            if (enabled && logger.isLoggable("SpeedTestAlgorithm", Log.INFO)) {
                logger.info("SpeedTestAlgorithm", maxIndex + " " + fraction + " " + ims + " " + bytes + " speed: " + speed + " first: " + first + " super: " + second + " super2:" + surge);
            }

            return speed;

        }

        /**
         * Returns 0 at fraction 0. Otherwise samples[0] is the reference point, so at least one
         * sample must already be recorded.
         */
        private int instantSpeed(float fraction, int bytes) {
            int out;

            if (fraction == 0) {
                out = 0;
            } else {
                Sample first = samples[0];
                long last = SystemClock.uptimeMillis();
                // Average rate since the first sample, where the +1 ms keeps the divisor positive:
                // 50000 bytes after 999 ms gives 50000*1000/1000 = 50000.
                double a = 1000.0 * bytes / ((double) last - first.getTime() + 1.0);

                // With at least five samples, a second rate is measured from sample 2 onward,
                // leaving out the earliest samples; past halfway that rate is used alone.
                if (maxIndex >= 4) {
                    Sample interval = samples[2];
                    double b = 1000.0 * (bytes-Integer.valueOf(interval.getBytes())) / ((double) last - interval.getTime() + 1.0);

                    if (fraction > .5) {
                        out = (int)b;
                    } else {
                        out = (int)(((.5 - fraction)*a) + (fraction*b))*2;
                    }
                } else {
                    // Too few samples yet; use the average rate since the first sample.
                    out = (int)a;
                }
            }

            return out;
        }

        /**
         * Highest rate between any two recorded samples at least 0.5 apart in fraction, computed
         * only once five or more samples exist; 0 otherwise.
         */
        private int maxSuperSpeed() {
            int max = 0;

            if (maxIndex >= 4) {
                for (int i = 0, end = maxIndex + 1; i < end; i++) {
                    for (int j = i + 1; j < end; j++) {
                        Sample prev = samples[i];
                        Sample sample = samples[j];
                        if (Float.valueOf(sample.getFraction()) - Float.valueOf(prev.getFraction()) < .50) {
                        } else {
                            double time = Long.valueOf(sample.getTime()) - Long.valueOf(prev.getTime());
                            int speed = (int)Math.round(1000.0*(Integer.valueOf(sample.getBytes()) - Integer.valueOf(prev.getBytes())) / time);

                            if (speed > max) {
                                max = speed;
                            }
                        }
                    }
                }
            }

            return max;
        }

        /**
         * Averages count rates starting at offset, where count is the smoothing share of the rates
         * past offset, capped at the number available; it needs at least five rates.
         */
        private int averageSpeed() {
            int out = 0;

            if (index >= 4) {
                int end = index + 1;
                double total = 0;
                int count = (int)Math.ceil(smoothing * (end - offset));

                count = Math.min(count, end - offset);

                for (int i = offset, offset = (this.offset + count); i < offset; i++ ) {
                    total += Math.floor(speeds[i]);
                }

                out = (int)Math.round(total / (double)count);
            }

            return out;
        }

        /**
         * Returns the live array, where entries past maxIndex are null; the outer getSamples()
         * relies on that to stop.
         */
        public Sample[] getSamples() {
            return this.samples;
        }
    }

    /**
     * Created by the first updateEstimate(), so it stays null, and getSamples() returns an empty
     * list, until then.
     */
    private SpeedEstimator estimator = null;
    private boolean estimatorReady = false;

    private int lastEstimate;
    private int count;

    public ThroughputAverager(Stage stage) {
        this(stage, 1);
    }

    public ThroughputAverager(Stage stage, int size) {
        super(stage, size);
        this.count = size;
        this.lastEstimate = 0;
        sampleValues = new int[count];
        reset2();
    }

    /**
     * Zeroes the byte slots only; the base-class samples and the estimator keep their state.
     */
    public void reset2() {
        for (int i = 0; i < count; i++) {
            sampleValues[i] = 0;
        }
    }

    public void addSample(int bytes, float fraction, int accumulator) {
        super.setSample(bytes, fraction);
        setValue(bytes, accumulator);
        updateEstimate();
    }

    /**
     * Writes slot 0 only, and refreshes the estimate only when there is more than one slot, so
     * with the default size of 1 this never updates lastEstimate.
     */
    public void addValue(int bytes) {
        if (this.count > 0) {
            this.setValue(0, bytes);
            if (this.count > 1) {
                updateEstimate();
            }
        }
    }
    protected void setValue(int i, int bytes) {
        sampleValues[i] = bytes;
    }

    public int getLastEstimate() {
        return this.lastEstimate;
    }

    public int sumValues() {
        int out = 0;
        for (int i = 0; i < count; i++) {
            out += sampleValues[i];
        }
        return out;
    }

    /**
     * Stops at the first null entry because samples fill from index 0. Times become offsets from
     * the first sample, so samples at 1000 and 1250 ms export as 0 and 250.
     */
    public List<ThroughputSample> getSamples() {
        SpeedEstimator e = getEstimator();
        if ( e != null ) {
            ThroughputSample.Builder builder = new ThroughputSample.Builder();
            long time0 = -1;
            for (ThroughputAverager.Sample sample : e.getSamples()) {
                if (sample == null) {
                    break;
                }
                if (time0 == -1) {
                    time0 = sample.getTime();
                }
                builder.addSample(sample.getTime() - time0, sample.getBytes());
            }
            return builder.createSamples();
        }
        return Collections.emptyList();
    }

    /**
     * Each call reads the clock and may record a sample, so the estimate depends on when updates
     * arrive, not just on their values.
     */
    private void updateEstimate() {
        if (!estimatorReady) {
            estimatorReady = true;
            estimator = new SpeedEstimator();
        }
        lastEstimate = estimator.estimate(getAverage(), sumValues());
    }

    protected SpeedEstimator getEstimator() {
        return this.estimator;
    }
}
