/*
 * Keeps the map layer definitions in the SQLite database layers.db, with one row per layer in the
 * layers table and schema versions in layers_meta. queryLayers turns rows into LayerInfo objects.
 * loadTileCacheInfo turns such a row into a configured TileProvider, creating it by reflection
 * from the stored class name, and caches it by layer id. The add methods insert a row and read it
 * back by the returned row id. As the providers' TileErrorListener, the manager queues sources
 * that failed for lack of network and replays them from a connectivity receiver, which the
 * companion's reset unregisters.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.provider.BaseColumns
import com.miberen.mapapp.TileProvider.TileErrorListener
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Process-wide store of map layer definitions, obtained through the companion SingletonHolder.
 * Besides the rows, it keeps one TileProvider per layer id and a set of sources waiting to retry
 * after a network loss.
 */
class LayerManager private constructor(context: Context) : TileErrorListener {

    /**
     * One layers_meta row. queryLatestMeta fills it, and init compares its version with the app
     * specifics' dbVersion to decide whether the layer rows need upgrading.
     */
    class LayerMeta(val id: Long, val version: Int, val time: Long)

    /**
     * In-memory copy of one layers row. className names the TileProvider class that
     * createTileCacheInfo instantiates. The boolean flags come from integer columns, where any
     * value above 0 counts as true.
     */
    class LayerInfo(val id: Long, val label: String, @JvmField val className: String?) {
        var userDefined: Boolean = false
        var overlay: Boolean = false
        var hidden: Boolean = false
        var bulkdownload: Boolean = false
        var cacheIntern: Boolean = false
        /**
         * The base URL column. It is used for the server URL of WMS and tile server sources and by
         * the generic provider config.
         */
        var burl: String? = null
        var bbox: BBox? = null
        var minZoom: Int = 0
        var maxZoom: Int = 0
        /**
         * The lc_name column. addLocalLayer stores the cache directory's absolute path here; the
         * other add methods store a path prefix or a cache name.
         */
        var lcName: String? = null
        var imgExt: String? = null
        /**
         * Path of the map file for rendered, cache pack and MBTiles rows.
         */
        var vctrmapSrcPath: String? = null
        var renderConfigJson: String? = null
        /**
         * JSON with type-specific settings. WMS rows hold wmsVersion, crsType and layerNames. Tile
         * server rows hold urlScheme and, optionally, urlSuffix. Rendered and cache pack rows
         * store the caller's string as given.
         */
        var extra: String? = null

        /**
         * Returns the label, so any code that shows the object through toString displays the layer
         * name.
         */
        override fun toString() = label
    }

    /**
     * The application context, so the process-wide instance does not keep an activity alive.
     */
    private val context: Context = context.applicationContext

    /**
     * Opened once at construction. Opening runs LayerDbHelper.onCreate or onUpgrade when needed,
     * so the tables exist before init's first query.
     */
    private val db: SQLiteDatabase = LayerDbHelper(this.context).writableDatabase

    /**
     * Created and registered only on the first ERR_NO_NETWORK_RETRY error; null until then and
     * again after unregisterReceiver.
     */
    private var receiver: ConnectivityReceiver? = null

    /**
     * Receives every onError and onMessage after this manager has handled it.
     */
    var listener: TileErrorListener? = null

    val database: SQLiteDatabase
        get() = db

    /**
     * Maps a layer id to its configured provider and is guarded by synchronized(cache) in
     * loadTileCacheInfo. Entries are only added; updateLayer and deleteLayer change the table
     * alone.
     */
    private val cache = HashMap<Long, TileProvider>()

    /**
     * Providers waiting for the network. Because it is a set, a provider that reports the retry
     * error several times is held once.
     */
    private val retryQueue = HashSet<TileProvider>()

    /**
     * Layer rows are upgraded only when a meta row exists and the specifics report a newer
     * version. Example: meta version 2 and dbVersion 3 give upgradeLayers(ctx, db, 2, 3). With no
     * meta row nothing runs. An SQLException is logged and construction still completes.
     */
    init {
        try {
            queryLatestMeta()?.let { meta ->
                val mas = MapAppSpecificsHolder.getInstance(context)
                val dbVersion = mas.dbVersion
                if (dbVersion > meta.version) {
                    mas.upgradeLayers(this.context, db, meta.version, dbVersion)
                }
            }
        } catch (e: SQLException) {
            AppLog.logException(e)
        }

    }

