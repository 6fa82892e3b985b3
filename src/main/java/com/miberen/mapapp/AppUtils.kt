package com.miberen.mapapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.PrefsUtils
import java.io.File
import java.io.IOException

/**
 * App related helper functions.
 *
 */
object AppUtils {

    private var cacheTask: CacheClearTask? = null

    /**
     * This always returns null, so isDefaultClassSet is always false.
     */
    val defaultClass: Class<*>?
        get() {
            return null
        }

    val isDefaultClassSet: Boolean
        get() = defaultClass != null

    @JvmStatic
    fun showFreeVersionFeatureDialog(activity: FragmentActivity, feature: Int) {
        val msg = activity.getString(R.string.dlg_feature_not_available_in_free_version_msg)
        showMessageDialogInActivity(activity, msg, feature)
    }

    private fun showMessageDialog(activity: FragmentActivity, msg: String?) {
        val dlg = ProVersionDialog()
        val b = Bundle()
        if (msg != null) b.putString("msg", msg)
        dlg.arguments = b
        DialogUtils.showDialogIfAlive(activity, dlg)
    }

    private fun showMessageDialogInActivity(activity: FragmentActivity, msg: String?, feature: Int) {
        val fm = activity.supportFragmentManager
        showMessageDialogInManager(fm, msg, feature)
    }

    private fun showMessageDialogInManager(fm: FragmentManager, msg: String?, feature: Int) {
        val dlg = ProVersionDialog()
        val b = Bundle()
        // The message is put even when it is null, unlike showMessageDialog, which omits the key.
        b.putString("msg", msg)
        dlg.arguments = b
        DialogUtils.showDialog(fm, dlg)
    }

    fun showTrackLimitDialog(ctx: FragmentActivity) {
        showMessageDialog(ctx, TextFormatter.formatAppString(ctx, R.string.dlg_free_version_restricted_to_0_tracks_msg, ReleaseConstants.FREE_MAX_TRACKS.toString()))
    }

    fun showWaypointLimitDialog(ctx: FragmentActivity) {
        showMessageDialog(ctx, TextFormatter.formatAppString(ctx, R.string.dlg_free_version_restricted_to_0_waypoints_msg, ReleaseConstants.FREE_MAX_WPOINTS.toString()))
    }

    fun showGenericMessageDialog(activity: FragmentActivity) {
        showMessageDialog(activity, null)
    }

    fun shouldShowUpgradeHint(ctx: Activity): Boolean {
        return !hasOptionalFeature(ctx)
                && LayerManager2.getInstance(ctx).countWayPoints() >= ReleaseConstants.FREE_MAX_WPOINTS
    }

    /**
     * Shows the way point limit dialog if the way point limit of the free version is reached.
     *
     * @param ctx the current activity.
     * @return 'true' if the dialog was shown. Otherwise 'false'.
     */
    fun checkWaypointLimit(ctx: FragmentActivity): Boolean {
        // The limit is reached when the count equals FREE_MAX_WPOINTS, so the dialog appears
        // before the next waypoint would exceed it. Feature 256 bypasses the limit.
        if (!hasOptionalFeature(ctx) && LayerManager2.getInstance(ctx).countWayPoints() >= ReleaseConstants.FREE_MAX_WPOINTS) {
            showWaypointLimitDialog(ctx)
            return true
        }
        return false
    }

    /**
     * The pro version is the one with the optional feature.
     */
    fun isProVersion(ctx: Context): Boolean = hasOptionalFeature(ctx)

    /**
     * Same as [checkWaypointLimit]: shows the upgrade dialog if the free version's waypoint limit
     * is reached.
     */
    fun showUpsellIfLimited(ctx: FragmentActivity): Boolean = checkWaypointLimit(ctx)

