/*
 * Recognises a latitude and longitude pair typed as the search term and returns it as one
 * coordinate result whose name repeats the term after "Lat, Lon: "; a term that does not match the
 * pattern, or whose numbers fail to parse, yields null. isAvailable returns true.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LatLonSearchProvider extends BaseSearchProvider {

    public static final Companion Companion = new Companion();

    /**
     * Latitude is limited to 0 to 90 and longitude to 0 to 180 in magnitude, each with an optional
     * sign and decimals, separated by a space or comma plus optional whitespace; "52.5, 13.4"
     * gives groups "52.5" and "13.4", while "91 10" does not match.
     */
    private static final Pattern LAT_LON_PATTERN = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$");

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm) {
        Matcher matcher = LAT_LON_PATTERN.matcher(searchTerm);
        // matches() requires the whole term to fit, so leading or trailing text makes the search
        // return null.
        if (matcher.matches() && matcher.groupCount() >= 2) {
            try {
                String latStr = matcher.group(1);
                String lonStr = matcher.group(2);

                double lat = Double.parseDouble(latStr);
                double lon = Double.parseDouble(lonStr);

                SearchResult sr = new SearchResult("Coordinate Lat/Lon", "Lat, Lon: " + searchTerm, lat, lon, null);
                sr.setPlaceName("Coordinate");
                return toList(sr);
            } catch (NumberFormatException nfe) {
                AppLog.logException(nfe);
            }
        }
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
