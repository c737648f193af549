/*
 * String segments used to build nested report paths. Phase keys form the top level and category
 * keys sit beneath them. ReportBuilder writes core and extended under "pre" and "post", and power,
 * location and network under "start" and "end".
 */
package com.dranenor.speedtestengine.reporting;

/**
 * Key constants for the JSON object in the report that various modules contribute to.
 */
public class ReportKeys
{
    public static final String PHASE_PRE = "pre";
    public static final String PHASE_POST = "post";
    public static final String CATEGORY_CORE = "core";
    public static final String CATEGORY_EXTENDED = "extended";
    public static final String CATEGORY_CONSTANTS = "constants";
    public static final String CATEGORY_POWER = "power";
    public static final String CATEGORY_LOCATION = "location";
    public static final String CATEGORY_SENSORS = "sensors";
    public static final String CATEGORY_MOVEMENT = "movement";


    public static final String PHASE_START = "start";
    public static final String PHASE_END = "end";

    public static final String CATEGORY_NETWORK = "network";
}
