/*
 * Runs a text search across many search providers in parallel, merges their results, groups them
 * by place name and orders them, and keeps a history of search terms in a local SQLite table for
 * suggestions. One instance is built per application context, and its init block registers the
 * providers and sizes the thread pool from them. search calls searchProviders, which starts one
 * task per provider on a new executor. It then waits up to five seconds, takes a snapshot of the
 * shared result list and records the term when anything was found. search then numbers the
 * results, buckets them by placeName and sorts each bucket, and sorts the buckets only when a
 * location is known.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.widget.SimpleCursorAdapter
import com.miberen.mapapp.registry.Provider
import com.miberen.mapapp.registry.coordinate.CoordinatePlugin
import com.miberen.mapapp.registry.coordinate.CoordinatePluginType
import com.miberen.mapapp.search.CoordinateSearchProvider
import com.miberen.mapapp.search.GeocoderSearchProvider
import com.miberen.mapapp.search.GoogleSearchProvider
import com.miberen.mapapp.search.LatLonSearchProvider
import com.miberen.mapapp.search.NominatimSearchProvider
import com.miberen.mapapp.search.SearchProvider
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.search.UtmSearchProvider
import com.miberen.mapapp.util.AppLog
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages the search.
 */
class MiberenSearchManager private constructor(context: Context) {

    /**
     * Writable database opened in init; its "searches" table is read by querySuggestions and
     * written by saveSearchTerm.
     */
    private val db: SQLiteDatabase

    /**
     * The application context is kept, not the caller's, because this object lives as long as the
     * singleton.
     */
    private val appContext: Context = context.applicationContext

    /**
     * A list of all search providers.
     */
    private val providers: MutableList<SearchProvider> = ArrayList<SearchProvider>()

    /**
     * A list of all search providers that are using the current location as search parameter.
     */
    private val locationProviders: MutableList<SearchProvider> = ArrayList<SearchProvider>()

    /**
     * Both are set in init to the number of non-location providers, so the core size equals the
     * maximum size.
     */
    private val corePoolSize: Int
    private val maxPoolSize: Int

    /**
     * This manages the [Thread]s used to run the different search providers.
     * @return [ThreadPoolExecutor]
     */
    private fun createExecutor(): ThreadPoolExecutor {
        // A fresh executor is built for every search and shut down after it. The queue is
        // unbounded, so the pool never grows past corePoolSize, and extra tasks wait in the queue
        // until a thread frees up.
        val executor = ThreadPoolExecutor(corePoolSize, maxPoolSize,
                5000, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
        executor.threadFactory = NamedThreadFactory()
        return executor
    }

    /**
     * Access to the network manager to be able to check if the device is currently connected to
     * a (mobile) network.
     */
    private val connectivityManager: ConnectivityManager

    /**
     * Searches all search providers for possible results. The location-based providers are
     * only used if the current location is known.
     *
     * @param optimize true if results should be optimized (best matches first).
     * @return a List<SearchResult> or null if no provider was started or the search was interrupted
     */
    private fun searchProviders(context: Context, searchTerm: String, currentLocation: Location?, optimize: Boolean): java.util.ArrayList<SearchResult>? {

        var isConnected = false
        // With no connected network, only providers whose isAvailable() returns true are started;
        // with a connection, every provider is started.
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            isConnected = true
        }

        var dataAdded = false
        val executor = createExecutor()
        val result: java.util.ArrayList<SearchResult> = java.util.ArrayList<SearchResult>()

        /* Start all non-location-based providers */
        for (p: SearchProvider in providers) {
            if (!isConnected && !p.isAvailable()) {
                continue
            }
            // Every task appends to this one shared list, locking on it for each addition.
            val task = SearchProviderTask(p, context, searchTerm, result)
            executor.submit(task)
            dataAdded = true
        }

        /* Start all location-based providers */
        if (currentLocation != null) {
            for (p: SearchProvider in locationProviders) {
                if (!isConnected && !p.isAvailable()) {
                    continue
                }
                val task = LocationSearchTask(p, context, searchTerm, currentLocation, result)
                executor.submit(task)
                dataAdded = dataAdded or true
            }
        }

        // Returns null when every provider was skipped, so callers can tell this apart from a
        // search that ran and found nothing.
        if (!dataAdded) {
            return null
        }

        try {
            // shutdown accepts no new tasks but lets the submitted ones run. awaitTermination
            // waits at most 5 seconds, and whatever is in result by then is what gets returned.
            executor.shutdown()
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS)
            val ret: java.util.ArrayList<SearchResult> = java.util.ArrayList<SearchResult>()
            // The copy is taken under the same lock the tasks use, so a task that is still running
            // cannot change the list mid-copy.
            synchronized(result) {
                ret.addAll(result)
            }
            // Without optimize but with a location, each accuracy is still set to the distance in
            // meters, so search can later sort by it.
            if (optimize) {
                sortResults(ret, currentLocation, searchTerm)
            } else if (currentLocation != null) {
                for (r: SearchResult in ret) {
                    r.setAccuracy(r.getLocation().distanceTo(currentLocation))
                }
            }

            // Only terms that produced at least one result go into the history, and they are
            // trimmed first.
            if (!ret.isEmpty()) {
                saveSearchTerm(searchTerm.trim())
            }
            return ret
        } catch (e: InterruptedException) {
            AppLog.logException(e)
        }

