/*
 * Immutable pairing of an external IP string with the InterfaceInfo of a local interface. Both
 * values are fixed at construction and may be null; equals, hashCode and toString all cover both
 * fields, so two instances built from equal parts compare equal and can serve as map keys.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

@NativeCallable
public class DeviceIpInfo
{
    private final String mExternalIp;
    private final InterfaceInfo mInterfaceInfo;

    public DeviceIpInfo(String externalIp, InterfaceInfo interfaceInfo)
    {
        mExternalIp = externalIp;
        mInterfaceInfo = interfaceInfo;
    }

    public String getExternalIp()
    {
        return mExternalIp;
    }

    public InterfaceInfo getInterfaceInfo()
    {
        return mInterfaceInfo;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceIpInfo that = (DeviceIpInfo) o;

        // Null-safe comparison: two null external IPs match, but a null against a non-null value
        // does not; the interface check then defers to InterfaceInfo.equals.
        if (mExternalIp != null ? !mExternalIp.equals(that.mExternalIp) : that.mExternalIp != null)
            return false;
        return mInterfaceInfo != null ? mInterfaceInfo.equals(that.mInterfaceInfo) : that.mInterfaceInfo == null;
    }

    @Override
    public int hashCode()
    {
        int result = mExternalIp != null ? mExternalIp.hashCode() : 0;
        result = 31 * result + (mInterfaceInfo != null ? mInterfaceInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "DeviceIpInfo{" +
                "mExternalIp='" + mExternalIp + '\'' +
                ", mInterfaceInfo=" + mInterfaceInfo +
                '}';
    }
}
