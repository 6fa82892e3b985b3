// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls.
package com.google.android.gms.ads;

import android.location.Location;

/**
 * The targeting of one ad request.
 */
public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Location location;
    private final int gender;

    private AdRequest(Builder builder) {
        this.location = builder.location;
        this.gender = builder.gender;
    }

    public Location getLocation() {
        return location;
    }

    public int getGender() {
        return gender;
    }

    public static final class Builder {
        private Location location;
        private int gender = GENDER_UNKNOWN;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
