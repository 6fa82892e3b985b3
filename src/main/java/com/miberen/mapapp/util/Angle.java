/*
 * Holds an angle both as a signed decimal value and as unsigned degrees, minutes and seconds with
 * a separate sign. Input arrives through the constructors, through parse for text with hemisphere
 * letters, or through parseDecimal for plain numbers. setDecimalValue splits a decimal into parts
 * and normalizes them, while setDegreesMinutesSeconds only recomputes the decimal. The formatters
 * print the unsigned parts and show the direction as a trailing N/S or E/W letter.
 */
package com.miberen.mapapp.util;

import java.text.DecimalFormat;

/**
 * Use to represent an angle with degrees, minutes and seconds.
 *
 */
public class Angle extends ValueFormatter {

    /**
     * A DecimalFormat built from a pattern alone uses the default locale's symbols, so the decimal
     * separator may be a comma.
     */
    private static final DecimalFormat decimalDegreesFormat = new DecimalFormat("##.0000");
    private static final DecimalFormat degreesFormat = new DecimalFormat("###");
    private static final DecimalFormat minutesFormat = new DecimalFormat("00.###");
    private static final DecimalFormat decimalMinutesFormat = new DecimalFormat("0.000");
    private static final DecimalFormat secondsFormat = new DecimalFormat("0.#");
    private static final DecimalFormat paddedSecondsFormat = new DecimalFormat("00.00");

    private double decimalValue;
    /**
     * degrees holds only the magnitude, and sign is +1 or -1.
     */
    private int degrees;
    private double minutes;
    private double seconds;
    private int sign = 1;
    private boolean normalize = true;

    /**
     * The decimal places used when rounding minutes and seconds during normalization.
     */
    private int decimalPlaces = 1;

    public static enum AngleFormat {
        /** Format as degrees, minutes and seconds. */
        DEGMINSEC, /** Format as degrees and decimal minutes */
        DEGMIN,
        /**
         * Seconds get two integer and two fraction digits, e.g. 5 prints as 05.00.
         */
        DEGMINSEC_STEADY_LENGTH
    }

    public Angle(double decimal) {
        super();
        setDecimalValue(decimal);
    }

    public Angle(int degrees, double minutes, double seconds) {
        super();
        setDegreesMinutesSeconds(degrees, minutes, seconds);
    }

    /**
     * Splits the text at every character other than digits, comma, dot, minus and plus, then reads
     * up to three numbers: whole degrees, then minutes, then seconds, with commas in minutes and
     * seconds read as decimal points. Any later numbers are ignored. A w or s anywhere makes the
     * angle negative, e.g. 12°30'S gives -12.5.
     */
    public static Angle parse(String dms) {
        if (dms == null) {
            throw new IllegalArgumentException("Angle must not be null!");
        }

        String lowerCased = dms.trim().toLowerCase();
        int sign = 1;
        if (lowerCased.indexOf('w') != -1 || lowerCased.indexOf('s') != -1) {
            sign = -1;
        }

        String[] parts = dms.split("[^0-9,.\\-+]");
        double m = 0;
        double s = 0;
        int d = 0;
        boolean deg = false;
        boolean mins = false;
        boolean secs = false;
        for (String token : parts) {
            if (token.trim().length() > 0) {
                if (!deg) {
                    d = Integer.parseInt(token);
                    deg = true;
                } else if (!mins) {
                    m = Double.parseDouble(token.replace(',', '.'));
                    mins = true;
                } else if (!secs) {
                    s = Double.parseDouble(token.replace(',', '.'));
                    secs = true;
                }
            }
        }

        Angle res = new Angle(d * sign, m, s);
        // setDegreesMinutesSeconds takes the sign from degrees alone, so 0°30'S would come out as
        // +0.5; these lines restore sign -1 and a decimal of -0.5.
        if (sign < 0 && d == 0) {
            res.sign = -1;
            res.decimalValue = -res.decimalValue;
        }

        return res;
    }

