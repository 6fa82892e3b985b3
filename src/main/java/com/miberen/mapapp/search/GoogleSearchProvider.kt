/*
 * Geocodes a free-text search term by fetching JSON from Google's geocoding endpoint through the
 * inherited fetchUrl, then turns each result's formatted address and coordinates into a
 * SearchResult tagged "Google". Any status other than "OK", and any exception, which is logged,
 * yields null, so callers must treat null as no results or failure.
 */
package com.miberen.mapapp.search

import android.content.Context
import com.miberen.mapapp.util.AppLog
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Searches the Google API.
 */
class GoogleSearchProvider : BaseSearchProvider() {

    override fun search(context: Context, searchTerm: String): ArrayList<SearchResult>? {
        try
        {
            // The term is URL-encoded so spaces and symbols in the query stay inside the address
            // parameter.
            val url = "http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(searchTerm) + "&ka&sensor=false"
            val sb = fetchUrl(url)
            val json = JSONObject(sb)

            val status = json.getString("status")

            // A non-OK status, such as no matches, returns null rather than an empty list.
            if (status != "OK") {
                return null
            }

            val array = json.getJSONArray("results")

            return ArrayList<SearchResult>().apply {
                for (i in 0 ..  array.length() - 1) {
                    val curObj = array[i] as JSONObject
                    val name = curObj.getString("formatted_address")
                    val geom = curObj.getJSONObject("geometry")
                    if (geom == null) {
                        continue
                    }
                    val location = geom.getJSONObject("location")
                    val lat = location.getDouble("lat")
                    val lng = location.getDouble("lng")
                    add(SearchResult("Google", name, lat, lng, null))
                }
            }

        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return null
    }
}
