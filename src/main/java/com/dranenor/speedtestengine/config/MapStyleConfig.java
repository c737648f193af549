/*
 * Plain holder for the coverage-map settings taken from the config. Every field has a getter and a
 * setter, except accessToken, which can only be set, and retryCount, which can only be read.
 */
package com.dranenor.speedtestengine.config;

/**
 * The config's coverage settings: minZoomLevel = promptBackgroundScanningInterval (ms),
 * maxZoomLevel = promptBackgroundScanningCount, showLabels = deviceCompatible, tileCacheSize =
 * maxCarrierDisplayCount, styleUrl = mapStyleUrl, accessToken = mapAccessToken, username =
 * mapUrlSubdomain.
 */
public class MapStyleConfig {
    private int minZoomLevel;
    private int maxZoomLevel;
    private boolean showLabels;
    private int tileCacheSize;
    private String styleUrl;
    private String accessToken;
    private String username;
    /**
     * Nothing in this class changes retryCount after it starts at 1, so getRetryCount returns 1
     * here.
     */
    private int retryCount = 1;

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public int getTileCacheSize() {
        return tileCacheSize;
    }

    public void setTileCacheSize(int tileCacheSize) {
        this.tileCacheSize = tileCacheSize;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
