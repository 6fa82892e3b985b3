package com.miberen.mapapp.util;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates the approximate sunrise and sunset times of the current day for a position.
 */
public class SunTimes {

    /**
     * SimpleDateFormat is not synchronized, so this shared static instance must not be used from
     * several threads at once.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    private final double latitude;
    private final double longitude;

    /**
     * Hours after local midnight as a fraction, e.g. 6.5 is 06:30. They are computed once in the
     * constructor for the date at that moment.
     */
    private double sunriseHours;
    private double sunsetHours;
    private double latRadians;

    private Date sunriseDate;
    private Date sunsetDate;

    public SunTimes(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        calculate();
    }

    public SunTimes(Location loc) {
        this(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * The times are symmetric around noon, corrected by the equation of time. With a 6 h hour
     * angle and no correction this gives 6.0, and computeSunset gives 18.0, both still for
     * longitude 0.
     */
    private double computeSunrise(double dayOfYear) {
        double dec = solarDeclination(dayOfYear);
        double hourAngle = hourAngle(dec);
        double eqTime = equationOfTime(dayOfYear);
        return 12 - hourAngle - eqTime;
    }

    private double computeSunset(double dayOfYear) {
        double dec = solarDeclination(dayOfYear);
        double hourAngle = hourAngle(dec);
        double eqTime = equationOfTime(dayOfYear);
        return 12 + hourAngle - eqTime;
    }

    private double hourAngle(double dec) {
        // latRadians must already be set by calculate(). When the acos argument leaves [-1, 1], as
        // in polar day or night, the result is NaN.
        double ha = Math.acos(
                (Math.sin(-0.01454441043328608) - Math.sin(latRadians) * Math.sin(dec))
                        / (Math.cos(latRadians) * Math.cos(dec)));
        // Radians to hours: π, half a turn, equals 12 hours.
        ha = 12 * ha / Math.PI;
        return ha;
    }

    private double equationOfTime(double dayOfYear) {
        return -0.170869921174742 * Math.sin(0.0336997028793971 * dayOfYear + 0.465419984181394)
                - 0.129890681040717 * Math.sin(0.0178674832556871 * dayOfYear - 0.167936777524864);
    }

    private double solarDeclination(double dayOfYear) {
        // The result is in radians, because hourAngle passes it straight to Math.sin and Math.cos.
        return 0.409526325277017 * Math.sin(0.0169060504029192 * (dayOfYear - 80.0856919827619));
    }

    private void calculate() {
        Calendar c = Calendar.getInstance();
        // The zone offset in hours including daylight saving, e.g. 7,200,000 ms gives 2.0.
        double local = TimeZone.getDefault().getOffset(c.getTime().getTime()) / 3600000d;

        double dayOfYear = c.get(Calendar.DAY_OF_YEAR);

        // This must run before computeSunrise and computeSunset, which read latRadians through
        // hourAngle.
        latRadians = latitude * (Math.PI / 180);

        // These results are still for longitude 0. Each 15° east moves the times one hour earlier,
        // e.g. longitude 15 subtracts 1.0 below.
        sunriseHours = computeSunrise(dayOfYear);
        sunsetHours = computeSunset(dayOfYear);

        // Change sunrise and sunset times to local time
        sunriseHours = sunriseHours - longitude / 15 + local;
        sunsetHours = sunsetHours - longitude / 15 + local;
    }

    /**
     * Returns the sunrise as a {@link Date} instance
     */
    public Date getSunrise() {
        // The date is built lazily from the hours fixed at construction and then cached. The date
        // part is today's at the first call.
        if (sunriseDate == null) {
            Calendar cal = Calendar.getInstance();
            int sunriseH = (int) Math.floor(sunriseHours);
            cal.set(Calendar.HOUR_OF_DAY, sunriseH);
            // Converts the fraction of the hour to minutes, e.g. 6.5 - 6 = 0.5 gives 30. Seconds
            // of the fraction are truncated.
            cal.set(Calendar.MINUTE, (int) ((sunriseHours - sunriseH) * 60d));
            sunriseDate = cal.getTime();
        }

        return sunriseDate;
    }

    /**
     * Returns the sunrise time as a String formatted by the pattern <code>HH:mm</code>
     */
    public String getSunriseText() {
        return TIME_FORMAT.format(getSunrise());
    }

    /**
     * Returns the sunset as a {@link Date}.
     */
    public Date getSunset() {
        if (sunsetDate == null) {
            Calendar cal = Calendar.getInstance();
            int sunsetH = (int) Math.floor(sunsetHours);
            cal.set(Calendar.HOUR_OF_DAY, sunsetH);
            cal.set(Calendar.MINUTE, (int) (sunsetHours % sunsetH * 60d));
            sunsetDate = cal.getTime();
        }
        return sunsetDate;
    }

    /**
     * Returns the sunset time as a String formatted by the pattern <code>HH:mm</code>
     */
    public String getSunsetText() {
        return TIME_FORMAT.format(getSunset());
    }
}