    /**
     * Builds a TileProvider by reflection from the row's class name and configures it from the row's
     * columns. Returns null on a blank class name or on any exception: unknown class, malformed or
     * incomplete extra JSON, or a required column that is null.
     */
    private fun createTileCacheInfo(context: Context, layerInfo: LayerInfo, messageLog: MessageLog): TileProvider? {
        // Everything below uses the application context, so a provider that lives in the cache
        // does not hold the caller's activity.
        val appCtx = context.applicationContext
        val className = layerInfo.className?.trim()
        // A null class name, or one that is blank after trimming, returns null before any
        // reflection is tried.
        if (className.isNullOrEmpty()) {
            return null
        }

        var tileCache: TileProvider
        try {
            val mas = MapAppSpecificsHolder.getInstance(appCtx)
            // An unknown class throws here, and the catch at the end turns that into a null
            // result.
            val tcClass = Class.forName(layerInfo.className) as Class<TileProvider>
            // The app specifics create the instance, so the app decides how each layer class is
            // constructed.
            tileCache = mas.instantiateLayer(tcClass)
            // The row id is set before configuring. findTileCacheInfo compares sourceId with the
            // ids of other rows.
            tileCache.sourceId = layerInfo.id
            // Only a provider that is not yet initialized is configured from the row. One that is
            // already initialized skips every branch but still gets the context and the error
            // listener below.
            if (!tileCache.isInitialized) {
                // WMS with bbox uses a fixed version 1.1.1, CRS 4326 and no layer names. This is a
                // separate if, not part of the else chain, so the checks that follow still run on
                // the same provider.
                if (tileCache is WmsBboxTileSource) {
                    tileCache.configure(appCtx, WmsTileSource.WmsInitConfig(
                            "1.1.1",
                            4326,
                            layerInfo.burl,
                            "",
                            layerInfo.bbox,
                            layerInfo.label,
                            layerInfo.lcName,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.overlay
                    ), messageLog)
                }
                if (tileCache is WmsTileSource) {
                    // The JSON must hold wmsVersion, crsType and layerNames. getString and getInt
                    // throw when a key is missing, and the catch then returns null for the whole
                    // layer.
                    val json = JSONObject(layerInfo.extra)
                    val wmsVersion = json.getString("wmsVersion")
                    val crsType = json.getInt("crsType")
                    val layerNames = json.getString("layerNames")

                    tileCache.configure(appCtx, WmsTileSource.WmsInitConfig(
                            wmsVersion,
                            crsType,
                            layerInfo.burl,
                            layerNames,
                            layerInfo.bbox,
                            layerInfo.label,
                            layerInfo.lcName,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.overlay), messageLog)

                } else if (tileCache is CustomTileCacheInfo) {
                    val json = JSONObject(layerInfo.extra)
                    val urlScheme = json.getString("urlScheme")
                    // urlSuffix is optional: the has check gives null instead of an exception when
                    // the key is absent.
                    val urlSuffix = if (json.has("urlSuffix")) json.getString("urlSuffix") else null
                    // The `!!` on burl, lc_name and img_ext throw when those columns are null,
                    // which ends in a null result. The tile size is fixed at 256.
                    tileCache.configure(appCtx,
                            CustomTileCacheInfo.CustomTCInitConfig(urlScheme, layerInfo.burl!!,
                                    urlSuffix, layerInfo.label, layerInfo.lcName!!, layerInfo.imgExt!!,
                                    layerInfo.bbox, layerInfo.minZoom, layerInfo.maxZoom,
                                    256, layerInfo.bulkdownload, layerInfo.overlay), messageLog)
                } else if (tileCache is DiskCacheTileSource) {
                    // A disk cache has no server, so the base URL is empty and tiles come from the
                    // lc_name location.
                    tileCache.configure(appCtx,
                            TileProvider.ProviderConfig("", layerInfo.label,
                                    layerInfo.lcName, layerInfo.imgExt,
                                    layerInfo.minZoom, layerInfo.maxZoom, 256,
                                    layerInfo.bulkdownload, layerInfo.overlay), messageLog)
                } else if (tileCache is LocalRenderedTileSource) {
                    // A rendered source gets the Application, the map file path, the app root
                    // directory, the render config and the extra string from the row.
                    val providerInfo = LocalRenderedTileSource.LocalRenderedInitConfig(
                            appCtx.applicationContext as Application,
                            layerInfo.vctrmapSrcPath,
                            layerInfo.label,
                            AppUtils.getAppRootDir(appCtx),
                            layerInfo.lcName,
                            layerInfo.imgExt,
                            layerInfo.bbox,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.renderConfigJson,
                            layerInfo.extra).apply {
                        // The tile options come from the app specifics, not from the row.
                        tileOptions = mas.getInfoProvider(appCtx)
                    }

                    tileCache.configure(appCtx, providerInfo, messageLog)
                } else if (tileCache is CachePackTileSource) {
                    // A cache pack needs both the map file path and the bbox. A null in either
                    // throws and makes the result null.
                    tileCache.configure(appCtx, CachePackTileSource.CachePackInfo(layerInfo.vctrmapSrcPath!!,
                            layerInfo.bbox!!, layerInfo.label, layerInfo.imgExt,
                            layerInfo.minZoom, layerInfo.maxZoom, layerInfo.extra), messageLog)
                } else if (tileCache is MBTilesCache) {
                    // An MBTiles source only uses the file path, label, bbox and zoom range; the
                    // other slots are null.
                    tileCache.configure(appCtx, LocalRenderedTileSource.LocalRenderedInitConfig(
                            null,
                            layerInfo.vctrmapSrcPath,
                            layerInfo.label,
                            null,
                            null,
                            null,
                            layerInfo.bbox,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            null,
                            null), messageLog)
                } else {
                    // Generic fallback. In the slot where the disk-cache branch passes
                    // bulkdownload, this branch passes the inverse of cache_intern.
                    // addTileServerLayer always stores cache_intern as the opposite of
                    // bulkdownload, so for its rows both give the same value. Example:
                    // bulkDownload false stores cache_intern 1, which gives false here.
                    tileCache.configure(appCtx, TileProvider.ProviderConfig(
                            layerInfo.burl,
                            layerInfo.label, layerInfo.lcName, layerInfo.imgExt, layerInfo.minZoom, layerInfo.maxZoom, 256,
                            !layerInfo.cacheIntern, layerInfo.overlay), messageLog)
                }
            }
            // Runs for configured and already initialized providers alike.
            if (tileCache is BoundedTileSource) {
                tileCache.setContext(this.context)
            }
            // This manager is passed as the TileErrorListener, so the provider's errors and
            // messages arrive in onError and onMessage. The connectivity receiver calls this again
            // to retry.
            tileCache.handleTileError(this.context, this)
        } catch (e: Exception) {
            // Reflection, JSON, cast and null-assertion failures all end here: they are logged and
            // null is returned.
            AppLog.logException(e)
            return null
        }

        return tileCache
    }

