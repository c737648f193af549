/*
 * Value describing a connected network by its type, subtype and metered flag; equals and hashCode
 * cover all three fields, so NetworkMonitor treats a change in any of them as a new network.
 */
package com.dranenor.speedtest.app.net;

/**
 * Describes the active network by its type and subtype.
 */
public class NetworkState
{
    private final int type;
    private final int subtype;
    private final boolean metered;

    public NetworkState(int type, int subtype, boolean metered)
    {
        this.type = type;
        this.subtype = subtype;
        this.metered = metered;
    }

    public int getType()
    {
        return type;
    }

    public boolean isMetered()
    {
        return metered;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        NetworkState that = (NetworkState) o;
        if (type != that.type)
        {
            return false;
        }
        if (subtype != that.subtype)
        {
            return false;
        }
        if (metered != that.metered)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields with multiplier 31, e.g. type 1, subtype 0, metered true gives
        // (31*1+0)*31+1 = 962.
        int result = type;
        result = 31 * result + subtype;
        result = 31 * result + (metered ? 1 : 0);
        return result;
    }
}
