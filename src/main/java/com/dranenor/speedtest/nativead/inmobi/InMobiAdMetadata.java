/*
 * Plain holder for one native ad's six display values (icon and image URLs, title, subtitle,
 * call-to-action text and landing URL), filled by its setters and read back by its getters.
 */
package com.dranenor.speedtest.nativead.inmobi;

/**
 * The texts and URLs of an InMobi native ad, parsed from its JSON content.
 */
class InMobiAdMetadata {

    /**
     * Every field starts null and nothing here checks or copies a value, so a getter returns
     * exactly what its setter last stored, null included.
     */
    private String iconUrl;
    private String imageUrl;
    private String title;
    private String subtitle;
    private String callToAction;
    private String landingUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }
}
