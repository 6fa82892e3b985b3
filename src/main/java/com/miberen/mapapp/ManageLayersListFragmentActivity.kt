/*
 * Shows the layer list fragment and, when the layout has a detail container, a details fragment
 * beside it; otherwise each selected layer opens a separate detail activity. The options menu is
 * built from feature checks: entries appear when a feature is usable, but their handlers run only
 * when it is allowed. Menu ids go first through handleAddMapItem and then through the when in
 * onOptionsItemSelected. Deleting the tile cache is a two-step flow: a background walk counts
 * files into a CacheInfo kept in cacheInfo, and confirming the dialog routes through onPositive to
 * a delete task on taskRunner. taskRunner exists only between onResume and onPause, and a cache
 * pack description read in onActivityResult waits in pendingPath until onResumeFragments shows it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.dialog.MultiSelectDialogFragment
import com.miberen.mapapp.dialog.SingleChoiceDialog
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.lrt.DeleteDirTask
import com.miberen.mapapp.lrt.DeleteFilesTask
import com.miberen.mapapp.lrt.FindFilesTask
import com.miberen.mapapp.lrt.LongRunningTaskClient
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.FileUtils
import java.io.File
import java.io.IOException

/**
 * Activity listing the layers. On large screens the details of the
 * selected layer are shown beside the list (two-pane mode).
 */
