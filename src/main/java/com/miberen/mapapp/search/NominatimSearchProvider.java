/*
 * Runs a forward search against the public Nominatim service and maps each JSON hit to a search
 * result carrying the display name, the coordinates and a "category, type" label. Any failure,
 * from the download to reading a field of any hit, is logged and turns the whole call into null,
 * so results already collected are discarded.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.CM;
import com.miberen.mapapp.util.AppLog;

import org.jetbrains.annotations.NotNull;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NominatimSearchProvider extends BaseSearchProvider {

    /**
     * Both parts go through CM.lookup; a null category leaves only the looked-up type.
     */
    private String formatName(String aCategory, String aType) {
        StringBuilder sb = new StringBuilder();
        if (aCategory != null) {
            sb.append(CM.lookup(aCategory)).append(", ");
        }
        sb.append(CM.lookup(aType));
        return sb.toString();
    }

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm) {
        try {
            final String baseurl = "https://nominatim.openstreetmap.org/";
            final String serviceName = "search";

            // request for the search service
            final StringBuilder urlSb = new StringBuilder(baseurl)
                    .append(serviceName)
                    .append("?q=")
                    .append(URLEncoder.encode(searchTerm))
                    .append("&format=json")
                    .append("&email=user@mapapp.example");

            String result = fetchUrl(urlSb.toString());

            JSONArray js = new JSONArray(result);
            ArrayList<SearchResult> aResult = new ArrayList<>();
            for (int i = 0, len = js.length(); i < len; i++) {
                JSONObject jo = js.getJSONObject(i);

                // A missing field throws, which ends the loop and lands in the catch below.
                String name = jo.getString("display_name");
                double lat = jo.getDouble("lat");
                double lon = jo.getDouble("lon");
                String category = jo.getString("class");
                String type = jo.getString("type");

                aResult.add(new SearchResult("OSM Nominatim", name, lat, lon, formatName(category, type)));
            }

            return aResult;
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

}
