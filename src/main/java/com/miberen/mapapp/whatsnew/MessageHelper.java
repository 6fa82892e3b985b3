/*
 * Static helpers for message text: a date formatter, and a lookup that picks a language-specific
 * string from a JSON object keyed by language code.
 */
package com.miberen.mapapp.whatsnew;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for "What's new" messages.
 */
public class MessageHelper {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static Date date = new Date();
    private static int cachedDay = -1;

    /**
     * Reuses one static Date and one SimpleDateFormat across calls instead of allocating new ones
     * per call.
     */
    static String formatDate(long timestamp) {
        date.setTime(timestamp);
        return dateFormat.format(date);
    }

    /**
     * Returns the value for key lang as soon as it is seen, else the "en" value, else the value of
     * the last key iterated; an empty object yields null. Example: {"de":"Hallo","en":"Hello"}
     * with lang "fr" gives "Hello".
     */
    static String getLocalizedValue(String lang, JSONObject obj) throws JSONException {
        Iterator<?> locKeys = obj.keys();
        String retValue = null;
        String engValue = null;
        while (locKeys.hasNext()) {
            String locKey = (String) locKeys.next();
            retValue = obj.getString(locKey);
            if (lang.equals(locKey)) {
                return retValue;
            } else if ("en".equals(locKey)) {
                engValue = retValue;
            }
        }
        return engValue != null ? engValue : retValue;
    }
}