    /**
     * Passes no message log, so loadTileCacheInfo uses a local one and its errors are not seen by
     * the caller.
     */
    @JvmOverloads
    fun getTileCacheInfo(ctx: Context, id: Long): TileProvider? = loadTileCacheInfo(ctx, id, null)

    /**
     * Tries the base layer first. If that is not usable and searchOverlays is set, it falls back
     * to a row from queryOverlayLayers.
     */
    @JvmOverloads
    fun findTileCacheInfo(ctx: Context, id: Long, searchOverlays: Boolean,
                          messageLog: MessageLog? = null): TileProvider? {

        var tci: TileProvider? = null
        // try the base layer first
        if (id != -1L) {
            // An id of -1 skips the base lookup entirely.
            tci = loadTileCacheInfo(ctx, id, messageLog)
            if (tci != null) {
                // got it and this does not have to be evaluated any further
                if (messageLog == null || !messageLog.hasErrors()) {
                    // hasErrors looks at the whole log. Errors that were already in a caller's log
                    // therefore also send the search on to the fallback rows.
                    return tci
                }
            }
        }

        // no base found, fallback to overlayed layers
        if (searchOverlays) {
            val layers = queryOverlayLayers()
            for (i in 0 until layers.size) {
                // The first row whose id differs from the base provider's sourceId is loaded and
                // returned, even if that load yields null. Example: base id 5 loaded with errors
                // and rows 5 and 7 → row 7 is loaded. If the base is null, the first row is taken.
                val oli = layers[i]
                // ensure, this is not the base again
                if (tci == null || tci.sourceId != oli.id) {
                    // load the first overlay
                    return loadTileCacheInfo(ctx, oli.id, messageLog)
                }
            }
        }
        // Reached when id is -1 or the base is unusable, and either searchOverlays is false or
        // there is no suitable row.
        return null
    }

    /**
     * Either returns the cached provider for the id or reads the row and builds one, all while
     * holding the cache lock, so two threads never build the same id at once.
     */
    fun loadTileCacheInfo(ctx: Context, id: Long, messageLog: MessageLog?): TileProvider? {
        synchronized(cache) {
            if (!cache.containsKey(id)) {
                val qli = queryLayerById(id)
                if (qli != null) {
                    val ms = messageLog ?: MessageLog() // avoid null, use local instance if none was provided
                    // On a null result nothing is cached, so the next call for this id tries
                    // again.
                    val tci = createTileCacheInfo(ctx, qli, ms) ?: return null
                    // sentinel and cache pack sources are never kept in the cache
                    if (tci !is Sentinel) {
                        if (tci !is CachePackTileSource) {
                            // A log with errors prevents caching. This includes errors that were
                            // already in a caller's log, because ms is the caller's instance when
                            // one is given.
                            if (!ms.hasErrors()) {
                                cache[id] = tci
                            }
                        }
                    }
                    // The provider is returned even when it has errors, so the caller can inspect
                    // the log.
                    return tci
                } else {
                    return null
                }
            } else {
                // A cache hit shares one instance among all callers and leaves the given
                // messageLog untouched.
                return cache[id]
            }
        }
    }

    /**
     * Copies the open database file to outDir under the same name layers.db and returns that file.
     * Copy failures surface as IOException.
     */
    @Throws(IOException::class)
    fun exportDatabase(outDir: File): File {
        val source = this.context.getDatabasePath(LayerDbHelper.DB_NAME)
        val target = File(outDir, LayerDbHelper.DB_NAME)
        FileUtils.copyFile(source, target)
        return target
    }