    fun hasGpsFeature(ctx: Context): Boolean {
        return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Check if the app has the optional feature available.
     *
     * @param ctx the context for lookup.
     * @return 'true' if optional features are available. Otherwise 'false'.
     */
    fun hasOptionalFeature(ctx: Context): Boolean {
        return MapAppSpecificsHolder.getMapAppSpecifics(ctx).getZoomInfo(ctx).isAvailable(ctx, 256)
    }

    /**
     * Get the app's root dir on "external" storage, aka sdcard.
     *
     * @param ctx the current context.
     * @return the app's root dir on "external" storage, aka sdcard.
     */
    @JvmStatic
    fun getAppRootDir(ctx: Context): File? {
        val appCtx = if (ctx.applicationContext != null) ctx.applicationContext else ctx
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        val cacheRootDir = prefs.getString("sdcard.cache.root", null)
        // The first call stores the default path, and later calls reuse the stored path even if
        // the external storage directory changes.
        val res: File = if (cacheRootDir == null) {
            val newDir = File(Environment.getExternalStorageDirectory(), "mapdata")
            val editor = prefs.edit()
            editor.putString("sdcard.cache.root", newDir.absolutePath)
            PrefsUtils.applyEditor(editor)
            newDir
        } else {
            File(cacheRootDir)
        }
        //Create if non-existing
        if (!res.exists()) {
            // mkdir creates only the last path segment and its result is ignored, so the returned
            // directory may not exist.
            res.mkdir()
        }
        try {
            // An empty .nomedia file keeps the Android media scanner from indexing map data. A
            // failure here is only logged.
            val mediaFile = File(res, ".nomedia")
            if (!mediaFile.exists()) {
                mediaFile.createNewFile()
            }
        } catch (e: IOException) {
            AppLog.logException(e)
        }

        return res
    }

    /**
     * Get the tmp dir located in this app's root dir in the 'external' storage area.
     *
     * @param ctx the current context.
     * @return the tmp dir located in this app's root dir in the 'external' storage area.
     */
    fun getTmpDir(ctx: Context): File? {
        return getSubdirectory(ctx, "tmp")
    }

    fun getTileCacheFile(ctx: Context, localName: String): File {
        // Unlike the other directory getters, this does not create the tilecache directory.
        return File(File(getAppRootDir(ctx), "tilecache/"), localName)
    }

    fun getWaypointsDir(ctx: Context): File? {
        return getSubdirectory(ctx, "waypoints")
    }

    fun getTracksDir(ctx: Context): File? {
        return getSubdirectory(ctx, "tracks")
    }

    fun getRoutesDir(ctx: Context): File? {
        return getSubdirectory(ctx, "routes")
    }

    fun getBackupDir(ctx: Context): File? {
        return getSubdirectory(ctx, "backup")
    }

    /**
     * Always returns a File and never null. The directory may still be missing if mkdir failed.
     */
    private fun getSubdirectory(ctx: Context, dirname: String): File? {
        val root = getAppRootDir(ctx)
        val dir = File(root, dirname)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun clearCacheAsync(ctx: Context) {
        // Allows only one clear task at a time. A call made while one is running is ignored rather
        // than queued.
        if (cacheTask != null && cacheTask!!.isRunning) {
            return
        }

        cacheTask = CacheClearTask(ctx)
        cacheTask!!.execute()
    }

    fun getAppVersionName(ctx: Context): String {
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.logException(e)
            return ctx.getString(R.string.unknown)
        }
    }

    fun getAppVersionCode(ctx: Context): Int {
        try {
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.logException(e)
            // -1 marks an unknown version code.
            return -1
        }

    }

    private class CacheClearTask(ctx: Context) : AsyncTask<Void, Void, Void>() {

        private val cacheDir: File
        private var running = false

        val isRunning: Boolean
            get() = running

        init {
            this.cacheDir = ctx.cacheDir
        }

        /**
         * The flag is set in finally, so a failed deletion also clears it. It is true only while
         * the deletion is running.
         */
        override fun doInBackground(vararg params: Void): Void? {
            try {
                running = true
                FileUtils.deleteRecursively(cacheDir)
            } catch (e: IOException) {
                AppLog.logException(e)
            } finally {
                running = false
            }
            return null
        }
    }

    @SuppressLint("NewApi")
    fun getSecondaryExternalDir(ctx: Context): File? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val dirs = ctx.getExternalFilesDirs(null)
            if (dirs != null) {
                if (dirs.size > 1) {
                    // Index 0 is primary external storage, and index 1 is the first secondary
                    // volume. Per Android, that entry can itself be null when the volume is
                    // unavailable.
                    return dirs[1]
                }
            }
        }
        return null
    }

    /**
     * Floors to the nearest half, then clamps to the range from 1 to cap. With cap 5: 2.7 becomes
     * floor(5.4)/2 = 2.5, 0.3 becomes 1.0, and 7.9 becomes 5.0.
     */
    fun roundToHalfCapped(value: Float, cap: Int): Float {
        return Math.min(cap.toDouble(), Math.max(1.0, Math.floor((2 * value).toDouble()) / 2)).toFloat()
    }

    /**
     * Get advised margin for the currently visible scalebar.
     *
     * @param ctx to find resources
     * @param mv get information of MapView on screen
     * @param autoDist whether the margin depends on the width of the map view
     * @return calculated margin in pixels
     */
    fun getScaleBarMargin(ctx: Context, mv: MapView, autoDist: Boolean): Int {
        val res = ctx.resources
        // Landscape layouts, or callers that disable autoDist, always get the small margin.
        if (!autoDist || res.getBoolean(R.bool.landscape)) {
            return res.getDimensionPixelSize(R.dimen.dip8)
        }

        val maxWidth = res.getDimensionPixelSize(R.dimen.max_scalebar_width)
        val zci = res.getDimensionPixelOffset(R.dimen.dip72)
        // With width 480, maxWidth 200 and zci 72, maxDiff = 480 - 100 - 72 = 308, which is above
        // 16 and gives the small margin. The large margin applies only on narrow views.
        val maxDiff = mv.width.toFloat() - maxWidth / 2f - zci

        return res.getDimensionPixelSize(if (maxDiff > 16) R.dimen.dip8 else R.dimen.dip64)
    }

    /**
     * Parses the Coordinate Reference prefs value and return the corresponding epsg code.
     *
     * @return the epsg code, or -1 if the value is not known.
     */
    fun parseEpsgCode(crPrefsValue: String): Int {
        // Must stay the inverse of epsgCodeToString for the same four codes. Unknown values give
        // -1 here and null there.
        return when (crPrefsValue) {
            "epsg:4326" -> 4326
            "epsg:27700" -> 27700
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            else -> -1
        }
    }

    fun epsgCodeToString(epsgCode: Int): String? {
        return when (epsgCode) {
            4326 -> "epsg:4326"
            27700 -> "epsg:27700"
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            else -> null
        }
    }

    /**
     * Helper method to transform a search result into a way point.
     * Results of type 1 refer to an existing persistent way point, which is looked up.
     * All other results are transformed into a new way point instance with the data taken from the result.
     *
     * @param ctx the context for resource lookups.
     * @param searchResult the search result to transform.
     * @return The result as a [WayPoint] instance or 'null' if it could not be created or found.
     */
    fun searchResultToWayPoint(ctx: Context, searchResult: SearchResult?): WayPoint? {
        if (searchResult == null) return null

        // For resultIndex 1, the result time holds the waypoint id and the stored waypoint is returned,
        // which may be null. All other results build a new, unsaved waypoint stamped with the
        // current time.
        return if (searchResult.resultIndex == 1) {
            LayerManager2.getInstance(ctx).getWayPoint(searchResult.resultTime)
        } else {
            val wp = WayPoint(searchResult.name, searchResult.latitude, searchResult.longitude, System.currentTimeMillis(), 12)
            // Falls back to the provider when the address is null, empty or whitespace.
            wp.description = if (searchResult.address.isNullOrBlank()) searchResult.provider else searchResult.address
            wp
        }
    }

    /**
     * Tries to find the correct tile file for this layer.
     *
     * @param ctx The Context for file lookup.
     * @param info The tile info.
     * @return The file or 'null' if the info has no local cache.
     */
    fun getTileFileForInfo(ctx: Context, info: TileProvider?): File? {
        // Only overlays that have a local cache name yield a file. Base layers and null info
        // return null.
        if (info != null && info.isOverlay()) {
            if (info.pathPrefix != null) {
                return getTileCacheFile(ctx, info.pathPrefix)
            }
        }

        return null
    }

    /**
     * Loads the [WayPoint]s whose ids are given in the intent's "wps_ids" extra.
     *
     * @param ctx The context to lookup the [WayPoint]s.
     * @param intent The [Intent] that was used to start the activity.
     * @return The list of [WayPoint]s or 'null' if no ids were given.
     */
    fun getWayPointsByIntentIds(ctx: Context, intent: Intent): ArrayList<WayPoint>? {
        // Returns null when the extra is absent, as opposed to an empty list when the extra is
        // present but empty.
        if (!intent.hasExtra("wps_ids")) return null

        return (LayerManager2.getInstance(ctx) as LayerManager2).getWayPoints(intent.getLongArrayExtra("wps_ids"))
    }

    fun getWayPointsFromIntent(intent: Intent): ArrayList<WayPoint>? {
        if (!intent.hasExtra("wps")) return null

        return intent.getParcelableArrayListExtra("wps")
    }

    /**
     * Show the permission note dialog that informs the user that he needs to add the WRITE_EXTERNAL_STORAGE
     * permission in order for this to work.
     *
     * @param ctx the context to resolve strings.
     * @param fm the fragment manager to use.
     * @param action the action
     */
    fun showStoragePermissionNote(ctx: Context, fm: FragmentManager, action: Int) {
        val dlg = ActionDialogFragment()
        val args = Bundle()
        args.putString("title", ctx.getString(R.string.note))
        args.putCharSequence("msg_cs", ctx.getText(R.string.permission_ext_storage_note))
        args.putBoolean("bt.neg.visible", false)
        args.putInt("action", action)
        dlg.arguments = args
        DialogUtils.showDialog(fm, dlg)
    }

    /**
     * Checker and requester for the WRITE_EXTERNAL_STORAGE permission.
     * This will either return 'true' or request the permission.
     *
     * @param activity  The activity for callback.
     * @param fm        The Fragment manager.
     * @param action    The action for this to refer to onRequestPermissionResult.
     * @return          'true' if granted. Otherwise 'false'
     */
    fun checkWriteStoragePermission(activity: Activity, fm: FragmentManager, action: Int): Boolean {
        // Returns true only when the permission is already granted. Otherwise the function either
        // shows the note or starts the request with action as the request code, then returns
        // false, and the caller must continue in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionNote(activity, fm, action)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), action)
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Opens the uri of the map app specifics in a viewing activity.
     *
     * @param activity The source activity.
     */
    fun openMapSpecsUri(activity: FragmentActivity) {
        val specs = MapAppSpecificsHolder.getMapAppSpecifics(activity)
        val uri = specs.contentUri

        try {
            // ActivityNotFoundException, when no app can view the URI, is caught and logged.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            AppLog.logException(e)
        }
    }

    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        try {
            val info = ctx.packageManager.getPackageInfo(packageName, 0)
            return info != null
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }

    fun isNetworkConnected(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netMgrActiveNwInfo = cm.activeNetworkInfo
        // False when there is no active network or it is not yet connected.
        return netMgrActiveNwInfo != null && netMgrActiveNwInfo.isConnected
    }
}
