/*
 * Holds a latitude/longitude pair with its source and the time the object was created. The source
 * can be set and read as an integer code.
 */
package com.dranenor.speedtestengine;

import java.util.Date;

public class LocationFix
{
    public static enum LocationSource
    {
        Unknown,
        IP,
        GPS;
    }

    protected LocationSource source = LocationSource.Unknown;

    protected double latitude = -1;
    protected double longitude = -1;

    protected Date timestamp = null;

    public LocationFix()
    {
        timestamp = new Date();
    }

    public LocationFix(LocationSource source, double latitude, double longitude)
    {
        this.source = source;
        this.latitude = latitude;
        this.longitude = longitude;

        timestamp = new Date();
    }

    /**
     * Code 0 maps to IP and 1 maps to GPS; any other code, such as 5 or -1, becomes Unknown.
     */
    public void setSourceCode(int code)
    {
        switch (code) {
            case 0:
                source = LocationSource.IP;
                break;
            case 1:
                source = LocationSource.GPS;
                break;
            default:
                source = LocationSource.Unknown;
                break;
        }
    }

    /**
     * The inverse of setSourceCode, except that Unknown gives -1. So setSourceCode(5) followed by
     * getSourceCode returns -1.
     */
    protected static int sourceToCode(LocationSource source)
    {
        switch (source) {
            case IP:
                return 0;
            case GPS:
                return 1;
            case Unknown:
            default:
                return -1;
        }
    }

    public int getSourceCode()
    {
        return sourceToCode(source);
    }
}
