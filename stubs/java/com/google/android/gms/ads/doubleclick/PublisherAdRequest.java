// Stand-in for the Google Mobile Ads SDK: the ad request and its builder, holding the targeting
// the app sets.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;

public final class PublisherAdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    private static final int GENDER_UNKNOWN = 0;

    private final String contentUrl;
    private final Location location;
    private final Bundle customTargeting;

    private PublisherAdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        location = builder.location;
        customTargeting = new Bundle(builder.customTargeting);
    }

    /** The app sets no birthday, gender or publisher id. */
    public Date getBirthday() {
        return null;
    }

    public int getGender() {
        return GENDER_UNKNOWN;
    }

    public String getPublisherProvidedId() {
        return null;
    }

    public Location getLocation() {
        return location;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {

        private String contentUrl;
        private Location location;
        private final Bundle customTargeting = new Bundle();

        /** The placeholder ad is the same for every device, test device or not. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
