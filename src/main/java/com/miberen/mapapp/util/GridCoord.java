package com.miberen.mapapp.util;

import java.text.DecimalFormat;

/**
 * A coordinate inside a geographic square grid - like UTM or MgrsCoord.
 * <p/>
 */
public class GridCoord {

    enum Rounding {
        floor, round
    }

    /**
     * The fields are public and mutable so that instances can be refilled via set instead of
     * allocated per conversion.
     */
    public int zone;
    public String band;
    public double easting;
    public double northing;
    static final DecimalFormat PAD_FORMAT = new DecimalFormat("00");
    String separator = " ";
    private Rounding rounding = Rounding.round;


    /**
     * Set the values for zone, band, easting and northing.
     * <p/>
     * Call this on an existing instance, so that the instance is reused.
     */
    public GridCoord set(int zone, String band, double easting, double northing) {
        this.zone = zone;
        this.band = band;
        this.easting = easting;
        this.northing = northing;
        return this;
    }

    /**
     * Copy the content from the given {@link GridCoord} into this object's fields' values.
     *
     * @param copyFrom must not be <code>null</code>
     * @return this instance
     */
    public GridCoord copyFrom(GridCoord copyFrom) {
        if (copyFrom == null) throw new IllegalArgumentException("Given coord must not be null!");

        // Only these four fields are copied; separator and rounding keep this instance's values.
        this.zone = copyFrom.zone;
        this.band = copyFrom.band;
        this.easting = copyFrom.easting;
        this.northing = copyFrom.northing;
        return this;
    }

    /**
     * Return the UTM zone number and zone letter.
     */
    public String getZoneBand(){
        // The zone is not padded here, e.g. "5U", while toString gives "05U".
        StringBuilder sb = new StringBuilder(Integer.toString(zone));
        sb.append(band);
        return sb.toString();
    }

    protected String formatCoord(double coord) {
        // The rounded value is cast to int, e.g. 389000.6 gives "389001" with round and "389000"
        // with floor.
        return Integer.toString((int) applyRounding(coord));
    }

    public void setRounding(Rounding rounding) {
        this.rounding = rounding;
    }

    protected double applyRounding(double coord) {
        switch (rounding) {
            case floor:
                coord = Math.floor(coord);
                break;
            case round:
                coord = Math.round(coord);
                break;
        }
        return coord;
    }

    @Override
    public String toString() {
        // For example, zone 5, band "U", easting 389000.6 and northing 5819000.2 give "05U 389001
        // 5819000". A null separator joins the parts directly.
        StringBuilder sb = new StringBuilder(PAD_FORMAT.format(zone));
        sb.append(band);
        sb.append((separator != null) ? separator : "");
        sb.append(formatCoord(easting));
        sb.append((separator != null) ? separator : "");
        sb.append(formatCoord(northing));
        return sb.toString();
    }

}