    /**
     * DEGMIN prints minutes with three decimals, e.g. 12°30.000'. The seconds forms print whole
     * minutes padded to two digits, e.g. 12°05'42".
     */
    private void appendFormatted(StringBuilder sb, AngleFormat format) {

        sb.append(degreesFormat.format(Math.abs(degrees)));
        sb.append('°');
        if (format == AngleFormat.DEGMIN) {
            sb.append(decimalMinutesFormat.format(Math.abs(minutes)));
            sb.append('\'');
        } else if (format == AngleFormat.DEGMINSEC || format == AngleFormat.DEGMINSEC_STEADY_LENGTH) {
            sb.append(minutesFormat.format(Math.abs((int)minutes)));
            sb.append("'");
            sb.append((format == AngleFormat.DEGMINSEC ? secondsFormat : paddedSecondsFormat).format(Math.abs(seconds)));
            sb.append("\"");
        }
    }

    /**
     * E.g. "12,5" becomes 12.5; a null string throws NullPointerException.
     */
    public static Angle parseDecimal(String decimal) {
        String rep = decimal.replace(',', '.');
        return new Angle(Double.parseDouble(rep));
    }

    /**
     * Rounding can produce exactly 60, e.g. 59.96 seconds at one decimal becomes 60.0, which is
     * carried as 0.0 seconds and one more minute. Minutes carry into degrees once they reach 60.
     */
    private void normalizeParts() {
        if (!normalize) {
            return;
        }

        // When the seconds carry, the fractional minutes are dropped, because the seconds were
        // derived from that fraction.
        double s = MathUtils.roundToDecimals(seconds, decimalPlaces);
        if (s >= 60) {
            seconds = MathUtils.roundToDecimals((s % 60), decimalPlaces);
            minutes = (int) minutes + (int)(s / 60);
        }

        double m = MathUtils.roundToDecimals(minutes, decimalPlaces);
        if (minutes >= 60) {
            minutes = MathUtils.roundToDecimals((m % 60), decimalPlaces);
            degrees = degrees + (int)(m / 60);
        }
    }

    public double getDecimalValue() {
        return decimalValue;
    }

    /**
     * DEGMINSEC truncates to whole minutes, e.g. 5.25 prints as 05; the other formats print 05.25.
     */
    public String formatMinutes(AngleFormat format) {
        switch (format) {
            case DEGMINSEC:
                return minutesFormat.format((int)minutes);
            default:
                return minutesFormat.format(minutes);
        }
    }

    /**
     * The parameter shadows the field, so the parts come from the unrounded input. Example 12.345:
     * degrees 12, minutes 20.7, seconds about 42.
     */
    public void setDecimalValue(double decimalValue) {
        this.decimalValue = MathUtils.roundToDecimals(decimalValue, 6);
        degrees = Math.abs((int)decimalValue);
        sign = decimalValue >= 0 ? 1 : -1;

        minutes = (Math.abs(decimalValue) - degrees) * 60.0;
        int minuteInt = (int)minutes;
        seconds = (minutes - minuteInt) * 60.0;

        normalizeParts();
    }

    /**
     * Does no normalization. Example 12, 30, 36: 12 + (30 + 0.6) / 60 = 12.51.
     */
    public void setDegreesMinutesSeconds(int degrees, double minutes, double seconds) {
        this.degrees = Math.abs(degrees);
        sign = degrees >= 0 ? 1 : -1;
        this.minutes = minutes;
        this.seconds = seconds;
        this.decimalValue = sign * (this.degrees + (this.minutes + this.seconds / 60.0) / 60.0);
    }

    /**
     * A non-String value throws ClassCastException.
     */
    @Override
    public boolean matches(Object value) {
        return isValid((String)value);
    }

    public int getSignedDegrees() {
        return sign * degrees;
    }

    public String formatLatitude(AngleFormat format) {
        StringBuilder sb = new StringBuilder();
        appendFormatted(sb, format);

        return sb.append(sign < 0 ? "S" : "N").toString();
    }

    public String formatSeconds() {
        return secondsFormat.format(seconds);
    }

    public String formatLongitude(AngleFormat format) {
        StringBuilder sb = new StringBuilder();
        appendFormatted(sb, format);

        return sb.append(sign < 0 ? "W" : "E").toString();
    }

    public boolean isValid(String value) {
        if (!super.matches(value)) {
            return false;
        }

        return true;
    }
}
