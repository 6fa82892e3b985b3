/*
 * Looks up cities in a local SQLite table 'cities' whose label starts with the search term, and
 * turns each row into a search result. The database handle is fetched once, in the constructor. If
 * that fails, the error is logged and every search returns null instead of a list. Errors during a
 * query are also logged, and the rows read before the failure are still returned.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.search.BaseSearchProvider
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.util.AppLog

/**
 * A simple city search for a local database.
 * The database has a table 'cities' with the columns label, lat, lon.
 */
class CitySearch(context: Context) : BaseSearchProvider() {

    private var database: SQLiteDatabase? = null

    init {
        try {
            database = CitiesDatabase.Companion.getInstance(context).database
        } catch (e: Exception) {
            AppLog.logException(e)
        }

    }

    override fun isAvailable(): Boolean = true

    override fun search(ctx: Context, searchTerm: String): ArrayList<SearchResult>? {
        if (database == null) return null
        val ret = ArrayList<SearchResult>()
        // Characters up to space are trimmed and the term is lowercased, so "  Graz " becomes
        // "graz". It is then matched as "graz%" against lower(label).
        val query = searchTerm.trim { it <= ' ' }.toLowerCase()
        // the limit is appended to the selection
        val where = "lower(label) LIKE ? LIMIT 25"

        try {
            // The term is bound as an argument with a trailing %, which makes this a prefix match.
            // A % or _ typed by the user still acts as a LIKE wildcard.
            val cursor = database!!.query("cities", columns, where, arrayOf("$query%"), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    with(it) {
                        do {
                            val name = getString(getColumnIndex("label"))
                            val lat = getDouble(getColumnIndex("lat"))
                            val lon = getDouble(getColumnIndex("lon"))
                            ret.add(SearchResult("Local DB", name, lat, lon, ""))
                        } while (moveToNext())
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return ret
    }

    companion object {
        private val columns = arrayOf("label", "lat", "lon")
    }
}
