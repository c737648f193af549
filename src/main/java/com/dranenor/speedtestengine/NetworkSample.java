package com.dranenor.speedtestengine;

/**
 * The report upload settings: URL, queue and batch size, upload attempts, which reports are sent
 * and how long sensors are watched. Each field is volatile, so a single read or write is seen
 * across threads. A sample as a whole is not updated atomically, and the copy constructor may mix
 * values from concurrent writes.
 */
public class NetworkSample
{
    private volatile String url;
    private volatile int queueSize;
    private volatile int batchSize;
    private volatile boolean sendAllReports;
    private volatile boolean sendExtendedReports;
    private volatile int maxUploadAttempts;
    private volatile long sensorWatchMaxMillis;

    public NetworkSample()
    {}

    public NetworkSample(NetworkSample other)
    {
        url = other.url;
        queueSize = other.queueSize;
        batchSize = other.batchSize;
        sendAllReports = other.sendAllReports;
        sendExtendedReports = other.sendExtendedReports;
        maxUploadAttempts = other.maxUploadAttempts;
        sensorWatchMaxMillis = other.sensorWatchMaxMillis;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setQueueSize(int queueSize)
    {
        this.queueSize = queueSize;
    }

    public int getQueueSize()
    {
        return queueSize;
    }

    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    public boolean isSendAllReports()
    {
        return sendAllReports;
    }

    public void setSendAllReports(boolean sendAllReports)
    {
        this.sendAllReports = sendAllReports;
    }

    public boolean isSendExtendedReports()
    {
        return sendExtendedReports;
    }

    public void setSendExtendedReports(boolean sendExtendedReports)
    {
        this.sendExtendedReports = sendExtendedReports;
    }

    public int getMaxUploadAttempts()
    {
        return maxUploadAttempts;
    }

    public void setMaxUploadAttempts(int maxUploadAttempts)
    {
        this.maxUploadAttempts = maxUploadAttempts;
    }

    public long getSensorWatchMaxMillis()
    {
        return sensorWatchMaxMillis;
    }

    public void setSensorWatchMaxMillis(long sensorWatchMaxMillis)
    {
        this.sensorWatchMaxMillis = sensorWatchMaxMillis;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkSample that = (NetworkSample) o;

        if (queueSize != that.queueSize) return false;
        if (batchSize != that.batchSize) return false;
        if (maxUploadAttempts != that.maxUploadAttempts) return false;
        if (sendAllReports != that.sendAllReports) return false;
        if (sendExtendedReports != that.sendExtendedReports) return false;
        if (sensorWatchMaxMillis != that.sensorWatchMaxMillis) return false;
        // URLs are equal when both are null or when they are equal by equals.
        return !(url != null ? !url.equals(that.url) : that.url != null);

    }

    @Override
    public int hashCode()
    {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + queueSize;
        result = 31 * result + batchSize;
        result = 31 * result + maxUploadAttempts;
        result = 31 * result + (sendAllReports ? 1 : 0);
        result = 31 * result + (sendExtendedReports ? 1 : 0);
        // Folds the high and low 32 bits of the long into the int hash.
        result = 31 * result + (int) (sensorWatchMaxMillis ^ (sensorWatchMaxMillis >>> 32));
        return result;
    }
}
