/*
 * Shows the tracks and folders inside one folder and lets the user act on them. queryChildren
 * loads the folder's items from TrackManager in the background and measures the distance from the
 * current location to each track's first point. It then builds a new TrackListAdapter and
 * reapplies the stored sort order. The options menu offers import, new folder and sort. The
 * contextual action mode works on the selected items; most of its actions use only the first
 * selected item. Results from activities, the name dialog and the folder picker return to the
 * callbacks here, which then reload the list or edit the adapter.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.provider.BaseColumns
import android.support.design.widget.Snackbar
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.miberen.mapapp.dialog.FolderSelectDialogFragment
import com.miberen.mapapp.dialog.NameDialog
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.GeoFix
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.model.NamedPlace
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.PathSimplifier
import com.miberen.mapapp.util.ScreenUtil
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Implements FolderSelectCallback and NameCallback so that the folder picker and the name dialog
 * report their results back to this fragment.
 */
class TrackListFragment : BaseListFragment<NamedPlace>(R.string.no_tracks_yet), FolderSelectDialogFragment.FolderSelectCallback,
    NameDialog.NameCallback {

    /**
     * Assigned in onCreate from the application context, so any use before onCreate throws.
     */
    private lateinit var trackMan: TrackManager

    /**
     * Saved in onCreateView for building the adapter in onPostExecute, whose inflater!! needs
     * onCreateView to have run first.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Null until the first query finishes, and replaced on every query; the methods that call
     * adapter!! must not run before that.
     */
    private var adapter: TrackListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The options menu appears only when the base class has selection enabled.
        setHasOptionsMenu(isSelectionEnabled)

        trackMan = TrackManager.getInstance(activity!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // group 101: import (100), new folder (120), sort submenu (130)
        menu.add(101, 100, 0, R.string.import_track).setIcon(R.drawable.jk_tb_import)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // While multi-select is active, new folder and sort go to the overflow menu.
        menu.add(101, 120, 0, R.string.new_folder).setIcon(R.drawable.jk_tb_new_folder)
            .setShowAsAction(if (isMultiSelectActive) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val sortMenu = menu.addSubMenu(101, 130, 0, R.string.order_by___)
        sortMenu.add(Menu.NONE, 131, 0, R.string.date)
        sortMenu.add(Menu.NONE, 132, 0, R.string.name)
        sortMenu.add(Menu.NONE, 133, 0, R.string.distance)

        // sortMenu.item is the item that opens the submenu, so the icon and action flag are set on
        // it and not on the submenu.
        val subItem = sortMenu.item
        subItem.setIcon(R.drawable.jk_tb_sort)
        subItem.setShowAsAction(if (isMultiSelectActive) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only 100 and 131–133 are matched here; 120 and every other id go to super, and the
        // new-folder name later comes back to onNameResult with request code 120.
        when (item!!.itemId) {
            100 -> {
                ImportHelper.INSTANCE.importTracks(activity!!)
                return true
            }
            131 -> {
                // Sort indices follow the submenu order: 131 → 0 date, 132 → 1 name, 133 → 2
                // distance.
                applySortOrder(adapter, 0)
                return true
            }
            132 -> {
                applySortOrder(adapter, 1)
                return true
            }
            133 -> {
                applySortOrder(adapter, 2)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // result of the check started in ensureTrackPermission
            8 -> {
                // -1 is the default when the extra is missing, so the dialog opens only for a real
                // id; data!! throws on an OK result that has no intent.
                val id = data!!.getLongExtra(BaseColumns._ID, -1)
                if (id != -1L) {
                    showTrackOrRouteDialog(id)
                }
            }
            0xFF0023 -> {
                // confirmed delete dialog: the folders and tracks to delete come back as "sel.items"
                data?.getLongArrayExtra("sel.items")?.let { deleteTracks(it) }
            }
        }
    }

    override fun onNameResult(requestCode: Int, name: String, itemIds: LongArray?, data: Bundle?) {
        when (requestCode) {
            // rename a track
            201 -> {
                if (itemIds == null || itemIds.size != 1) return
                // Asserted non-null, so renaming an id that no longer exists throws.
                val track = trackMan.getTrack(itemIds[0])!!
                track.name = name
                trackMan.updateTrackInfo(track)
            }
            // create a new folder
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                trackMan.createFolder(activity!!, name)
            }
            else -> return
        }
        // Runs after both a rename and a folder creation; the else branch returns before it.
        reloadFolder()
    }

    override fun onFolderSelected(folderId: Long) {
        // With nothing selected, nothing happens and the action mode stays open.
        if (!selectedItems.isEmpty()) {
            for (item in selectedItems) {
                // Each parentId is changed in memory first, then all of them are saved in one
                // updateParentIds call before the list reloads and the action mode closes.
                item.parentId = folderId
            }
            TrackManager.getInstance(activity!!).updateParentIds(selectedItems)
            reloadFolder()
            finishActionMode()
        }
    }

    override fun reloadFolder() {
        super.reloadFolder()
        // Reapplies the stored sortOrder to whichever adapter is set at this point.
        applySortOrder(adapter, sortOrder)
    }

    override fun createActionModeCallback(): ActionMode.Callback = ActionModeCallback()

    override fun getItemAt(index: Int) = getTrackInfo(index)

    override fun formatCount(number: Int): String {
        // number both picks the plural form and fills the format argument, so 1 gives the singular
        // text.
        return resources.getQuantityString(R.plurals.tracks, number, number)
    }

    override fun queryChildren(selection: String, selectionArgs: Array<String>, callback: BaseListFragment.QueryCallback?) {
        object : AsyncTask<Void, Void, ArrayList<NamedPlace>>() {
            override fun doInBackground(vararg params: Void): ArrayList<NamedPlace>? {
                val tm = trackMan
                // Tracks come back newest _ID first; the chosen sort is applied to them in
                // onPostExecute.
                val list = tm.queryTracks(selection, selectionArgs, BaseColumns._ID + " DESC")

                // Without a known location no "length" extra is set, so the rows carry no
                // distance.
                if (location != null && list != null) {
                    val trackCnt = list.size
                    for (i in 0 until trackCnt) {
                        val ti = list[i]

                        // only the first track point is used for the distance
                        if (!ti.temporary) {
                            val p = tm.getFirstTrackPoint(ti.id)
                            if (null != p) {
                                // The Location is only a target for distanceTo, so its provider
                                // string plays no part; the "length" extra holds the distance in
                                // meters.
                                val l = Location("")
                                l.latitude = p.latitude
                                l.longitude = p.longitude

                                val dist = location!!.distanceTo(l)
                                ti.putExtra("length", dist)
                            }
                        }
                    }
                }
                return list
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // The empty view shows a loading text while the query runs and is reset to
                // no_tracks_yet in onPostExecute.
                tvEmpty.setText(R.string.loading_please_wait)
            }

            override fun onPostExecute(trackInfos: ArrayList<NamedPlace>) {
                super.onPostExecute(trackInfos)

                updateLocationLabel()

                // If the activity is gone or finishing, the result is dropped and the callback is
                // not called, but the empty text is still reset.
                if (activity != null && !activity!!.isFinishing && activity!!.applicationContext != null) {
                    adapter = TrackListAdapter(activity!!.applicationContext, inflater!!, trackInfos)
                    // Gives the adapter the same location that was used for the distances.
                    adapter!!.lastLocation = location
                    adapter!!.setListener(this@TrackListFragment)
                    listView.adapter = adapter

                    // Sorting after the adapter is attached makes the new list follow the chosen
                    // order instead of id order.
                    applySortOrder(adapter, sortOrder)

                    callback?.onResult()
                }
                tvEmpty.setText(R.string.no_tracks_yet)
            }


        }.execute()
    }

    override fun getFolders(id: Long): ArrayList<NamedPlace> {
        // Returns every child of the given parent, whatever its type, ordered by itemType
        // descending and then by name; getChildItems uses the same query.
        return TrackManager.getInstance(activity!!.applicationContext).queryTracks(
            "parentId =?",
            arrayOf(id.toString()), "itemType DESC, name"
        )
    }

    override fun getChildItems(folderId: Long) = getFolders(folderId)

    override fun getItemsByIds(ids: LongArray?): ArrayList<NamedPlace>? {
        // Null ids give null, not an empty list.
        return if (ids == null) null else trackMan.getTracks(*ids)
    }

    override fun editItem(trackInfo: NamedPlace) {
        val detailsIntent = Intent(activity, EditTrackActivity::class.java)
        detailsIntent.putExtra("trackId", trackInfo.id)
        startActivity(detailsIntent)
    }

    override fun getItemPosition(item: NamedPlace): Int {
        // The lookup is by id, so it still works after sorting has reordered the positions.
        return adapter!!.indexOfItemId(item.id)
    }

    fun getTrackInfo(position: Int): NamedPlace {
        return adapter!!.getItem(position)
    }

    /**
     * Turns a track into a stored route: loads the track and its points, simplifies them, reverses
     * them if asked and names the route after the track, then opens the route list.
     */
    private fun createRouteFromTrack(trackId: Long, reverse: Boolean) {
        val ctx = activity!!
        object : ProgressAsyncTask<Void, Void, Long>(ctx) {
            private val routeRepository = RouteStore.getInstance(ctx)

            override fun doInBackground(vararg params: Void): Long? {
                val trackInfo = trackMan.getTrack(trackId)
                val trackPoints = trackMan.getTrackPoints(trackId)

                val simplifier = PathSimplifier<GeoFix>(PathSimplifier.PointOps.ModelPointOps(), GeoFix(0.0, 0.0))
                // The track is simplified with a tolerance of 25.0 before it becomes route
                // geometry.
                val routeTrackPoints = simplifier.simplify(25.0f, trackPoints)
                // Reversing happens after simplification, so both directions keep the same points.
                if (reverse) routeTrackPoints.reverse()

                // For a track named Loop this gives the track (or track_back) string followed by
                // 'Loop' in quotes.
                val sb = StringBuilder(getString(if (reverse) R.string.track_back else R.string.track)).append(" '")

                // trackInfo!! throws if the track no longer exists.
                val route = RouteSummary(sb.append(trackInfo!!.name).append("'").toString())

                val pathCoords = arrayListOf<AGeoPoint>()

                for (tp in routeTrackPoints) {
                    pathCoords.add(tp.geoPoint)
                }
                // The route gets the simplified (and possibly reversed) coordinates, together with
                // the full, unreversed trackPoints list.
                return routeRepository.insertRoute(route, pathCoords, trackPoints)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // Orientation stays locked until onPostExecute unlocks it.
                ScreenUtil.setOrientationLocked(activity, true)
            }

            override fun onPostExecute(result: Long) {
                super.onPostExecute(result)
                ScreenUtil.setOrientationLocked(activity, false)

                // Opens the route list; the new route's id is not passed on.
                val intent = Intent(activity, P2PRouteListFragmentActivity::class.java)
                startActivity(intent)

            }

        }.execute()
    }

    /**
     * Deletes the ids in storage in the background, then removes them from the current adapter
     * instead of running a new query.
     */
    private fun deleteTracks(ids: LongArray) {
        object : ProgressAsyncTask<Void, Void, Boolean>(activity!!) {
            override fun doInBackground(vararg params: Void): Boolean? {
                trackMan.deleteTracks(ids)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                super.onPostExecute(result)
                if (activity != null && !activity!!.isFinishing) {
                    // Checked positions are cleared before rows are removed, since removing rows
                    // shifts positions.
                    listView.clearChoices()
                    for (id in ids) {
                        val baseEntity = adapter!!.findItemById(id)

                        adapter!!.remove(baseEntity)
                    }
                    adapter!!.notifyDataSetChanged()
                    // Refreshes the action mode after the selection has changed.
                    updateActionMode()
                }
            }


        }.execute()
    }

    /**
     * Outside multi-select the tracks open on the map directly; in multi-select the ids go to the
     * host activity only if it implements Callback, and otherwise nothing happens.
     */
    private fun showTracks(ids: LongArray) {
        if (!isMultiSelectActive) {
            TrackManager.showTracksOnMap(activity!!, ids, true)
        } else {
            if (activity is Callback) {
                (activity as Callback).onTracksSelected(ids)
            }
        }
    }

    private fun startTrackDetailsActivity(id: Long) {
        val detailsIntent = Intent(activity, TrackDetailsFragmentActivity::class.java)
        detailsIntent.putExtra("trackId", id)
        startActivity(detailsIntent)
    }

    private fun exportTracks(ids: LongArray) {
        TrackManager.exportTracks(activity!!, ids)
    }

    private fun shareTrack(id: Long) {
        TrackManager.shareTrack(activity!!, id)
    }

    /**
     * Does nothing when no default class is set; menu item 10 is only added when it is set.
     */
    private fun openTrackView(id: Long) {
        val defaultClass = AppUtils.defaultClass
        if (null != defaultClass) {
            val intent = Intent(activity, defaultClass)
            intent.putExtra("track_id", id)
            startActivity(intent)
        }
    }

    private fun showTrackOrRouteDialog(id: Long) {
        val dlg = CacheOnPathDialogFragment()
        val args = Bundle()
        // Type 0 is sent along with the id; this dialog is also opened from onActivityResult
        // request code 8.
        args.putInt("type", 0)
        args.putLong("trackOrRouteId", id)
        dlg.arguments = args
        DialogUtils.showDialogFromFragment(this, dlg)
    }

    /**
     * Returns false after showing a message when the optional feature is missing. Otherwise it
     * checks the permission with request code 8, and a later result arrives through that branch of
     * onActivityResult.
     */
    private fun ensureTrackPermission(id: Long): Boolean {
        if (!AppUtils.hasOptionalFeature(activity!!)) {
            AppUtils.showGenericMessageDialog(activity!!)
            return false
        }
        return TrackPermissionHelper.checkPermission(activity!!, this, id, 8)
    }

    /**
     * Implemented by a host activity that wants the selected track ids while multi-select is
     * active.
     */
    interface Callback {
        fun onTracksSelected(ids: LongArray)
    }

    private inner class ActionModeCallback : BaseListFragment<NamedPlace>.SelectionActionModeCallback(menuIds, listOf(2, 201, 6, 12, 11)) {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.show_details)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 202, Menu.NONE, StringBuilder(getString(R.string.move)).append("\u2026").toString()).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 200, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 201, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 6, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 8, Menu.NONE, R.string.cache_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            if (AppUtils.isDefaultClassSet) {
                menu.add(Menu.NONE, 10, Menu.NONE, "Play Track animation").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, 11, Menu.NONE, R.string.convert_to_route)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 12, Menu.NONE, R.string.track_back).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 16, Menu.NONE, R.string.synchronize)
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.elevation_profile)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            // Show on map is enabled only while at least one item is selected.
            setActionEnabled(menu, 1, selectedItems.size > 0)
            return true
        }

        private fun handleMenuItem(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            // Single-item actions use the first selected item; export and show on map use all
            // selected ids.
            val id = selectedItems[0].id
            when (item.itemId) {
                // show details
                2 -> {
                    startTrackDetailsActivity(id)
                    return true
                }
                // share
                6 -> {
                    shareTrack(id)
                    return true
                }
                // export
                5 -> {
                    exportTracks(selectedItemIds!!)
                    return true
                }
                // play track animation
                10 -> {
                    openTrackView(id)
                    return true
                }
                // show on map
                1 -> {
                    showTracks(selectedItemIds!!)
                    return true
                }
                8 -> {
                    // The dialog opens right away only when the check passes; otherwise it can be
                    // opened later from onActivityResult.
                    if (ensureTrackPermission(id)) {
                        showTrackOrRouteDialog(id)
                    }
                    return true
                }
                // convert to route
                11 -> {
                    createRouteFromTrack(id, false)
                    return true
                }
                // convert to reversed route
                12 -> {
                    createRouteFromTrack(id, true)
                    return true
                }
                // move to folder
                202 -> {
                    showFolderPicker(selectedItems, getString(R.string.tracks))
                    return true
                }
                // write the track as JSON and sync it
                16 -> {
                    try {
                        val json = trackMan.toJson(id)
                        try {
                            // Writes the JSON to track.json in the app root directory, replacing
                            // it each time; a write failure is only logged and the sync still
                            // runs.
                            val fi = File(AppUtils.getAppRootDir(context!!), "track.json")
                            val fw = FileWriter(fi)
                            fw.write(json.toString())
                            fw.close()
                        } catch (e: IOException) {
                            AppLog.logException(e)
                        }
                        // Any exception from toJson or from starting the sync is caught by the
                        // outer handler and logged.
                        SyncItemsClient(context!!).sync(activity!!, R.id.root, json,
                            object : SyncItemsClient.GlobalIdResultListener() {
                                override fun onGlobalId(globalId: Long) {
                                    // Stores the server's global id in the track's global_id
                                    // column and shows it in a snackbar that stays until
                                    // dismissed.
                                    val values = ContentValues()
                                    values.put("global_id", globalId)
                                    trackMan.updateTrack(id, values)
                                    Snackbar.make(listRoot, "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
                                }
                            })
                    } catch (e: Exception) {
                        AppLog.logException(e)
                    }
                    return true
                }
                // elevation profile
                17 -> {
                    val db = ElevationProfileDb.Companion.getInstance(context!!)
                    // All stored profiles are cleared before each fetch.
                    db.clearAll()
                    db.fetchProfile(context!!, id, 0, object : ElevationProfileDb.ElevationCallback {
                        override fun onResult(result: ElevationProfileDb.ElevationResult) {
                            // Status 0 opens the profile dialog with the profile id; any other
                            // status shows the error message in a toast.
                            if (result.status == 0) {
                                val dlg = ElevationProfileDialog()
                                val args = Bundle()
                                args.putLong("elevId", result.profileIdValue)
                                dlg.arguments = args
                                DialogUtils.showDialogTransaction(fragmentManager, dlg, true)
                            } else {
                                Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                    return true
                }
            }
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Because of the short-circuit, handleMenuItem runs only for items that the base
            // callback did not consume.
            return super.onActionItemClicked(mode, item) || handleMenuItem(mode, item)
        }

    }

    companion object {
        private val menuIds = arrayListOf(8, 202, 2)
    }
}
