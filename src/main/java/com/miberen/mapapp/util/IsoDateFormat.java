package com.miberen.mapapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting ISO-dates. we accept fractions and we will always return a date without fraction.
 */
public class IsoDateFormat {

    private static SimpleDateFormat isoFormat;

    static {
        // Both formatting and parsing use UTC with 'Z' as a literal, so the zone letter is matched
        // as text and not read as an offset.
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Matches a fraction of any length followed directly by the zone letter.
     */
    private static Pattern fractionPattern = Pattern.compile("\\.[0-9]+[zZ]{1}");


    public static final String formatIso(long dateInMillis) {
        synchronized (isoFormat) {
            return isoFormat.format(new Date(dateInMillis));
        }
    }

    /**
     * Parse ISO-{@link String} to {@link Date}, accept fractions in format "\\.[0-9]+[zZ]{1}" (i.e.: ".000Z")
     *
     * @param date The ISO-formatted {@link String}
     * @return The corresponding {@link Date} without fractions.
     * @throws ParseException If the input-string could not be parsed.
     */
    public static Date parseIso(String date) throws ParseException {
        if (date == null)
            throw new IllegalArgumentException("date string must not be null!");

        // Cheap pre-check: the regex only runs when the string contains a dot.
        if (date.lastIndexOf('.') != -1) {
            Matcher m = fractionPattern.matcher(date);
            if (m.find()) {
                // m.end() - 1 keeps the zone letter: "12:30:45.123Z" becomes "12:30:45Z".
                date = date.substring(0, m.start()) + date.substring(m.end() - 1);
            }
        }

        synchronized (isoFormat) {
            return isoFormat.parse(date);
        }
    }

}