class ManageLayersListFragmentActivity : AppCompatActivity(), ManageLayersListFragment.Callbacks,
    ActionDialogFragment.ResultListener, SingleChoiceDialog.OnSelectionListener {

    /**
     * Indicates whether the layers is in two-pane mode
     * (i.e. running on a tablet device).
     */
    private var isTwoPane: Boolean = false

    /** Holds a report about the local cache. */
    private class CacheReport internal constructor(val versionInfo: LayerManager.LayerMeta) {
        /**
         * Free bytes on the volume of the app root directory, set in the background by the About
         * task; stays 0 until then.
         */
        var freeSpace: Long = 0
        /**
         * App root directory, set together with freeSpace; onPostExecute dereferences it with !!,
         * so it must be set before the report is returned.
         */
        var directory: File? = null
    }

    /** Holds information about the local file cache. */
    internal class CacheInfo(val directory: File) {
        /**
         * Incremented once per visited file by CacheCountingCallback, so it starts at 0 and counts
         * only files reached before any exception in the walk.
         */
        var fileCount: Int = 0
        /**
         * Sum of File.length() of every counted file, later widened to Long only for
         * formatFileSize in the confirm message.
         */
        var byteCount: Int = 0
    }

    /** Info about the current local cache. */
    private var cacheInfo: CacheInfo? = null

    /**
     * Returns the [ManageLayersListFragment]
     */
    private var listFragment: ManageLayersListFragment? = null

    /**
     * Returns the no item view, only relevant in two pane mode.
     */
    private var noItemView: TextView? = null

    /**
     * Label with the active filter summary; tapping it reopens the filter dialog, and onSelected
     * fades it in or out.
     */
    private var filterView: TextView? = null

    /**
     * Returns an instance of the task runner.
     */
    private var taskRunner: LongRunningTaskClient? = null

    /**
     * Fetched lazily from MapAppSpecificsHolder by the first isFeature call and reused for the
     * activity's lifetime.
     */
    private var featureChecker: FeatureManager? = null

    /**
     * Only the mapsforge entries are gated by plain availability; the other add-map entries use
     * isFeatureUsable.
     */
    private fun isFeatureAvailable(feature: Int): Boolean {
        if (featureChecker == null)
            featureChecker = MapAppSpecificsHolder.getInstance(this).getZoomInfo(this)

        return featureChecker!!.isAvailable(this, feature)
    }

    /**
     * Checked when an add-map item is chosen, so an entry that was shown because it is usable may
     * still do nothing here.
     */
    private fun isFeatureAllowed(feature: Int): Boolean {
        if (featureChecker == null)
            featureChecker = MapAppSpecificsHolder.getInstance(this).getZoomInfo(this)

        return featureChecker!!.isAllowed(this, feature)
    }

    /**
     * True if the feature is available or merely supported; this decides whether an add-map entry
     * is put into the menu.
     */
    private fun isFeatureUsable(feature: Int): Boolean {
        if (featureChecker == null)
            featureChecker = MapAppSpecificsHolder.getInstance(this).getZoomInfo(this)

        return featureChecker!!.isAvailable(this, feature) || featureChecker!!.isSupported(this, feature)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ns_manage_layers_list_activity)

        // The layout must contain a ManageLayersListFragment with id item_list; later code uses
        // listFragment with !!.
        listFragment = supportFragmentManager.findFragmentById(R.id.item_list) as ManageLayersListFragment

        filterView = findViewById(R.id.tv_filter) as TextView
        filterView!!.setOnClickListener { showFilterDialog() }

        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        if (findViewById<View>(R.id.item_detail_container) != null) {
            // The detail container view is only present in the
            // two-pane layouts. If this view is present, then the
            // activity should be in two-pane mode.
            isTwoPane = true

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            noItemView = findViewById(R.id.tv_no_item) as TextView
            listFragment!!.setChoiceModeEnabled(true)

            // Keeps the placeholder hidden after recreation when a detail was showing; the key is
            // written by onSaveInstanceState.
            savedInstanceState?.let {
                if (it.containsKey("ntmtv.hdn")) {
                    noItemView!!.visibility = View.GONE
                }
            }
        }

        // The extra is read as Long and narrowed to Int, then widened back in onLayerSelected,
        // e.g. 42L to 42 to 42L. The 0L default is never used, because hasExtra is checked first.
        if (intent != null && intent.hasExtra("layerId")) {
            val menuItemId = intent.getLongExtra("layerId", 0L).toInt()
            onLayerSelected(menuItemId)
        }
    }

    /**
     * Add the entry/entries to add a new map.
     *
     * @param ctx an Activity Context
     * @param menu a Menu
     * @param startOrder the order of the new MenuItems
     */
    private fun addMapMenu(ctx: Context, menu: Menu, startOrder: Int) {
        // A non-null activity hook alone is enough to create the add-map submenu, even with every
        // feature off.
        val appSpecifics = MapAppSpecificsHolder.getInstance(ctx)

        val hook = appSpecifics.activityHook

        val atlOn = isFeatureUsable(FLAVOR_MIBEREN_OM)
        val localOn = isFeatureUsable(FLAVOR_LOCAL_CACHE)
        val garminOn = isFeatureUsable(FLAVOR_GARMIN)
        val wmsOn = isFeatureUsable(FLAVOR_WMS)
        val ozeOn = isFeatureUsable(FLAVOR_OZI)
        val rasterOn = isFeatureUsable(FLAVOR_LOCAL_RASTER_MAP)
        val onlineTSOn = isFeatureUsable(FLAVOR_ONLINE_TILESERVER)
        val mfOn = isFeatureAvailable(FLAVOR_MAPSFORGE)

        // Without any hook or usable source, no add-map submenu is added at all.
        if (hook != null || atlOn || localOn || garminOn || mfOn || wmsOn || ozeOn || rasterOn || onlineTSOn) {
            val addMapSub =
                menu.addSubMenu(Menu.NONE, MID_ADD_MAP, startOrder, R.string.add_map).setIcon(R.drawable.jk_tb_plus)
            // The submenu item itself is always in the action bar; its children are added below as
            // plain entries.
            addMapSub.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            hook?.let {
                addMapSub.add(Menu.NONE, MID_ADD_HOOK, Menu.NONE, hook.getLabel(ctx))
            }

            if (atlOn)
                addMapSub.add(Menu.NONE, MID_ADD_MIBEREN_MAP, Menu.NONE, R.string.add_miberen_map)

            if (onlineTSOn)
                addMapSub.add(Menu.NONE, MID_ADD_ONLINE_TILE_SERVER, Menu.NONE, R.string.tile_server)

            if (localOn)
                addMapSub.add(Menu.NONE, MID_ADD_LOCAL_CACHE, Menu.NONE, R.string.add_local_map)

            if (wmsOn)
                addMapSub.add(Menu.NONE, MID_ADD_WMS, Menu.NONE, R.string.add_wms_layer)

            if (garminOn)
                addMapSub.add(Menu.NONE, MID_ADD_GARMIN_MAP, Menu.NONE, R.string.add_garmin_map)

            // Mapsforge gives two entries: picking a local file and browsing for a download.
            if (mfOn) {
                addMapSub.add(Menu.NONE, MID_ADD_MAPSFORGE_MAP, Menu.NONE, R.string.add_mapsforge_map)
                addMapSub.add(Menu.NONE, MID_MAPSFORGE_ADD_MAPSFORGE_MAP, Menu.NONE, R.string.download_mapsforge_map)
            }

            if (ozeOn) {
                addMapSub.add(Menu.NONE, MID_ADD_OZI_MAP, Menu.NONE, R.string.add_ozi_map)
            }

            if (rasterOn) {
                addMapSub.add(Menu.NONE, MID_ADD_RASTER_MAP, Menu.NONE, R.string.add_raster_map)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A fresh client is made on every resume and released in onPause, so taskRunner must only
        // be used while the activity is resumed.
        taskRunner = LongRunningTaskClient(this, null, null)
    }

    override fun onPause() {
        // onResume always runs before onPause, so this releases the client made there; the field
        // is not cleared and is replaced on the next resume.
        if (taskRunner != null) {
            taskRunner!!.release()
        }

        super.onPause()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Shown once and then cleared, so a later resume does not show the same description again.
        pendingPath?.let {
            DialogUtils.showInfoDialog(this, it)
            pendingPath = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written only when the placeholder is hidden; a missing key means it stays visible on
        // restore.
        if (noItemView != null && noItemView!!.visibility == View.GONE) {
            outState.putBoolean("ntmtv.hdn", true)
        }
    }

    /**
     * Callback method from [ManageLayersListFragment.Callbacks]
     * indicating that the item with the given ID was selected.
     */
    override fun onLayerSelected(id: Int) {
        if (isTwoPane) {
            // Hides the "no item" placeholder; replace() keeps at most one detail fragment in the
            // container.
            noItemView!!.visibility = View.GONE
            val fragment = LayerDetailsFragment()

            // In two-pane mode, show the detail view in this activity by
            // replacing the detail fragment using a
            // fragment transaction.
            val arguments = Bundle()
            // Passed as Long under the same "layerId" key that the single-pane detail intent uses.
            arguments.putLong("layerId", id.toLong())
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction()
                .replace(R.id.item_detail_container, fragment).commit()

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            val detailIntent = Intent(this, ManageLayerDetailsFragmentActivity::class.java)
            detailIntent.putExtra("layerId", id.toLong())
            startActivity(detailIntent)
            // Slide animation for the detail activity in single-pane mode.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }
    }

    /**
     * In two-pane mode, removes the detail fragment and shows the no item view again.
     */
    fun clearDetailView() {
        // In single-pane mode there is no detail container, so nothing is cleared.
        if (isTwoPane) {
            noItemView!!.visibility = View.VISIBLE
            val fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }
    }

    override fun onPositive(resultCode: Int, intent: Intent?) {
        when (resultCode) {
            // Acts only on the cache-delete action code, and only once the counting task has
            // stored cacheInfo; all other codes are ignored.
            AC_DELETE_LAYER_CACHE -> if (cacheInfo != null) {
                deleteDirectory(cacheInfo!!.directory)
            }
        }
    }

    override fun onNegative(resultCode: Int, intent: Intent?) {}

    override fun onNeutral(resultCode: Int) {}

    override fun onDismiss(resultCode: Int) {}

    private fun deleteDirectory(dir: File?) {
        // Runs the directory delete through the client made in onResume; dir must not be null.
        taskRunner!!.execute(this, supportFragmentManager, DeleteDirTask(this, dir!!), false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Filter item is always shown; its icon is switched between normal and active in
        // onPrepareOptionsMenu.
        menu.add(Menu.NONE, MID_FILTER, Menu.NONE, R.string.filter)
            .setIcon(R.drawable.jk_tb_filter)
            .setCheckable(true)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        addMapMenu(this, menu, Menu.NONE)

        // Storage management entry is only offered on API level 25 (N_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            menu.add(Menu.NONE, MID_MANAGE_STORAGE, Menu.NONE, R.string.manage_storage)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val filterItem = menu.findItem(MID_FILTER)

        val filterConfig = listFragment!!.filterConfig

        // Uses the active icon only when a filter config exists and is active. Runs again after
        // invalidateOptionsMenu in applyFilterLabel and resetFilterLabel.
        filterItem.setIcon(if (filterConfig != null && filterConfig.isActive) R.drawable.jk_tb_filter_active else R.drawable.jk_tb_filter)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returns true for every add-map id, even if the feature check fails and nothing happens; e.g.
     * MID_ADD_WMS with WMS not allowed still returns true, so onOptionsItemSelected stops. Returns
     * false for any other id.
     */
    private fun handleAddMapItem(menuItemId: Int): Boolean {
        when (menuItemId) {
            MID_ADD_MAP -> {
                // Selecting the submenu parent id shows AddMapDialogFragment if the activity is
                // still alive.
                DialogUtils.showDialogIfAlive(this, AddMapDialogFragment())
                return true
            }
            MID_MAPSFORGE_ADD_MAPSFORGE_MAP -> if (isFeatureAllowed(FLAVOR_MAPSFORGE)) {
                startActivity(Intent(this, BrowseMapsforgeMapsFragmentActivity::class.java))
            }
            MID_ADD_MAPSFORGE_MAP -> if (isFeatureAllowed(FLAVOR_MAPSFORGE)) {
                startBrowseMapsforge()
            }
            MID_ADD_LOCAL_CACHE -> if (isFeatureAllowed(FLAVOR_LOCAL_CACHE)) {
                startActivity(Intent(this, AddLocalCacheLayerFragmentActivity::class.java))
            }
            MID_ADD_MIBEREN_MAP -> Toast.makeText(this, "Not implemented (yet, duration).", Toast.LENGTH_SHORT).show()
            MID_ADD_GARMIN_MAP -> if (isFeatureAllowed(FLAVOR_GARMIN)) {
                // The picker result comes back through onActivityResult, which passes it to
                // handlePickResult with this request code.
                AddLocalRenderedMapActivity.launchFilePicker(this, REQ_ADD_GARMIN_MAP)
            }
            MID_ADD_WMS -> if (isFeatureAllowed(FLAVOR_WMS)) {
                startActivity(Intent(this, AddWMSLayerFragmentActivity::class.java))
            }
            MID_ADD_RASTER_MAP -> if (isFeatureAllowed(FLAVOR_LOCAL_RASTER_MAP)) {
                AddLocalRenderedMapActivity.launchFilePicker(this, REQ_ADD_RASTER_MAP)
            }
            MID_ADD_OZI_MAP -> if (isFeatureAllowed(FLAVOR_OZI)) {
                startAddRenderedMap()
            }
            MID_ADD_HOOK -> {
                // The hook is read again from the application context instead of being kept from
                // menu creation.
                MapAppSpecificsHolder.getInstance(this.applicationContext).activityHook?.run(this)
                return true
            }
            MID_ADD_ONLINE_TILE_SERVER -> if (isFeatureAllowed(FLAVOR_ONLINE_TILESERVER)) {
                startActivity(Intent(this, AddTiledOnlineLayerFragmentActivity::class.java))
            }
            MID_RESERVED -> return true
            else -> return false
        }

        // Shared result for the branches that fall out of the when, including the ones whose
        // feature check failed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val itemId = item.itemId

        // Add-map ids are handled first; only ids it rejects reach the when below.
        if (handleAddMapItem(itemId)) {
            return true
        }

        when (itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            MID_FILTER -> {
                showFilterDialog()
                return true
            }
            MID_RESET_LAYERS -> {
                val b = AlertDialog.Builder(this)
                b.setMessage("Really reset the layers? You will loose all changes you have made.")
                b.setPositiveButton(R.string.reset, NoOpClickListener)
                b.setNegativeButton(android.R.string.cancel, null)
                b.create().show()
                return true
            }
            MID_ABOUT -> {
                // Queries the latest layer meta and free space in the background, then shows them
                // in an About dialog.
                object : ProgressAsyncTask<Void, Void, CacheReport>(this) {
                    override fun doInBackground(vararg params: Void): CacheReport? {
                        val meta = LayerManager.getInstance(getActivity()).queryLatestMeta()
                        // The latest meta is required; a null from queryLatestMeta fails on !!.
                        val report = CacheReport(meta!!)
                        val dir = AppUtils.getAppRootDir(getActivity())!!
                        val stat = StatFs(dir.absolutePath)
                        // The first factor is widened before multiplying, e.g. 4096 * 1,000,000 =
                        // 4,096,000,000, which would not fit in an Int.
                        report.freeSpace = stat.blockSize.toLong() * stat.freeBlocks
                        report.directory = dir

                        return report
                    }

                    override fun onPostExecute(cacheReport: CacheReport?) {
                        super.onPostExecute(cacheReport)

                        // Nothing is shown if no report came back.
                        cacheReport?.let {
                            // Inside also, "it" is the builder, which shadows the report that let
                            // passed in.
                            val builder = AlertDialog.Builder(getActivity()).also {

                                val view = layoutInflater.inflate(R.layout.dlg_layer_about, null)
                                val text1 = view.findViewById(R.id.tv_version_value) as TextView
                                text1.text = "${cacheReport.versionInfo.version}"

                                val text2 = view.findViewById(R.id.tv_time_value) as TextView
                                text2.text = DateUtil.formatDateTime(cacheReport.versionInfo.time)

                                val text3 = view.findViewById(R.id.tv_cache_root_value) as TextView
                                text3.text = cacheReport.directory!!.absolutePath

                                val text4 = view.findViewById(R.id.tv_space_avail_value) as TextView
                                text4.text = FileUtils.formatFileSize(cacheReport.freeSpace)

                                it.setView(view)
                                it.setPositiveButton(android.R.string.ok, null)
                            }

                            builder.create().show()
                        }
                    }
                }.execute()
                return true

            }
            MID_DELETE_LAYER_CACHE -> {
                // First step of cache deletion: count files and bytes in the background, then ask
                // for confirmation.
                object : ProgressAsyncTask<Void, Void, CacheInfo>(this) {
                    private var e: Exception? = null

                    override fun doInBackground(vararg params: Void): CacheInfo {
                        // The cache directory is tilecache under the app root.
                        val dir = File(AppUtils.getAppRootDir(this@ManageLayersListFragmentActivity), "tilecache/")
                        val result = CacheInfo(dir)
                        try {
                            // Exceptions are caught so that the counts gathered so far are still
                            // returned and shown.
                            FileUtils.walkFiles(dir, CacheCountingCallback(result))
                        } catch (ex: Exception) {
                            e = ex
                        }

                        return result
                    }

                    override fun onPostExecute(result: CacheInfo?) {
                        super.onPostExecute(result)
                        // doInBackground always returns a CacheInfo, so the dialog is shown; the
                        // result is kept in cacheInfo for onPositive.
                        if (result != null) {
                            cacheInfo = result
                            val f = ActionDialogFragment()
                            val args = Bundle()
                            args.putString("title", getString(R.string.delete_cache_confirm))
                            args.putString("bt.pos.txt", getString(R.string.delete))
                            // Produces e.g. "The directory …/tilecache contains 3 files (…)"
                            // followed by the confirm text.
                            args.putString(
                                "msg",
                                "The directory " + cacheInfo!!.directory + " contains " + cacheInfo!!.fileCount + " files (" + FileUtils.formatFileSize(
                                    cacheInfo!!.byteCount.toLong()
                                ) + ")\n" + getString(R.string.delete_cache_confirm)
                            )
                            // This action code is what onPositive matches to start the delete.
                            args.putInt("action", AC_DELETE_LAYER_CACHE)
                            f.arguments = args
                            DialogUtils.showDialog(supportFragmentManager, f)
                        }
                    }
                }.execute()
                return true
            }
            MID_FIND_FILES -> {
                val searchDir = AppUtils.getAppRootDir(this)
                // Finds files under the app root whose names end with "_".
                val task = FindFilesTask(this, searchDir, FindFilesTask.TargetType.FILE, FindFilesTask.MatchType.ENDSWITH, "_")
                taskRunner!!.execute(this, supportFragmentManager, task)
                return true
            }
            MID_DELETE_FILES -> {
                val searchDir1 = AppUtils.getAppRootDir(this)
                // Deletes files under the app root matching the same rule as the find task.
                val task1 = DeleteFilesTask(this, searchDir1, DeleteFilesTask.MatchType.ENDSWITH, "_")
                taskRunner!!.execute(this, supportFragmentManager, task1)
                return true
            }
            // Any failure to start the storage screen is shown as a toast and logged; the item is
            // consumed either way.
            MID_MANAGE_STORAGE -> try {
                startActivity(Intent("android.os.storage.action.MANAGE_STORAGE"))
                return true
            } catch (e: Exception) {
                Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                AppLog.logException(e)
                return true
            }
            MID_DBG_COPY_LAYER_DB -> {
                try {
                    // Copies layers.db into a fixed directory; an IOException is only logged.
                    FileUtils.copyFileToDir(applicationContext.getDatabasePath("layers.db"), File("/mnt/shared/genymotion_shared"))
                } catch (e: IOException) {
                    AppLog.logException(e)
                }

                return true
            }
            // Both ids open a file browser for ".atlcpz" files; itemId is the request code, so
            // onActivityResult can tell pack from read.
            MID_UKCP_PACK,
            MID_UKCP_READ -> {
                val browseIntent = Intent(this, FileBrowseActivity::class.java).also { bi ->
                    bi.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlcpz")

                    val mapDir = File("/mnt/shared/uk_topo_maps_cachepacks")
                    // The start directory is passed only if it exists.
                    if (mapDir.exists()) {
                        bi.putExtra("start.dir", mapDir.absolutePath)
                    }

                    bi.action = "de.miberen.tilemapview.util.PICK_FILE"
                }

                startActivityForResult(browseIntent, itemId)

                return true
            }
        }

        // Ids not handled here go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun showFilterDialog() {
        val dlg = MultiSelectDialogFragment()
        val args = Bundle().also { a ->
            a.putInt("action", AC_FILTER)
            a.putString("title", getString(R.string.filter))

            a.putStringArray(
                "slct.arr", arrayOf(
                    getString(R.string.overlays),
                    getString(R.string.disabled_items),
                    getString(R.string.built_in)
                )
            )
            // Indices 0, 1 and 2 match the order of the "slct.arr" labels and are prefilled from
            // the current config.
            val states = booleanArrayOf(false, false, false)
            val lastConfig = listFragment!!.filterConfig
            if (lastConfig != null) {
                states[0] = lastConfig.filterOverlays
                states[1] = lastConfig.filterHidden
                states[2] = lastConfig.filterBuiltIn
            }
            a.putBooleanArray("slct.states.arr", states)
            a.putString("bt.pos.txt", getString(R.string.apply))
        }
        dlg.arguments = args
        DialogUtils.showDialogIfAlive(this, dlg)
    }

    override fun onSelected(action: Int, selections: IntArray) {

        when (action) {
            AC_FILTER -> {

                // A new config is built from the chosen indices, e.g. selections [0, 2] gives
                // filterOverlays and filterBuiltIn true and filterHidden false.
                val config = ManageLayersListFragment.FilterConfig()
                config.filterOverlays =
                    MultiSelectDialogFragment.contains(selections, 0)
                config.filterHidden =
                    MultiSelectDialogFragment.contains(selections, 1)
                config.filterBuiltIn =
                    MultiSelectDialogFragment.contains(selections, 2)

                // The summary text is set only for an active config; otherwise the label is faded
                // out.
                if (config.isActive) {
                    filterView!!.text = config.getSummary(this)
                    applyFilterLabel()
                } else {
                    resetFilterLabel()
                }

                // Assigned after the label update; the whole config is replaced, not merged.
                listFragment!!.filterConfig = config
            }
        }
    }

    private fun applyFilterLabel() {
        ViewHelper.fadeIn(this, filterView!!)
        // Makes onPrepareOptionsMenu run again so the filter icon follows the new state.
        invalidateOptionsMenu()
    }

    private fun resetFilterLabel() {
        ViewHelper.fadeOut(this, filterView)
        invalidateOptionsMenu()
    }

    fun refreshList() {
        listFragment!!.refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            MID_UKCP_PACK -> if (resultCode == Activity.RESULT_OK) {
                // The picked file path is taken from the result Uri; a missing Uri fails on !!.
                val selectedPath = data!!.data!!.path
                val f = File(selectedPath)
                // Describes the pack with a world bounding box and zoom levels 0 to 15, the same
                // values used when adding the layer.
                val info = CachePackTileSource.CachePackInfo(selectedPath, BBox.WORLD, f.name, null, 0, 15, null)
                val src = CachePackTileSource()
                val errorReport = MessageLog()
                src.configure(this, info, errorReport)
                // Configuration errors are shown and no layer is added.
                if (errorReport.hasErrors()) {
                    DialogUtils.showErrorDialog(this, errorReport.report)
                } else {
                    val lm = LayerManager.getInstance(this)
                    lm.addVectorMapLayer(src, f, f.name, null, BBox.WORLD, 0, 15, null, true)
                }
            }
            MID_UKCP_READ -> if (resultCode == Activity.RESULT_OK) {
                val f = File(data!!.data!!.path)
                val info = CachePackReader.readLayerInfo(f)
                if (info != null) {
                    // Kept until onResumeFragments shows it as an info dialog.
                    pendingPath = info.toString()
                } else {
                    Toast.makeText(applicationContext, "Could not be read!", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Every result is also passed on, whatever the request code, including the cache pack
        // codes handled above.
        AddLocalRenderedMapActivity.handlePickResult(this, requestCode, resultCode, data)
    }

    /** Description of the just read cache pack. Stored here until the fragments have been resumed. */
    private var pendingPath: String? = null

    private fun startAddRenderedMap() {
        // Ozi picker uses its own request code, so a permission grant can restart it the same way.
        AddLocalRenderedMapActivity.launchFilePicker(this, REQ_ADD_OZI_MAP, null, true)
    }

    private fun startBrowseMapsforge() {
        AddLocalRenderedMapActivity.launchFilePicker(
            this,
            REQ_ADD_MAPSFORGE_MAP,
            BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(applicationContext),
            true
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Acts only if the first permission was granted, then restarts the matching picker; e.g.
        // request code 2 goes to the generic launchFilePicker(this, 2).
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQ_ADD_MAPSFORGE_MAP -> startBrowseMapsforge()
                REQ_ADD_OZI_MAP -> startAddRenderedMap()
                else -> AddLocalRenderedMapActivity.launchFilePicker(this, requestCode)
            }
        }
    }

    /**
     * Used as the positive button listener; the button only closes the dialog.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    companion object {
        /**
         * Options menu ids in separate groups: 10–12 and 14–18 for list and maintenance actions,
         * 2300–2310 for the add-map group, 2311–2312 for cache packs and 2314 reserved.
         */
        private const val MID_UKCP_READ = 2312
        private const val MID_UKCP_PACK = 2311
        private const val MID_DBG_COPY_LAYER_DB = 18
        private const val MID_MANAGE_STORAGE: Int = 17

        /** The context menu/menu id for deleting files. */
        private const val MID_DELETE_FILES = 16
        /** The context menu/menu id for finding files. */
        private const val MID_FIND_FILES = MID_DELETE_FILES - 1
        /**
         * Chained down from MID_DELETE_FILES: 16, 15 and 14.
         */
        private const val MID_DELETE_LAYER_CACHE = MID_FIND_FILES - 1

        private const val MID_FILTER = 10
        private const val MID_RESET_LAYERS = MID_FILTER + 1
        /**
         * Chained up from MID_FILTER: 10, 11 and 12.
         */
        private const val MID_ABOUT = MID_RESET_LAYERS + 1

        private const val MID_ADD_MAP = 2300
        /**
         * Each add-map id is one above the one before, from 2301 up to MID_ADD_HOOK at 2310.
         */
        private const val MID_ADD_MIBEREN_MAP = MID_ADD_MAP + 1
        private const val MID_ADD_LOCAL_CACHE = MID_ADD_MIBEREN_MAP + 1
        private const val MID_ADD_GARMIN_MAP = MID_ADD_LOCAL_CACHE + 1
        private const val MID_ADD_MAPSFORGE_MAP = MID_ADD_GARMIN_MAP + 1
        private const val MID_ADD_WMS = MID_ADD_MAPSFORGE_MAP + 1
        private const val MID_ADD_OZI_MAP = MID_ADD_WMS + 1
        private const val MID_ADD_RASTER_MAP = MID_ADD_OZI_MAP + 1
        private const val MID_ADD_ONLINE_TILE_SERVER = MID_ADD_RASTER_MAP + 1
        private const val MID_MAPSFORGE_ADD_MAPSFORGE_MAP = MID_ADD_ONLINE_TILE_SERVER + 1
        private const val MID_ADD_HOOK = MID_MAPSFORGE_ADD_MAPSFORGE_MAP + 1

        /** Menu id that is consumed without any action. */
        private const val MID_RESERVED = 2314

        /**
         * Dialog action codes, matched in onSelected and onPositive.
         */
        private const val AC_FILTER = 1
        private const val AC_DELETE_LAYER_CACHE = 134

        /** Request codes used for picking the files of locally rendered maps. */
        private const val REQ_ADD_OZI_MAP = 1
        /**
         * These request codes run from 1 to 4 and never clash with the cache pack request codes
         * 2311 and 2312 used in onActivityResult.
         */
        private const val REQ_ADD_RASTER_MAP = 2
        private const val REQ_ADD_MAPSFORGE_MAP = 3
        private const val REQ_ADD_GARMIN_MAP = 4

        /** Feature flags checked before offering or starting the add map actions. */
        private const val FLAVOR_ONLINE_TILESERVER = 1
        /**
         * Each flag is a power of two, with the local raster map flag at 1024.
         */
        private const val FLAVOR_MIBEREN_OM = 2
        private const val FLAVOR_LOCAL_CACHE = 4
        private const val FLAVOR_WMS = 8
        private const val FLAVOR_GARMIN = 16
        private const val FLAVOR_MAPSFORGE = 32
        private const val FLAVOR_OZI = 64
        private const val FLAVOR_LOCAL_RASTER_MAP = 1024
    }
}
