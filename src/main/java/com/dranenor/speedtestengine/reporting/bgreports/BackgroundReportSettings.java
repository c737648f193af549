/*
 * Mutable value object for the background-report and network-connect job settings, with defaults
 * set in the field initializers. Instances come only from createDefault, and value equality over
 * all six fields lets the scheduler skip rescheduling when a refreshed config matches the current
 * one.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import java.util.concurrent.TimeUnit;

public class BackgroundReportSettings
{
    private boolean featureEnabled = true;
    /**
     * One hour, 3,600,000 ms; JobSchedulerV21 uses it as the report job's period and half of it,
     * 1,800,000 ms, as the second setJobPeriod argument.
     */
    private long intervalMillis = TimeUnit.HOURS.toMillis(1);

    // By default, background reports are off until the user opts in.
    private boolean enabledByDefault = false;

    /**
     * One day; JobSchedulerV21 uses this as the network-connect job's period, and a value below 1
     * makes it cancel that job instead.
     */
    private long networkConnectKeepAliveMillis = TimeUnit.DAYS.toMillis(1);
    /**
     * One minute; NetworkConnectJobService holds each network-connect job open this long before
     * finishing it.
     */
    private long networkConnectIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    /**
     * Five seconds; BGReportJobService keeps the sensors and job alive this long after the last
     * report finishes.
     */
    private long keepAliveMillis = TimeUnit.SECONDS.toMillis(5);

    private BackgroundReportSettings()
    {
    }

    static public BackgroundReportSettings createDefault()
    {
        return new BackgroundReportSettings();
    }

    public boolean isFeatureEnabled()
    {
        return featureEnabled;
    }

    public void setFeatureEnabled(boolean featureEnabled)
    {
        this.featureEnabled = featureEnabled;
    }

    public long getIntervalMillis()
    {
        return intervalMillis;
    }

    public void setIntervalMillis(long intervalMillis)
    {
        this.intervalMillis = intervalMillis;
    }

    public boolean isEnabledByDefault()
    {
        return enabledByDefault;
    }

    public void setEnabledByDefault(boolean enabledByDefault)
    {
        this.enabledByDefault = enabledByDefault;
    }

    public long getNetworkConnectKeepAliveMillis()
    {
        return networkConnectKeepAliveMillis;
    }

    public void setNetworkConnectKeepAliveMillis(long networkConnectKeepAliveMillis)
    {
        this.networkConnectKeepAliveMillis = networkConnectKeepAliveMillis;
    }

    public long getNetworkConnectIntervalMillis()
    {
        return networkConnectIntervalMillis;
    }

    public void setNetworkConnectIntervalMillis(long networkConnectIntervalMillis)
    {
        this.networkConnectIntervalMillis = networkConnectIntervalMillis;
    }

    public long getKeepAliveMillis()
    {
        return keepAliveMillis;
    }

    public void setKeepAliveMillis(long keepAliveMillis)
    {
        this.keepAliveMillis = keepAliveMillis;
    }

    @Override public boolean equals(Object o)
    {
        boolean result;
        // Every field takes part, the same set hashCode uses, so equal objects always hash alike.
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {

            BackgroundReportSettings that = (BackgroundReportSettings)o;

            if (featureEnabled != that.featureEnabled) {
                result = false;
            } else if (intervalMillis != that.intervalMillis) {
                result = false;
            } else if (enabledByDefault != that.enabledByDefault) {
                result = false;
            } else if (networkConnectKeepAliveMillis != that.networkConnectKeepAliveMillis) {
                result = false;
            } else if (networkConnectIntervalMillis != that.networkConnectIntervalMillis) {
                result = false;
            } else {
                result = keepAliveMillis == that.keepAliveMillis;
            }
        }

        return result;
    }

    @Override public int hashCode()
    {
        int result = (featureEnabled ? 1 : 0);
        // Folds each long into an int by XOR of its high and low halves; for the default 3,600,000
        // the high half is 0, so the value itself is added.
        result = 31 * result + (int)(intervalMillis ^ (intervalMillis >>> 32));
        result = 31 * result + (enabledByDefault ? 1 : 0);
        result = 31 * result +
            (int)(networkConnectKeepAliveMillis ^ (networkConnectKeepAliveMillis >>> 32));
        result = 31 * result +
            (int)(networkConnectIntervalMillis ^ (networkConnectIntervalMillis >>> 32));
        result = 31 * result + (int)(keepAliveMillis ^ (keepAliveMillis >>> 32));
        return result;
    }
}
