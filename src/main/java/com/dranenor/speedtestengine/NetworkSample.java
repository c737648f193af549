package com.dranenor.speedtestengine;

/**
 * Each field is volatile, so a single read or write is seen across threads. A sample as a whole is
 * not updated atomically, and the copy constructor may mix values from concurrent writes.
 */
public class NetworkSample
{
    private volatile String name;
    private volatile int rank;
    private volatile int count;
    private volatile boolean roaming;
    private volatile boolean connected;
    private volatile int level;
    private volatile long durationMillis;

    public NetworkSample()
    {}

    public NetworkSample(NetworkSample other)
    {
        name = other.name;
        rank = other.rank;
        count = other.count;
        roaming = other.roaming;
        connected = other.connected;
        level = other.level;
        durationMillis = other.durationMillis;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public int getRank()
    {
        return rank;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isRoaming()
    {
        return roaming;
    }

    public void setRoaming(boolean roaming)
    {
        this.roaming = roaming;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkSample that = (NetworkSample) o;

        if (rank != that.rank) return false;
        if (count != that.count) return false;
        if (level != that.level) return false;
        if (roaming != that.roaming) return false;
        if (connected != that.connected) return false;
        if (durationMillis != that.durationMillis) return false;
        // Names are equal when both are null or when they are equal by equals.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + rank;
        result = 31 * result + count;
        result = 31 * result + level;
        result = 31 * result + (roaming ? 1 : 0);
        result = 31 * result + (connected ? 1 : 0);
        // Folds the high and low 32 bits of the long into the int hash.
        result = 31 * result + (int) (durationMillis ^ (durationMillis >>> 32));
        return result;
    }
}
