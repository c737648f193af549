package com.dranenor.speedtestengine;

/**
 * Source of a location, with its numeric code.
 */
public enum LocationProvider
{
    /**
     * These codes differ from the ones LocationFix uses for the same sources.
     */
    Unknown(0),

    Gps(1),

    Ip(2);

    private int code;

    LocationProvider(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return this.code;
    }
}
