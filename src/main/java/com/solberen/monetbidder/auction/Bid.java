package com.solberen.monetbidder.auction;

/**
 * One bidder's bid for an ad unit; it is valid until it expires.
 */
public class Bid {

    public String id;
    public String bidder;
    public String adUnitId;
    public double cpm;
    /** Wall-clock time in ms after which the bid may no longer be used. */
    public long expiration;

    public boolean isValid() {
        // The bid is valid strictly before expiration and follows the device's wall clock, so a
        // clock change shifts validity.
        return System.currentTimeMillis() < expiration;
    }

    @Override
    public String toString() {
        return "Bid{id=" + id + ", bidder=" + bidder + ", adUnitId=" + adUnitId + ", cpm=" + cpm + "}";
    }
}
