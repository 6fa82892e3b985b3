/*
 * Searches waypoints in the layer manager's database whose names start with the search term, and
 * returns each match as a SearchResult with its position and description. Query errors are logged,
 * and whatever rows were read before the error are still returned.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.search.BaseSearchProvider
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.util.AppLog

class WaypointSearch : BaseSearchProvider() {

    override fun search(ctx: Context, searchTerm: String): java.util.ArrayList<SearchResult>? {

        val layerMgr = LayerManager2.getInstance(ctx)

        // The store always has its database open.
        val db = layerMgr.getDatabase()

        val results = ArrayList<SearchResult>()
        // LIMIT is appended to the selection clause, so at most 25 rows return, in no specified
        // order.
        val sel = "lower(name) LIKE ? LIMIT 25"
        // Builds a prefix pattern: " Ber" becomes "ber%", which matches "Berlin". Any % or _ typed
        // by the user also acts as a wildcard.
        val selArgs = arrayOf("${searchTerm.trim { it <= ' ' }.toLowerCase()}%")
        try {
            db.query(
                "waypoints", arrayOf("_id", "name", "desc", "lat", "lon"),
                sel, selArgs, null, null, null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndex("_id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val desc = cursor.getString(cursor.getColumnIndex("desc"))
                    val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                    val lon = cursor.getDouble(cursor.getColumnIndex("lon"))

                    val r = SearchResult(ctx.getString(R.string.waypoint), name, lat, lon, desc)
                    r.placeName = "Waypoint"
                    // Passes index 1 and the waypoint's row id.
                    r.setIndexAndTime(1, id)

                    results.add(r)
                }
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }
        return results
    }
}
