/*
 * A mutable east/north vector. Every operation changes this instance in place and returns it, so
 * calls can be chained.
 */
package com.miberen.mapapp.model;

public class Vector2D {
    public double east;
    public double north;

    public double length() {
        return Math.sqrt(east * east + north * north);
    }

    public Vector2D scale(double s) {
        east *= s;
        north *= s;
        return this;
    }

    public Vector2D set(float x, float y) {
        east = x;
        north = y;
        return this;
    }

    public Vector2D subtract(Vector2D other) {
        this.east -= other.east;
        this.north -= other.north;
        return this;
    }

    public Vector2D normalize() {
        double length = length();
        // A zero-length vector is left as it is instead of being divided by zero.
        if (length != 0) {
            east = east / length;
            north = north / length;
        }
        return this;
    }

    /**
     * @return the angle of atan2(north, east) in degrees, mapped to the range 0..360
     */
    public float bearingDegrees() {
        float deg = (float) Math.toDegrees(Math.atan2(north, east));
        // For example, east 0 and north -1 give atan2 of -90 degrees, which maps to 270.
        return (deg < 0) ? (deg + 360) : deg;
    }
}
