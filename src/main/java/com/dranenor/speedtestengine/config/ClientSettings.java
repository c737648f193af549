/*
 * Mutable holder filled through setters. Every field is an object type, so each stays null until
 * set, and readers must treat null as not configured. Getters return the stored list and map
 * themselves, not copies.
 */
package com.dranenor.speedtestengine.config;

import java.util.List;
import java.util.Map;

/**
 * The config's ad settings (&lt;ad&gt;): native ads off, the native waterfall, ads per session,
 * appMonet, targeting, the DFP banner id and the DFP native id.
 */
public class ClientSettings {
    /**
     * A Boolean rather than a boolean, so "not set" (null) stays distinct from false;
     * auto-unboxing a null here throws NullPointerException.
     */
    private Boolean nativeAdsDisabled;
    private List<String> nativeWaterfall;
    private Integer adsPerSession;
    private Boolean monetEnabled;
    /**
     * Stored by reference, so a caller that changes the map after setTargeting also changes these
     * settings.
     */
    private Map<String, String> targeting;
    private String dfpBannerId;
    private String dfpNativeId;

    public Boolean getNativeAdsDisabled() {
        return nativeAdsDisabled;
    }

    public void setNativeAdsDisabled(Boolean nativeAdsDisabled) {
        this.nativeAdsDisabled = nativeAdsDisabled;
    }

    public List<String> getNativeWaterfall() {
        return nativeWaterfall;
    }

    public void setNativeWaterfall(List<String> nativeWaterfall) {
        this.nativeWaterfall = nativeWaterfall;
    }

    public Integer getAdsPerSession() {
        return adsPerSession;
    }

    public void setAdsPerSession(Integer adsPerSession) {
        this.adsPerSession = adsPerSession;
    }

    public Boolean getMonetEnabled() {
        return monetEnabled;
    }

    public void setMonetEnabled(Boolean monetEnabled) {
        this.monetEnabled = monetEnabled;
    }

    public Map<String, String> getTargeting() {
        return targeting;
    }

    public void setTargeting(Map<String, String> targeting) {
        this.targeting = targeting;
    }

    public String getDfpBannerId() {
        return dfpBannerId;
    }

    public void setDfpBannerId(String dfpBannerId) {
        this.dfpBannerId = dfpBannerId;
    }

    public void setDfpNativeId(String dfpNativeId) {
        this.dfpNativeId = dfpNativeId;
    }
}
