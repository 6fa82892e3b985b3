package com.miberen.mapapp.model;

/**
 * Interface encapsulating the basic location properties.
 */
public interface Locatable {

    double getLatitude();

    double getLongitude();

    /**
     * May return 0 when hasAltitude() is false, as WayPoint does, so check hasAltitude() first.
     */
    float getAltitude();

    boolean hasAltitude();

    void setAltitude(float altitude);

    boolean hasTime();

    long getTime();
}
