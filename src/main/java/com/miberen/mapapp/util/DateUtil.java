package com.miberen.mapapp.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper Methods for Date/Time formatting.
 *
 */
public class DateUtil {

    private static DecimalFormat twoDigitFormat = new DecimalFormat("00");

    private static DateFormat dateFormat;

    private static DateFormat timeFormat;

    /**
     * Shared and changed by formatDate and formatTime without locking, so those methods expect
     * calls from one thread.
     */
    private static Date reusableDate = new Date();

    /**
     * @return current date as string, compact timestamp for filenames
     */
    public static String compactTimestamp() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; the result has the form yyyyMMdd-HHmm in the
        // default time zone.
        return Integer.toString(c.get(Calendar.YEAR)) + twoDigitFormat.format(c.get(Calendar.MONTH) + 1) + twoDigitFormat.format(c.get(Calendar.DAY_OF_MONTH))
                + '-' + twoDigitFormat.format(c.get(Calendar.HOUR_OF_DAY)) + twoDigitFormat.format(c.get(Calendar.MINUTE));
    }

    /**
     * Format the given time (in milliseconds) as MEDIUM date and SHORT time.
     */
    public static String formatDateTime(long millis) {
        return formatDateTime(new Date(millis));
    }

    /**
     * Format the given date (in milliseconds) according to the device's date format setting.
     */
    public static String formatDate(Context ctx, long millis) {
        // Cached on the first call, so later changes of the device date setting or locale are not
        // seen.
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        }
        reusableDate.setTime(millis);

        return dateFormat.format(reusableDate);
    }

    /**
     * Format the given date as MEDIUM date and SHORT time.
     */
    public static String formatDateTime(Date d) {
        // Uses the default locale, not one from a Context.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
    }

    public static String formatNow() {
        return formatIsoDateTime(System.currentTimeMillis());
    }

    /**
     * Format the given time (in milliseconds) as yyyy-MM-dd HH:mm:ss.
     */
    public static String formatIsoDateTime(long millis) {
        // Uses the default time zone, not UTC, and writes no zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(millis));
    }

    /**
     * Format the given time (in milliseconds) according to the device's time format setting.
     */
    public static String formatTime(Context ctx, long millis) {
        // Read on every call, so a change of the 12/24-hour setting applies at once.
        timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        reusableDate.setTime(millis);
        return timeFormat.format(reusableDate);
    }


}