    /**
     * The placeholders in sel are bound to selectionArgs, and results are sorted by id ascending.
     * No match gives an empty list.
     */
    fun queryLayers(sel: String, selectionArgs: Array<String>): ArrayList<LayerInfo> {
        val result = ArrayList<LayerInfo>()
        val c = db.query(LayerDbHelper.TABLE_NAME_layers, COLUMNS, sel, selectionArgs, null, null,
                LayerDbHelper.KEY_id + " ASC")
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    do {
                        val li = LayerInfo(
                                c.getLong(c.getColumnIndex(LayerDbHelper.KEY_id)),
                                c.getString(c.getColumnIndex(LayerDbHelper.KEY_label)),
                                c.getString(c.getColumnIndex(LayerDbHelper.KEY_className)))
                        li.userDefined = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_user_defined)) > 0
                        li.overlay = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_overlay)) > 0
                        li.hidden = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_hidden)) > 0
                        li.cacheIntern = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_cache_intern)) > 0
                        li.bulkdownload = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_bulkdownload)) > 0
                        li.lcName = c.getString(c.getColumnIndex(LayerDbHelper.KEY_lc_name))
                        li.burl = c.getString(c.getColumnIndex(LayerDbHelper.KEY_burl))
                        li.minZoom = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_min_zoom))
                        li.maxZoom = c.getInt(c.getColumnIndex(LayerDbHelper.KEY_max_zoom))
                        li.imgExt = c.getString(c.getColumnIndex(LayerDbHelper.KEY_img_ext))
                        li.vctrmapSrcPath = c.getString(c.getColumnIndex(LayerDbHelper.KEY_vctrmap_src_fpath))

                        // The bbox text is parsed by BBox.fromString. A malformed value is logged
                        // and leaves bbox null instead of dropping the row.
                        val bBoxDef = c.getString(c.getColumnIndex(LayerDbHelper.KEY_bbox))
                        if (bBoxDef != null) {
                            try {
                                li.bbox = BBox.fromString(bBoxDef)
                            } catch (e: Exception) {
                                AppLog.logException(e)
                            }

                        }

                        li.renderConfigJson = c.getString(c.getColumnIndex(LayerDbHelper.KEY_renderConfigJSON))
                        li.extra = c.getString(c.getColumnIndex(LayerDbHelper.KEY_extra))

                        result.add(li)
                    } while (c.moveToNext())
                } finally {
                    c.close()
                }
            }
        }

        c?.close()
        return result
    }

    fun queryOverlayLayers(): ArrayList<LayerInfo> {
        // Selects rows whose overlay column equals 0 and whose hidden column is not 1.
        val sel = StringBuilder().append(LayerDbHelper.KEY_overlay).append("=? AND ").append(LayerDbHelper.KEY_hidden).append("!=?").toString()
        val selArgs = arrayOf("0", "1")
        return queryLayers(sel, selArgs)
    }

    fun queryLayerById(id: Long): LayerInfo? {
        // Returns the row only when exactly one matches. db.insert returns -1 when it fails, so
        // the add methods then get null from here.
        val list = queryLayers(LayerDbHelper.KEY_id + "=?", arrayOf(id.toString()))
        return if (list.size == 1) {
            list[0]
        } else {
            null
        }
    }

    fun queryLatestMeta(): LayerMeta? {
        val keys = arrayOf(LayerDbHelper.KEY_id, LayerDbHelper.KEY_n_version,
                LayerDbHelper.KEY_time)
        // Matches the meta rows holding the highest version. If several share it, the first one
        // the cursor returns is used.
        val sel = StringBuilder().append(LayerDbHelper.KEY_n_version)
                .append("=(select max(").append(LayerDbHelper.KEY_n_version).append(") from ")
                .append(LayerDbHelper.TABLE_NAME_layers_meta).append(")").toString()
        val c = db.query(LayerDbHelper.TABLE_NAME_layers_meta, keys, sel, null, null, null, null)
        // use closes the cursor on the return inside the block.
        if (c != null && c.moveToFirst()) {
            c.use {
                return LayerMeta(it.getLong(it.getColumnIndex(LayerDbHelper.KEY_id)),
                        it.getInt(it.getColumnIndex(LayerDbHelper.KEY_n_version)),
                        it.getLong(it.getColumnIndex(LayerDbHelper.KEY_time)))
            }
        }
        c?.close()
        return null
    }

    /**
     * True only when a row exists and its hidden column is 0; an unknown id gives false.
     */
    fun isLayerVisible(id: Long): Boolean {
        val keys = arrayOf(LayerDbHelper.KEY_id, LayerDbHelper.KEY_hidden)
        val sel = StringBuilder().append(LayerDbHelper.KEY_id).append("=?").toString()
        val c = db.query(LayerDbHelper.TABLE_NAME_layers, keys, sel, arrayOf(id.toString()), null, null,
                LayerDbHelper.KEY_id + " ASC")
        if (c != null && c.moveToFirst()) {
            c.use {
                return it.getInt(it.getColumnIndex(LayerDbHelper.KEY_hidden)) == 0
            }
        }
        c?.close()
        return false
    }

    /**
     * Add a "local" Layer.
     */
    fun addLocalLayer(ctx: Context, localLayer: DiskCacheTileSource, localCacheDir: File): LayerInfo? {
        // The label comes from the source's display name, and lc_name holds the cache directory's
        // absolute path. overlay is not set, so the column default of 0 applies.
        val cv = ContentValues()
        cv.put(LayerDbHelper.KEY_className, localLayer.javaClass.name)
        cv.put(LayerDbHelper.KEY_user_defined, 1)
        cv.put(LayerDbHelper.KEY_label, localLayer.getDisplayName(ctx))
        cv.put(LayerDbHelper.KEY_lc_name, localCacheDir.absolutePath)
        cv.put(LayerDbHelper.KEY_img_ext, localLayer.fileExtension)
        cv.put(LayerDbHelper.KEY_min_zoom, localLayer.minZoom)
        cv.put(LayerDbHelper.KEY_max_zoom, localLayer.maxZoom)
        cv.put(LayerDbHelper.KEY_tilesize, 256)
        cv.put(LayerDbHelper.KEY_bulkdownload, 0)
        cv.put(LayerDbHelper.KEY_category, "Cache")
        val rowiId = db.insert(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id, cv)
        return queryLayerById(rowiId)
    }

    /**
     * Add a WMS layer.
     */
    fun addWmsLayer(ctx: Context, wmsLayer: WmsTileSource, usedCapsUrl: String): LayerInfo? {
        val cv = ContentValues()
        cv.put(LayerDbHelper.KEY_className, wmsLayer.javaClass.name)
        cv.put(LayerDbHelper.KEY_user_defined, 1)
        cv.put(LayerDbHelper.KEY_burl, wmsLayer.baseUrl)
        wmsLayer.bounds?.let { box -> cv.put(LayerDbHelper.KEY_bbox, box.serialize()) }
        cv.put(LayerDbHelper.KEY_wms_getcaps_url, usedCapsUrl)
        cv.put(LayerDbHelper.KEY_label, wmsLayer.getDisplayName(ctx))
        cv.put(LayerDbHelper.KEY_lc_name, wmsLayer.pathPrefix)
        cv.put(LayerDbHelper.KEY_img_ext, wmsLayer.fileExtension)
        cv.put(LayerDbHelper.KEY_min_zoom, wmsLayer.minZoom)
        cv.put(LayerDbHelper.KEY_max_zoom, wmsLayer.maxZoom)
        cv.put(LayerDbHelper.KEY_tilesize, 256)
        // The overlay column takes the value of the source's isCacheable.
        cv.put(LayerDbHelper.KEY_overlay, wmsLayer.isCacheable)
        cv.put(LayerDbHelper.KEY_bulkdownload, 1)
        cv.put(LayerDbHelper.KEY_category, "WMS")
        // The JSON is the one that createTileCacheInfo's WmsTileSource branch reads back. If
        // building it fails, extra is left unset, and loading the row later fails there and
        // returns null.
        try {
            val metaDataJson = JSONObject()
            val urlBuilder = wmsLayer.urlBuilder
            metaDataJson.put("wmsVersion", urlBuilder.version)
            metaDataJson.put("crsType", urlBuilder.srs)
            metaDataJson.put("layerNames", urlBuilder.layers)
            cv.put(LayerDbHelper.KEY_extra, metaDataJson.toString())
        } catch (e: JSONException) {
            AppLog.logException(e)
        }

        val rowiId = db.insert(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id, cv)
        return queryLayerById(rowiId)
    }

    /**
     * Add a tile server layer.
     */
    @Throws(JSONException::class)
    fun addTileServerLayer(ctx: Context, tileCache: CustomTileCacheInfo,
                           bulkDownload: Boolean, box: BBox?, overlay: Boolean): LayerInfo? {
        val cv = ContentValues()
        cv.put(LayerDbHelper.KEY_className, tileCache.javaClass.name)
        cv.put(LayerDbHelper.KEY_burl, tileCache.baseUrl)
        cv.put(LayerDbHelper.KEY_user_defined, 1)
        cv.put(LayerDbHelper.KEY_label, tileCache.getDisplayName(ctx))
        cv.put(LayerDbHelper.KEY_lc_name, tileCache.pathPrefix)
        cv.put(LayerDbHelper.KEY_img_ext, tileCache.fileExtension)
        cv.put(LayerDbHelper.KEY_min_zoom, tileCache.minZoom)
        cv.put(LayerDbHelper.KEY_max_zoom, tileCache.maxZoom)
        cv.put(LayerDbHelper.KEY_tilesize, 256)
        // cache_intern and bulkdownload are always stored as opposites: bulkDownload true gives
        // cache_intern 0 and bulkdownload 1.
        cv.put(LayerDbHelper.KEY_cache_intern, if (bulkDownload) 0 else 1)
        cv.put(LayerDbHelper.KEY_bulkdownload, if (bulkDownload) 1 else 0)
        cv.put(LayerDbHelper.KEY_overlay, if (overlay) 1 else 0)
        cv.put(LayerDbHelper.KEY_offline, 1)
        cv.put(LayerDbHelper.KEY_category, "Tileserver")

        if (box != null) {
            cv.put(LayerDbHelper.KEY_bbox, box.serialize())
        }

        val tcUrlBuilder = tileCache.urlBuilder
        val json = JSONObject()
        val urlSuffix = tcUrlBuilder?.copyrightText
        if (urlSuffix != null) {
            json.put("urlSuffix", urlSuffix)
        }
        json.put("urlScheme", tcUrlBuilder?.name)

        cv.put(LayerDbHelper.KEY_extra, json.toString())

        val rowiId = db.insert(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id, cv)
        return queryLayerById(rowiId)
    }

    /**
     * Stores a locally rendered layer: the map file path, a cache name, the image extension and
     * the zoom range. The bbox, render config and extra columns are written only when they are
     * non-null.
     */
    fun addRenderedLayer(localRenderedTileCache: LocalRenderedTileSource,
                         vectorMapFile: File, label: String, bulkDownload: Boolean, lcName: String,
                         imgTileFExt: String, box: BBox?, minZoom: Int, maxZoom: Int,
                         renderConfigJson: String?, extra: String?): LayerInfo? {
        val cv = ContentValues()
        cv.put(LayerDbHelper.KEY_className, localRenderedTileCache.javaClass.name)
        cv.put(LayerDbHelper.KEY_vctrmap_src_fpath, vectorMapFile.absolutePath)
        cv.put(LayerDbHelper.KEY_user_defined, 1)
        cv.put(LayerDbHelper.KEY_label, label)
        cv.put(LayerDbHelper.KEY_lc_name, lcName)
        cv.put(LayerDbHelper.KEY_img_ext, imgTileFExt)
        cv.put(LayerDbHelper.KEY_min_zoom, minZoom)
        cv.put(LayerDbHelper.KEY_max_zoom, maxZoom)
        cv.put(LayerDbHelper.KEY_tilesize, 256)
        // Same rule as for tile servers: cache_intern is the inverse of bulkDownload.
        cv.put(LayerDbHelper.KEY_cache_intern, if (bulkDownload) 0 else 1)
        cv.put(LayerDbHelper.KEY_bulkdownload, if (bulkDownload) 1 else 0)
        cv.put(LayerDbHelper.KEY_offline, 1)
        cv.put(LayerDbHelper.KEY_category, "Local")
        if (box != null) {
            cv.put(LayerDbHelper.KEY_bbox, box.serialize())
        }
        if (renderConfigJson != null) {
            cv.put(LayerDbHelper.KEY_renderConfigJSON, renderConfigJson)
        }

        if (extra != null) {
            cv.put(LayerDbHelper.KEY_extra, extra)
        }

        // The row id returned by insert is read back so that the caller gets the stored LayerInfo.
        val rowId = db.insert(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id, cv)

        return queryLayerById(rowId)
    }

    /**
     * Add a vector map file as a provider.
     */
    fun addVectorMapLayer(tcInfo: CachePackTileSource, file: File?, label: String,
                          imgExt: String?, box: BBox?, minZoom: Int, maxZoom: Int,
                          extra: String?, userDefined: Boolean): LayerInfo? {
        // Unlike the other add methods, the tile size comes from the source and user_defined is up
        // to the caller. A null file or box leaves the path or bbox column null, which the cache
        // pack branch of createTileCacheInfo cannot load.
        val cv = ContentValues()
        cv.put(LayerDbHelper.KEY_className, tcInfo.javaClass.name)

        if (file != null) {
            cv.put(LayerDbHelper.KEY_vctrmap_src_fpath, file.absolutePath)
        }
        cv.put(LayerDbHelper.KEY_user_defined, if (userDefined) 1 else 0)
        cv.put(LayerDbHelper.KEY_label, label)
        if (imgExt != null) {
            cv.put(LayerDbHelper.KEY_img_ext, imgExt)
        }
        cv.put(LayerDbHelper.KEY_min_zoom, minZoom)
        cv.put(LayerDbHelper.KEY_max_zoom, maxZoom)
        cv.put(LayerDbHelper.KEY_tilesize, tcInfo.tileSize)
        cv.put(LayerDbHelper.KEY_cache_intern, 0)
        cv.put(LayerDbHelper.KEY_bulkdownload, 1)
        cv.put(LayerDbHelper.KEY_offline, 1)
        cv.put(LayerDbHelper.KEY_category, "Local")
        if (box != null) {
            cv.put(LayerDbHelper.KEY_bbox, box.serialize())
        }
        if (extra != null) {
            cv.put(LayerDbHelper.KEY_extra, extra)
        }

        val rowiId = db.insert(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id, cv)
        return queryLayerById(rowiId)
    }

    /**
     * Overwrites only the columns contained in cv for that id. A provider already cached for the
     * id keeps its old configuration.
     */
    fun updateLayer(id: Long, cv: ContentValues) {
        db.update(LayerDbHelper.TABLE_NAME_layers, cv, LayerDbHelper.KEY_id + "=?", arrayOf(id.toString()))
    }

    private fun updateInt(id: Long, key: String, value: Int) {
        val cv = ContentValues()
        cv.put(key, value)
        updateLayer(id, cv)
    }

    fun setLayerVisible(id: Long, visible: Boolean) {
        // hidden is stored as 1 for invisible and 0 for visible, the value that isLayerVisible and
        // queryOverlayLayers test.
        updateInt(id, LayerDbHelper.KEY_hidden, if (visible) 0 else 1)
    }

    /**
     * Removes only the table row, not any cached provider or its tile files.
     */
    fun deleteLayer(id: Long) {
        db.delete(LayerDbHelper.TABLE_NAME_layers, LayerDbHelper.KEY_id + "=?", arrayOf(id.toString()))
    }

    /**
     * Only the network-retry error queues the provider and registers the receiver, once per
     * receiver lifetime. Every error, of any type, is passed on to listener.
     */
    override fun onError(tcInfo: TileProvider, errCode: TileErrorListener.ErrorType, message: String?) {
        if (errCode == TileErrorListener.ErrorType.ERR_NO_NETWORK_RETRY) {
            retryQueue.add(tcInfo)
            // Listens for the network coming back once a source waits for a retry.
            if (receiver == null) {
                receiver = ConnectivityReceiver()
                context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }
        listener?.onError(tcInfo, errCode, message)
    }

    override fun onMessage(tcInfo: TileProvider, message: String?) {
        if (retryQueue.contains(tcInfo)) {
            // Any message from a queued provider takes it out of the queue, so a later reconnect
            // does not retry it again.
            retryQueue.remove(tcInfo)
        }
        listener?.onMessage(tcInfo, message)
    }

    /**
     * Called from the companion's reset. After this, a new retry error registers a fresh receiver.
     */
    private fun unregisterReceiver() {
        if (context != null) {
            if (receiver != null) {
                context.unregisterReceiver(receiver)
                receiver = null
            }
        }
    }

    /**
     * Opens layers.db at schema version 4. The app specifics fill in the initial layer rows when
     * the database is first created.
     */
    class LayerDbHelper(private val context: Context) : SQLiteOpenHelper(context,
            DB_NAME,
            null,
            DB_VERSION) {

        private val specifics: MapAppSpecifics = MapAppSpecificsHolder.getInstance(context)

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(CREATE_TABLE_layers)
                db.execSQL(CREATE_TABLE_layers_meta)
                // The tables are created before populateLayers runs, because it writes into them.
                // An SQLException is logged and creation does not retry.
                specifics.populateLayers(context, db)
            } catch (e: SQLException) {
                AppLog.logException(e)
            }

        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The upgrade steps are cumulative. Example: 2→4 runs this block and the next one,
            // adding vctrmap_src_fpath, then tcValidTS and renderConfigJSON; 3→4 runs only the
            // next block.
            if (oldVersion < 3 && newVersion >= 3) {
                AppLog.logAppMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE " + TABLE_NAME_layers
                        + " ADD COLUMN " + KEY_vctrmap_src_fpath + " TEXT;")
            }

            if (oldVersion < 4 && newVersion >= 4) {
                // Both version 4 columns are added in one transaction: without
                // setTransactionSuccessful, endTransaction rolls back both.
                db.beginTransaction()
                try {
                    AppLog.logAppMessage("Upgrading database from version $oldVersion to $newVersion")
                    db.execSQL("ALTER TABLE " + TABLE_NAME_layers
                            + " ADD COLUMN " + KEY_tcValidTS + " INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE " + TABLE_NAME_layers
                            + " ADD COLUMN " + KEY_renderConfigJSON + " TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            /**
             * Raising this needs a matching onUpgrade step and the new columns in
             * CREATE_TABLE_layers, because fresh installs get only the create statement.
             */
            private const val DB_VERSION = 4
            const val DB_NAME = "layers.db"

            /**
             * Column names of the layers table. COLUMNS in the outer companion lists the ones that
             * queryLayers reads.
             */
            val TABLE_NAME_layers = "layers"
            val KEY_id = BaseColumns._ID
            val KEY_label = "label"
            val KEY_category = "category"
            val KEY_className = "class"
            val KEY_burl = "burl"
            val KEY_img_ext = "img_ext"
            val KEY_fileSuffix = "fileSuffix"
            val KEY_lc_name = "lc_name"
            val KEY_lc_path = "lc_path"
            val KEY_tilesize = "tilesize"
            val KEY_min_zoom = "min_zoom"
            val KEY_max_zoom = "max_zoom"
            val KEY_bbox = "bbox"
            val KEY_overlay = "overlay"
            val KEY_req_scheme = "req_scheme"
            val KEY_tiling_scheme = "tiling_scheme"
            val KEY_cache_intern = "cache_intern"
            val KEY_bulkdownload = "bulkdownload"
            val KEY_offline = "offline"
            val KEY_wms = "wms"
            val KEY_crs = "crs"
            val KEY_wms_getcaps_url = "wms_getcaps_url"
            val KEY_user_defined = "user_defined"
            val KEY_hidden = "hidden"
            val KEY_order = "order_key"
            val KEY_vctrmap_src_fpath = "vctrmap_src_fpath"
            val KEY_tcValidTS = "tcValidTS"
            val KEY_renderConfigJSON = "renderConfigJSON"
            val KEY_extra = "extra"

            /**
             * The meta table's version column is what queryLatestMeta takes the maximum of.
             */
            val TABLE_NAME_layers_meta = "layers_meta"
            val KEY_n_version = "version"
            val KEY_time = "time"
            private val KEY_sdi = "sdi"

            /**
             * The SQL statement to create the layers table.
             */
            private val CREATE_TABLE_layers = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_layers + " ("
                    + KEY_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + KEY_label + " TEXT,"
                    + KEY_category + " TEXT,"
                    + KEY_className + " TEXT,"
                    + KEY_burl + " TEXT,"
                    + KEY_img_ext + " TEXT,"
                    + KEY_fileSuffix + " TEXT,"
                    + KEY_lc_name + " TEXT,"
                    + KEY_lc_path + " TEXT,"
                    + KEY_tilesize + " INTEGER DEFAULT 256,"
                    + KEY_min_zoom + " INTEGER DEFAULT 0,"
                    + KEY_max_zoom + " INTEGER,"
                    + KEY_bbox + " TEXT,"
                    + KEY_overlay + " INTEGER DEFAULT 0,"
                    + KEY_req_scheme + " TEXT,"
                    + KEY_tiling_scheme + " TEXT,"
                    + KEY_cache_intern + " INTEGER DEFAULT 0,"
                    + KEY_bulkdownload + " INTEGER DEFAULT 0,"
                    + KEY_offline + " INTEGER DEFAULT 0,"
                    + KEY_wms + " INTEGER DEFAULT 0,"
                    + KEY_crs + " TEXT,"
                    + KEY_wms_getcaps_url + " TEXT,"
                    + KEY_vctrmap_src_fpath + " TEXT,"
                    + KEY_user_defined + " INTEGER,"
                    + KEY_hidden + " INTEGER DEFAULT 0,"
                    + KEY_order + " INTEGER DEFAULT 0,"
                    + KEY_tcValidTS + " INTEGER DEFAULT 0,"
                    + KEY_renderConfigJSON + " TEXT,"
                    + KEY_extra + " TEXT"

                    + ");")

            /**
             * The SQL statement to create the layers_meta table.
             */
            private val CREATE_TABLE_layers_meta = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_layers_meta + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + KEY_n_version + " INTEGER NOT NULL, "

                    + KEY_time + " INTEGER, "
                    + KEY_sdi + " TEXT"
                    + ");")
        }
    }

    /**
     * When a connectivity broadcast does not report a lost connection, each queued provider gets
     * handleTileError again. Entries stay queued until that provider sends a message.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                if (!noConnectivity) { // if true we're back
                    // handle the retry queue
                    if (retryQueue.size > 0) { // do we have something in the retry queue?
                        // retry...
                        for (tileCache in retryQueue) {
                            tileCache.handleTileError(this@LayerManager.context, this@LayerManager)
                        }
                    }
                }
            }
        }
    }

    /**
     * getInstance(context) builds the single LayerManager from the given context, which the
     * constructor reduces to the application context.
     */
    companion object : SingletonHolder<LayerManager, Context>(::LayerManager) {

        /**
         * All columns of the layers table for queries.
         */
        private val COLUMNS = arrayOf(LayerDbHelper.KEY_id,
                LayerDbHelper.KEY_label,
                LayerDbHelper.KEY_className,
                LayerDbHelper.KEY_user_defined,
                LayerDbHelper.KEY_overlay,
                LayerDbHelper.KEY_hidden,
                LayerDbHelper.KEY_cache_intern,
                LayerDbHelper.KEY_bulkdownload,
                LayerDbHelper.KEY_lc_name,
                LayerDbHelper.KEY_burl,
                LayerDbHelper.KEY_min_zoom,
                LayerDbHelper.KEY_max_zoom,
                LayerDbHelper.KEY_img_ext,
                LayerDbHelper.KEY_bbox,
                LayerDbHelper.KEY_vctrmap_src_fpath,
                LayerDbHelper.KEY_renderConfigJSON,
                LayerDbHelper.KEY_extra)

        // drop the connectivity receiver before the instance is released
        @Synchronized
        override fun reset() {
            // value is null when no instance was built, so a reset before the first getInstance
            // skips the unregistering.
            if (value != null) {
                value!!.unregisterReceiver()
            }
            super.reset()
        }
    }
}