        return null
    }


    /**
     * Compares the distance of the given [Location] from the current
     * location.
     */
    class DistanceComparator : Comparator<SearchResult> {

        /**
         * Sorts ascending by accuracy, which sortResults fills with the distance in meters to the
         * current location, so nearer results come first.
         */
        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            return compareDistance(isr0, isr1)
        }

        fun compareDistance(sr0: SearchResult, sr1: SearchResult): Int {
            // Distances are compared exactly. Collections.sort is stable, so equal distances keep
            // their order.
            return sr0.getAccuracy().compareTo(sr1.getAccuracy())
        }
    }

    /**
     * Compares categories by their score.
     */
    class ScoreComparator : Comparator<CategorizedSearchResults> {
        /**
         * Sorts ascending by score. Example: scores 120.7 and 120.2 differ by 0.5, which truncates
         * to 0, so both categories compare as equal and keep their order.
         */
        override fun compare(isr0: CategorizedSearchResults, isr1: CategorizedSearchResults): Int {
            return compareScore(isr0, isr1)
        }

        fun compareScore(sr0: CategorizedSearchResults, sr1: CategorizedSearchResults): Int {
            // Truncated, so scores less than one apart count as equal.
            return (sr0.getScore() - sr1.getScore()).toInt()
        }
    }

    /**
     * Compares by relevance of the search using the search term.
     */
    class RelevanceComparator(searchTerm: String) : Comparator<SearchResult> {

        /**
         * The term is lowercased once here, and names are lowercased in each comparison, so
         * matching ignores case.
         */
        private val sterm: String = searchTerm.toLowerCase()

        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            return compareRelevance(isr0, isr1)
        }

        /**
         * Sorts in tiers: a name equal to the term, then a name starting with it, then a name
         * containing it, then alphabetical order. Example with term "ber": "Ber" before "Berlin"
         * before "Hamberg". Only the sign of the returned constants matters.
         */
        fun compareRelevance(isr0: SearchResult, isr1: SearchResult): Int {
            val h0: String = isr0.name.toLowerCase()
            val h1: String = isr1.name.toLowerCase()

            val i0 = sterm.compareTo(h0)
            val i1 = sterm.compareTo(h1)

            // This is true when exactly one of the two names equals the term.
            if ((i0 == 0) != (i1 == 0)) return if (i0 == 0) Int.MIN_VALUE + 1 else Int.MAX_VALUE

            if (h0.startsWith(sterm) != h1.startsWith(sterm)) return if (h0.startsWith(sterm)) Int.MIN_VALUE + 2 else Int.MAX_VALUE - 1

            if (h0.contains(sterm) != h1.contains(sterm)) return if (h0.contains(sterm)) Int.MIN_VALUE + 3 else Int.MAX_VALUE - 2

            return h0.compareTo(h1)
        }
    }

    /**
     * Sort the given [ArrayList]
     */
    private fun sortResults(results: java.util.ArrayList<SearchResult>?, currentLocation: Location?, searchTerm: String) {

        // A null list leaves nothing to sort.
        if (results == null) return

        val comparator: Comparator<SearchResult>
        // With a location, distance decides the order and relevance is not used. Any accuracy a
        // provider supplied is overwritten with the distance.
        if (currentLocation != null) { /* distance to current location is known */
            for (sr: SearchResult in results) {
                sr.setAccuracy(sr.getLocation().distanceTo(currentLocation))
            }
            comparator = DistanceComparator()
        } else {
            comparator = RelevanceComparator(searchTerm)
        }
        Collections.sort(results, comparator)
    }

    /**
     * Sort the given categories by their score
     */
    private fun sortCategories(categories: java.util.ArrayList<CategorizedSearchResults>?) {
        if (categories == null) return
        val comparator = ScoreComparator()
        Collections.sort(categories, comparator)
    }

    /**
     * The lookup ignores case. If a term matches in any casing, only its time is refreshed and its
     * stored casing is kept; otherwise a new row is inserted. Example: saving "Berlin" after
     * "berlin" updates the "berlin" row. The use block closes the cursor.
     */
    private fun saveSearchTerm(st: String) {
        val values = ContentValues()
        var exists = false
        db.rawQuery("SELECT _id,term FROM searches WHERE term=? COLLATE NOCASE;", arrayOf(st)).use { c ->
            if (c.moveToFirst()) {
                exists = true
                val id = c.getLong(c.getColumnIndex("_id"))
                values.put("time", System.currentTimeMillis())
                db.update("searches", values, "_id=?", arrayOf(id.toString()))
                AppLog.logDebug("Search term $st already present, db entry updated...")
            }
        }

        if (!exists) {
            values.put("time", System.currentTimeMillis())
            values.put("term", st)
            db.insert("searches", "term", values)
        }
    }

    /**
     * Querys the name of the search terms that match the given string and returns the corresponding
     * cursor.
     *
     * @param text the beginning of the search term
     * @return a [Cursor]
     */
    fun querySuggestions(text: String): Cursor? {
        // Matches by prefix through LIKE with a trailing "%". Any exception is logged and returns
        // null rather than a cursor.
        return try {
            db.query("searches", columns, "term LIKE ?",
                    arrayOf("$text%"), null, null, null)
        } catch (e: Exception) {
            AppLog.logException(e)
            null
        }
    }

    /**
     * Performs all searches and returns the search results.
     *
     * The results are sorted and categorized.
     *
     * @param searchTerm the term to search.
     * @param location current location
     * @return an ArrayList<Category>
     */
    fun search(ctx: Context, searchTerm: String, location: Location?): java.util.ArrayList<CategorizedSearchResults> {
        // Returns an empty list, never null, when no provider ran or nothing was found.
        val ret: java.util.ArrayList<CategorizedSearchResults> = java.util.ArrayList<CategorizedSearchResults>()

        val results: java.util.ArrayList<SearchResult>? = searchProviders(ctx, searchTerm, location, false)
        if (results.isNullOrEmpty()) return ret

        // sortOrder records each result's 1-based position in the merged list. That order depends
        // on which provider tasks finished first.
        var counter = 1

        val categories: MutableMap<String, CategorizedSearchResults> = HashMap<String, CategorizedSearchResults>()
        /* categorize */
        for (result : SearchResult in results) {
            result.setSortOrder(counter++)
            val key = result.placeName
            if (categories.containsKey(key)) {
                val c = categories[key]!!
                c.results.add(result)
                // Each added result overwrites the score, so a category's score is the accuracy of
                // its last result in merged order. Without a location, that is whatever accuracy
                // the provider set.
                c.setScore(result.getAccuracy())
            } else {
                val categorizedSearchResults = CategorizedSearchResults(key)
                categorizedSearchResults.results.add(result)
                categorizedSearchResults.setScore(result.getAccuracy())
                categories[key] = categorizedSearchResults
            }
        }

        // HashMap keys come back in no defined order, so without a location the category order is
        // not decided by the data.
        for (category in categories.keys) {
            val cr = categories[category]
            if (cr != null) {
                // Inside each category, results are sorted by distance when a location is given,
                // otherwise by relevance to the term.
                sortResults(cr.results, location, searchTerm)
                ret.add(cr)
            }
        }

        if (!ret.isEmpty() && location != null) {
            sortCategories(ret)
        }

        return ret
    }

    /**
     * The score is not written to the parcel, so a copy rebuilt from a parcel has a score of -1.
     */
    @Suppress("ParcelCreator")
    class CategorizedSearchResults(private val category: String) : Parcelable {

        val results: ArrayList<SearchResult> = ArrayList()
        /**
         * Stays -1 until search adds the first result.
         */
        private var score = -1f

        fun getScore(): Float {
            return score
        }

        fun setScore(accuracy: Float) {
            score = accuracy
        }

        /**
         * The four keys listed map to localized resource strings; any other place name is returned
         * unchanged.
         */
        fun getLocalizedCategory(ctx : Context) : String {
            return when(category) {
                "Waypoint" -> ctx.getString(R.string.waypoints)
                "Place Name" -> ctx.getString(R.string.place_name)
                "POI" -> ctx.getString(R.string.poi)
                "Coordinate" -> ctx.getString(R.string.coordinates)
                else -> category
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Reads in the same order writeToParcel writes: the category string, then the array. Each
         * element is cast to SearchResult.
         */
        constructor(parcel: Parcel): this(parcel.readString()) {
            val sr = parcel.readParcelableArray(javaClass.classLoader)
            if (sr != null && sr.isNotEmpty()) {
                for (p in sr) {
                    results.add(p as SearchResult)
                }
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(category)
            val sr: Array<SearchResult> = results.toTypedArray()
            parcel.writeParcelableArray(sr, 0)

        }


        /**
         * Named CREATOR so Android finds it as the static CREATOR field when it unparcels this
         * class.
         */
        companion object CREATOR: Parcelable.Creator<CategorizedSearchResults> {
            override fun createFromParcel(parcel: Parcel): CategorizedSearchResults {
                return CategorizedSearchResults(parcel)
            }

            override fun newArray(size: Int): Array<CategorizedSearchResults?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Runs one provider's text-only search. It ignores a null or empty answer and adds each result
     * not already in the shared list, checked by equals under the lock, so duplicates across
     * providers are dropped.
     */
    private class SearchProviderTask(private val provider: SearchProvider,
                                     private val context: Context,
                                     private val query: String,
                                     private val results: java.util.ArrayList<SearchResult>)
        : Runnable {

        override fun run() {
            val searchResults = provider.search(context, query)

            if (searchResults != null && searchResults.size > 0) {
                for (result in searchResults) {
                    synchronized(results) {
                        if (!results.contains(result)) {
                            results.add(result)
                        }
                    }
                }
            }
        }
    }


    /**
     * Same as SearchProviderTask, but it passes the current latitude and longitude to the
     * provider's search.
     */
    private class LocationSearchTask(private val provider: SearchProvider,
                                     private val context: Context,
                                     private val query: String,
                                     private val location: Location,
                                     private val results: java.util.ArrayList<SearchResult>) : Runnable {

        override fun run() {
            val searchResults = provider.search(context, query, location.latitude, location.longitude)
            if (searchResults != null && searchResults.size > 0) {
                for (result in searchResults) {
                    synchronized(results) {
                        if (!results.contains(result)) {
                            results.add(result)
                        }
                    }
                }
            }
        }

    }

    /**
     * Stores the history in "search.db", schema version 1, with one "searches" table of id, time
     * in milliseconds and term.
     */
    private class DatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "search.db", null, DB_VERSION) {

        companion object {
            private const val DB_VERSION = 1
        }

        override fun onCreate(db: SQLiteDatabase) {
            val crttblStudents = "CREATE TABLE IF NOT EXISTS searches (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "term TEXT NOT NULL" +
                    ");"

            db.execSQL(crttblStudents)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        }
    }

    init {
        // Opens the database first, then registers the providers in order. The pool sizes are read
        // from the provider count, so they must come after the last providers.add.
        db = DatabaseHelper(appContext).writableDatabase

        try {
            // City search is added only when the optional feature and the city-search setting are
            // both on. An exception here is logged, and the rest of the providers are still
            // registered.
            if (AppUtils.hasOptionalFeature(appContext) && MapAppSpecificsHolder.getInstance(appContext)
                    .isEnableFeatureCitySearch()) {
                providers.add(CitySearch(appContext))
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }
        providers.add(LatLonSearchProvider())
        providers.add(UtmSearchProvider())

        /* add plugins for coordinates */
        try {
            // Each coordinate plugin that supports search is wrapped in a
            // CoordinateSearchProvider; plugin lookup failures are logged and skipped.
            val cPlugins = MapAppSpecificsHolder.getInstance(appContext).getSettings(appContext).findProviders(CoordinatePluginType())
            if (cPlugins != null && !cPlugins.isEmpty()) {
                for (p: Provider in cPlugins) {
                    if (p is CoordinatePlugin && p.supportsSearch()) {
                        providers.add(CoordinateSearchProvider(p))
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        providers.add(GeocoderSearchProvider(appContext))
        providers.add(GoogleSearchProvider())
        providers.add(NominatimSearchProvider())
        providers.add(WaypointSearch())
        // Wikipedia answers with the articles near the searched-from location only.
        locationProviders.add(WikipediaSearch())

        // Example: with no city search and no plugins, there are 6 providers and so 6 threads. The
        // Wikipedia task, the seventh, waits in the queue if all six are busy.
        maxPoolSize = providers.size
        corePoolSize= maxPoolSize


        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Names threads by a counter starting at "1". Each executor gets a new factory, so the names
     * restart for every search. Threads join the security manager's group when one exists, are
     * non-daemon and run at minimum priority.
     */
    private class NamedThreadFactory : ThreadFactory {

        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)

        init {
            val s: SecurityManager? = System.getSecurityManager()
            group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
        }

        override fun newThread(r: Runnable): Thread {
            val t = Thread(group, r,
                    "" + threadNumber.getAndIncrement(), 0)
            if (t.isDaemon) t.isDaemon = false
            t.priority = Thread.MIN_PRIORITY
            return t
        }
    }


    /**
     * A custom adapter to provide the suggestion string.
     */
    class SuggestionAdapter(context: Context, layout: Int, c: Cursor, from: Array<String>, to: IntArray, flags: Int) :
            SimpleCursorAdapter(context, layout, c, from, to, flags) {

        /**
         * Returns the term column, so a chosen suggestion fills in the search text itself.
         */
        override fun convertToString(cursor: Cursor): CharSequence {
            val indexColumnSuggestion = cursor.getColumnIndex("term")
            return cursor.getString(indexColumnSuggestion)
        }
    }

    /**
     * Holds the single instance built through the private constructor. clear also closes the
     * cities database.
     */
    companion object : SingletonHolder<MiberenSearchManager, Context>(::MiberenSearchManager) {

        override fun clear() {
            super.clear()
            CitiesDatabase.Companion.close()
        }

        /**
         * The columns querySuggestions returns; the "_id" column is required by Android cursor
         * adapters such as SuggestionAdapter.
         */
        private val columns = arrayOf("_id", "term", "time")
    }


}
