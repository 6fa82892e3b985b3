/*
 * Finds Wikipedia articles near a coordinate. The coordinate search builds a geosearch URL from
 * the fixed radius and the given latitude and longitude. It fetches the text with HttpHelper and
 * turns each query.geosearch entry into a SearchResult carrying the article title and position.
 * The search term is ignored by both overloads, and the text-only overload returns null.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.search.BaseSearchProvider;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.HttpHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Enables wikipedia search using the public API https://en.wikipedia.org/w/api.php.
 */
public final class WikipediaSearch extends BaseSearchProvider {

    /**
     * Sent as gsradius, which the geosearch API reads in meters, so this means 10 km.
     */
    private final int searchRadius = 10000;

    public static final WikipediaSearch.Companion companion = new WikipediaSearch.Companion(null);

    /**
     * Called with latitude then longitude. This produces urlPrefix + "10000&gscoord=" + formatted
     * lat + "|" + formatted lon + "&format=json".
     */
    private final String buildUrl(double s, double e) {
        StringBuilder urlBuilder = new StringBuilder(urlPrefix).append(Integer.toString(this.searchRadius)).append("&gscoord=").append(GeoUtils.formatCoordinate(s)).append("|").append(GeoUtils.formatCoordinate(e)).append("&format=json");
        return urlBuilder.toString();
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchTerm) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(searchTerm, "searchTerm");
        // Text-only search is not supported and returns null, so callers must handle a null list.
        return null;
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchTerm, double lat, double lon) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(searchTerm, "searchTerm");

        ArrayList<SearchResult> result = new ArrayList<>();

        // Any failure, whether network, JSON parsing or a missing key, is logged. Results parsed
        // before the failure are still returned, possibly an empty list.
        try {
            String response = HttpHelper.fetchText(this.buildUrl(lat, lon));
            JSONObject json = new JSONObject(response);
            json = json.getJSONObject("query");
            JSONArray geoSearch = json.getJSONArray("geosearch");

            for (int i = 0; i < geoSearch.length(); i++) {
                JSONObject entry = geoSearch.getJSONObject(i);
                String bt = entry.getString("title");
                double elat = entry.getDouble("lat");
                double elon = entry.getDouble("lon");
                // Labels the result's source as "Wikipedia"; every entry gets the place name
                // "POI".
                SearchResult searchResult = new SearchResult("Wikipedia", bt, elat, elon, null);
                searchResult.setPlaceName("POI");
                result.add(searchResult);
            }
        } catch (Exception e) {
            AppLog.logException((Throwable) e);
        }

        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Ends with "gsradius=" so buildUrl must append the radius value first.
     */
    private static final String urlPrefix = "https://en.wikipedia.org/w/api.php?action=query&list=geosearch&gsradius=";
}
