package com.dranenor.speedtestengine;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

/**
 * Mutable server record. -1 and null mark unset values. Distance is only set through the
 * setDistance or updateDistance methods.
 */
public class ServerInfo {
    
    private static final boolean DEBUG = false;
    private long id = -1;
    private String uri = null;
    private String tcpHost = null;
    private double latitude = -1;
    private double longitude = -1;
    private String name = null;
    private String sponsor = null;
    private double distance = -1;
    private boolean reachable = false;
    private int rank = 0;
    
    public ServerInfo() {}
    
    public ServerInfo(long id, String uri, double latitude, double longitude,
                      String name, String sponsor) {
        this.id         = id;
        this.uri        = uri;
        this.longitude  = longitude;
        this.latitude   = latitude;
        this.name       = name;
        this.sponsor    = sponsor;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getId() {
        return id;
    }
    
    public void setUri(String uri) {
        this.uri = uri;
    }
    
    public String getUri() {
        return uri;
    }
    
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public double getLatitude() {
        return latitude;
    }
    
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public double getLongitude() {
        return longitude;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getSponsor() {
        return sponsor;
    }

    public double getDistance() {
        return distance;
    }

    public String getTcpHost() {
        return tcpHost;
    }

    public void setTcpHost(String tcpHost) {
        this.tcpHost = tcpHost;
    }

    public double distanceTo(LocationFix fix) {
        return greatCircleKm(fix.latitude, fix.longitude, this.latitude, this.longitude);
    }

    public double distanceTo(double latitude, double longitude) {
        return greatCircleKm(latitude, longitude, this.latitude, this.longitude);
    }

    /**
     * Like the instance methods, this keeps the lat/long order the formula expects.
     */
    public static double distanceBetween(LocationFix fix1, LocationFix fix2) {
        return greatCircleKm(fix1.latitude, fix1.longitude, fix2.latitude, fix2.longitude);
    }

    /**
     * Use the cosine law to calculate distance between two sets of co-ordinates
     * 
     * @param lat1 latitude of first point
     * @param long1 longitude of first point
     * @param lat2 latitude of second point
     * @param long2 longitude of second point
     * 
     * @return distance, in kilometers, between given co-ordinates
     */
    public static double greatCircleKm(double lat1, double long1,
    								   double lat2, double long2) {
        // Use spherical law of cosines to calculate distance, in radians
        double sines = Math.sin(toRadians(lat2)) * Math.sin(toRadians(lat1));
        // Acos of a product slightly above 1 from rounding yields NaN for identical points.
        double cosines = Math.cos(toRadians(lat2)) * Math.cos(toRadians(lat1));
        
        // Calculate angular distance, translated to degrees
        double angle = toDegrees(Math.acos(Math.cos(toRadians(long2 - long1)) * cosines + sines));
        
        // 60 x 1.1515 statute miles per degree, 1.609344 kilometers per mile
        return angle * 60.0 * 1.853159616;
    }

    /**
     * Distance is in kilometres when it comes from the update methods.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void updateDistance(double latitude, double longitude) {
    	distance = distanceTo(latitude, longitude);
    }

    public void updateDistance(LocationFix fix) {
        distance = distanceTo(fix);
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    private static double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    private static double toDegrees(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /**
     * Distance is not cleared, so it keeps its last value after a reset.
     */
    public void reset() {
        id = -1;
        uri = null;
        tcpHost = null;
        latitude = -1;
        longitude = -1;
        name = null;
        sponsor = null;
        reachable = false;
        rank = 0;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Extracts host and port from HOST value of API record.
     * <p>
     * Format is SPEC = <host><COLON><port>
     * @param spec the HOST value from API record
     * @return Host/Port pair, Null if cannot be parsed
     */
    public static Pair<String, Integer> parseHost(final String spec) {
        // Only a single colon is accepted, e.g. "host.example:8080" gives ("host.example", 8080).
        // An IPv6 literal or a bare host returns null, and so does a null or empty spec.
        Pair<String, Integer> pair = null;
        if (!TextUtils.isEmpty(spec)) {
            int port;
            String[] pieces = spec.split(":");
            if (pieces.length != 2) {
                Log.w("SpeedTestDebug", "Invalid host value: " + spec);
            } else {
                try {
                    port = Integer.parseInt(pieces[1]);
                    pair = Pair.create(pieces[0], port);
                } catch (NumberFormatException ex) {
                    Log.w("SpeedTestDebug", "Invalid port value: " + pieces[1]);
                }
            }
        }
        return pair;
    }
}
