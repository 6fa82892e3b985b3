/*
 * Route metadata stored as a base entity: distance, duration in seconds, routing options and
 * profile settings are plain public fields.
 */
package com.miberen.mapapp.model;

public class RouteSummary extends BaseEntity {
    public double distance;
    public int timeSeconds;
    public long timestamp;
    public boolean avoidHighways;
    public boolean avoidTolls;
    public boolean avoidFerries;
    public boolean optimized;
    public int unit;
    public String vehicle;
    public String language;
    public int profileType;

    public int version = 0;

    public RouteSummary() {
        // The constructors chain down to id -1 and a non-temporary entity; the name may be null.
        this(null);
    }

    public RouteSummary(String name) {
        this(-1, name);
    }

    public RouteSummary(long id, String name) {
        super(id, name, false);
    }

    public boolean isOptimized() {
        return optimized;
    }

    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }
}
