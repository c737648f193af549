/*
 * Immutable pair of an IP string and the name of the network interface it belongs to, used inside
 * DeviceIpInfo. Either value may be null; equals and hashCode treat null as a value of its own,
 * which matches only another null.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

@NativeCallable
public class InterfaceInfo
{
    private final String mIp;
    private final String mInterfaceName;

    public InterfaceInfo(String ip, String interfaceName)
    {
        mIp = ip;
        mInterfaceName = interfaceName;
    }

    public String getIp()
    {
        return mIp;
    }

    public String getInterfaceName()
    {
        return mInterfaceName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InterfaceInfo that = (InterfaceInfo) o;

        if (mIp != null ? !mIp.equals(that.mIp) : that.mIp != null) return false;
        return mInterfaceName != null ? mInterfaceName.equals(that.mInterfaceName) : that.mInterfaceName == null;
    }

    @Override
    public int hashCode()
    {
        // Null fields contribute 0, so an instance with both fields null hashes to 0, and one with
        // only a name hashes to that name's hash code.
        int result = mIp != null ? mIp.hashCode() : 0;
        result = 31 * result + (mInterfaceName != null ? mInterfaceName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "InterfaceInfo{" +
                "mIp='" + mIp + '\'' +
                ", mInterfaceName='" + mInterfaceName + '\'' +
                '}';
    }
}
